/*
 * Robolectric tests for the portal activity's link routing, its sub-page stack with back and
 * reload marks passed as result extras, the offline and about dialogs, the OAuth2 redirect through
 * OAuthActivity, and the URI rules in UriUtils. Portal.tap returns whether the app took the link
 * over itself.
 */
package com.valtalia.enews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;

import com.valtalia.enews.activities.oauth.OAuthActivity;
import com.valtalia.enews.activities.portalview.PortalActivity_;
import com.valtalia.enews.activities.portalview.UriUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 2 and 4: browsing the portal, and coming back from an OAuth2 login. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * JSON object with only a callback key, Base64-encoded without line breaks; the callback is
     * inserted unescaped, so only plain URLs are passed here.
     */
    static String state(String callback) {
        return Base64.encodeToString(("{\"callback\":\"" + callback + "\"}").getBytes(), Base64.NO_WRAP);
    }

    @Test
    public void portalLinksAreRoutedByKind() {
        PortalActivity_ portal = Portal.launch().get();

        // A portal page opens as a new PortalActivity started for result, with the URL in the url
        // extra.
        assertTrue(Portal.tap(portal, Portal.url() + "news.html"));
        Intent subPage = shadowOf(portal).getNextStartedActivityForResult().intent;
        assertEquals(PortalActivity_.class.getName(), subPage.getComponent().getClassName());
        assertEquals(Portal.url() + "news.html", subPage.getStringExtra("url"));
        // Clearing keeps the for-result start out of the later getNextStartedActivity check, so
        // that check sees only the browser intent.
        shadowOf(portal).clearNextStartedActivities();

        // Login and foreign-site links are not taken over; an os-http link is, with the prefix
        // dropped and the rest opened by ACTION_VIEW.
        assertFalse(Portal.tap(portal, Portal.url() + "login"));
        assertFalse(Portal.tap(portal, "http://www.example.org/"));
        assertTrue(Portal.tap(portal, "os-http://www.example.com/"));
        Intent browser = shadowOf(portal).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.example.com/", browser.getDataString());

        // A logout tap makes the next portal link load in place: false, and nothing started; a
        // later tap opens sub-pages again, as the next test shows.
        assertFalse(Portal.tap(portal, Portal.url() + "logout"));
        assertFalse(Portal.tap(portal, Portal.url() + "news.html"));
        assertNull(shadowOf(portal).getNextStartedActivity());
    }

    @Test
    public void upFromASubPageClosesTheStackDownToHomeAndReloadsIt() {
        ActivityController<PortalActivity_> home = Portal.launch();
        Portal.tap(home.get(), Portal.url() + "news.html");
        Intent toSubPage = shadowOf(home.get()).getNextStartedActivityForResult().intent;
        PortalActivity_ subPage = Robolectric.buildActivity(PortalActivity_.class, toSubPage).setup().get();
        assertEquals(Portal.url() + "news.html", Portal.loadedUrl(subPage));

        // Up finishes the sub-page and sets backNeeded in its result, so the page below closes in
        // turn down to home.
        shadowOf(subPage).clickMenuItem(android.R.id.home);
        assertTrue(subPage.isFinishing());
        Intent result = shadowOf(subPage).getResultIntent();
        assertTrue(result.getBooleanExtra("backNeeded", false));

        // Home receives both marks yet stays open; its reload is checked after it is brought back
        // to the foreground.
        shadowOf(home.get()).receiveResult(toSubPage, Activity.RESULT_OK,
                new Intent().putExtra("backNeeded", true).putExtra("reloadNeeded", true));
        home.pause().stop().restart().start().resume();
        assertFalse(home.get().isFinishing());
        assertEquals(Portal.url(), Portal.loadedUrl(home.get()));
        assertTrue(shadowOf((WebView) home.get().findViewById(R.id.webView)).getReloadInvocations() > 0);
    }

    @Test
    public void aSubPageKeepsItsOwnReloadMarkWhenAChildAsksForNone() {
        PortalActivity_ home = Portal.launch().get();
        Portal.tap(home, Portal.url() + "news.html");
        PortalActivity_ subPage = Robolectric.buildActivity(PortalActivity_.class,
                shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
        Portal.tap(subPage, Portal.url() + "logout");
        assertFalse(Portal.tap(subPage, Portal.url() + "news.html"));
        Portal.tap(subPage, Portal.url() + "news.html");

        // The child's result has no extras and so no reload mark; the mark the sub-page already
        // holds after its logout tap must survive it.
        shadowOf(subPage).receiveResult(shadowOf(subPage).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        shadowOf(subPage).clickMenuItem(android.R.id.home);
        assertTrue(shadowOf(subPage).getResultIntent().getBooleanExtra("reloadNeeded", false));
    }

    @Test
    public void offlineALinkShowsTheNoInternetDialogAndAboutShowsItsDialog() {
        PortalActivity_ portal = Portal.launch().get();
        ConnectivityManager connectivity = (ConnectivityManager) portal.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline; the tap is still consumed but shows
        // the no-internet dialog and starts nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        assertTrue(Portal.tap(portal, Portal.url() + "news.html"));
        assertEquals(portal.getString(R.string.no_internet_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(shadowOf(portal).getNextStartedActivityForResult());

        shadowOf(portal).clickMenuItem(R.id.aboutMenuItem);
        assertEquals(portal.getString(R.string.about_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void oauth2CallbackBringsThePortalBackAndLoadsTheCallbackWithStateAndCode() {
        ActivityController<PortalActivity_> portal = Portal.launch();
        String state = state(Portal.url() + "account/oauth2callback");
        Uri redirect = Uri.parse(Portal.url() + "oauth2callback?code=c0de&state=" + Uri.encode(state));

        // OAuthActivity handles the redirect and finishes at once, sending the portal an intent
        // with exactly CLEAR_TOP and SINGLE_TOP, so the existing portal instance is reused instead
        // of a new one being stacked.
        OAuthActivity oauth = Robolectric.buildActivity(OAuthActivity.class, new Intent(Intent.ACTION_VIEW, redirect)).setup().get();
        assertTrue(oauth.isFinishing());
        Intent back = shadowOf(oauth).getNextStartedActivity();
        assertEquals(PortalActivity_.class.getName(), back.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());

        // The intent arrives between pause and resume, as Android delivers it to a single-top
        // activity; the loaded URL is the callback from the state with state then code appended,
        // in that order.
        portal.pause().newIntent(back).resume();
        assertEquals(Uri.parse(Portal.url() + "account/oauth2callback").buildUpon().appendQueryParameter("state", state)
                .appendQueryParameter("code", "c0de").build().toString(), Portal.loadedUrl(portal.get()));
    }

    @Test
    public void aCallbackOutsideThePortalShowsTheInvalidCallbackDialogAndLoadsNothing() {
        ActivityController<PortalActivity_> portal = Portal.launch();
        // The state names a callback on another host; the portal keeps its start page and shows
        // the invalid-callback dialog.
        Uri redirect = Uri.parse(Portal.url() + "oauth2callback?code=c0de&state="
                + Uri.encode(state("http://elsewhere.example/oauth2callback")));

        portal.pause().newIntent(new Intent(Intent.ACTION_VIEW, redirect)).resume();
        assertEquals(Portal.url(), Portal.loadedUrl(portal.get()));
        assertEquals(portal.get().getString(R.string.invalid_oauth_callback_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void uriUtilsChecksThePortalAndTheCallbackParameters() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The base has a mixed-case host and a /news/ path: host comparison ignores case, while a
        // path outside /news/ or another host fails.
        UriUtils uriUtils = new UriUtils(activity, Uri.parse("http://Portal.example/news/"));
        assertTrue(uriUtils.isPortalNavigation(Uri.parse("http://portal.EXAMPLE/news/today")));
        assertFalse(uriUtils.isPortalNavigation(Uri.parse("http://portal.example/sport/")));
        assertFalse(uriUtils.isPortalNavigation(Uri.parse("http://other.example/news/")));
        // Any host counts as an OAuth2 callback when the path ends in oauth2callback; null gives
        // false rather than throwing.
        assertTrue(uriUtils.isOAuth2Callback(Uri.parse("http://any.example/x/oauth2callback?code=1")));
        assertFalse(uriUtils.isOAuth2Callback(null));

        String state = Uri.encode(state("http://portal.example/news/oauth2callback"));
        // getOAuth2Callback gives null when code or state is absent, when state is not Base64
        // JSON, or when its callback has no scheme and host; a valid one gives a URI whose part
        // before the query is the callback.
        assertNull(uriUtils.getOAuth2Callback(Uri.parse("http://portal.example/news/oauth2callback?state=" + state)));
        assertNull(uriUtils.getOAuth2Callback(Uri.parse("http://portal.example/news/oauth2callback?code=1")));
        assertNull(uriUtils.getOAuth2Callback(Uri.parse("http://portal.example/news/oauth2callback?code=1&state=a")));
        assertNull(uriUtils.getOAuth2Callback(Uri.parse("http://portal.example/news/oauth2callback?code=1&state="
                + Uri.encode(state("/news/oauth2callback")))));
        assertEquals("http://portal.example/news/oauth2callback", uriUtils.getOAuth2Callback(
                Uri.parse("http://portal.example/news/oauth2callback?code=1&state=" + state)).buildUpon().clearQuery().build().toString());
    }
}
