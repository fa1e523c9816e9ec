/*
 * The web view client of the digital page view is given cci-callback URLs directly, and each test
 * checks the effect on the Issue, the action bar, started activities and toasts. load() calls
 * shouldOverrideUrlLoading on the pager's first web view and idles the main looper so work posted
 * by the handler has run. share() builds a shareContent link with template text and returns the
 * intent it started, or null when none was started. The page view comes from
 * DigitalPageViewTest.digitalPageView().
 */
package com.valtalia.enews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import com.valtalia.enews.activities.articleview.ArticleViewActivity_;
import com.valtalia.enews.activities.pageview.digital.PortraitPageViewActivity_;
import com.valtalia.enews.model.Issue;
import com.valtalia.enews.protocol.internal.IssueManager;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Job 9: the cci-callback links that page scripts load. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class PageLinksTest {

    /**
     * Set at the start of the test; load() and share() both read it.
     */
    private PortraitPageViewActivity_ pageView;

    /**
     * Returns true when the client takes the URL itself, false when the web view should load it.
     */
    private boolean load(String url) {
        ViewPager pager = pageView.findViewById(R.id.pager);
        WebView page = Portal.findAll(pager, WebView.class, new ArrayList<WebView>()).get(0);
        boolean handled = shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
        // Handlers post work to the main thread, so it runs before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    private Intent share(String target) {
        // The templates use {title}, {newline} and {url}; with title=Culture the subject "Read
        // {title}" becomes "Read Culture".
        load("cci-callback://shareContent.cci?target=" + target + "&subject=" + Uri.encode("Read {title}")
                + "&body=" + Uri.encode("{title}{newline}{url}") + "&title=Culture&contextPage=d2&contextArticle=b2");
        return shadowOf(pageView).getNextStartedActivity();
    }

    @Test
    public void linksJumpOpenArticlesToggleTheBarAndShare() throws Exception {
        pageView = DigitalPageViewTest.digitalPageView();
        Issue issue = IssueManager.get("digital");

        assertTrue(load("cci-callback://gotoPage.cci?pageId=d3"));
        // Page id d3 is page index 2 of the digital issue.
        assertEquals(2, issue.getCurrentPage().getIndex());
        // showTopBar toggles: the first call shows the bar and the second hides it.
        assertTrue(load("cci-callback://showTopBar.cci"));
        assertTrue(pageView.getActionBar().isShowing());
        load("cci-callback://showTopBar.cci");
        assertFalse(pageView.getActionBar().isShowing());
        assertTrue(load("cci-callback://article.cci?articleId=b2"));
        assertEquals("b2", issue.getCurrentArticle().getId());
        assertEquals(ArticleViewActivity_.class.getName(), shadowOf(pageView).getNextStartedActivity().getComponent().getClassName());
        // An ordinary portal link is not taken, so the web view loads it itself.
        assertFalse(load(Portal.url() + "news.html"));

        // The shared link wraps the encoded address of page d2 together with the page and article
        // ids from the context parameters.
        String shareUrl = Portal.url() + "/share?epub=" + URLEncoder.encode(Portal.url() + "issues/digital//OPS/pages/d2.html", "UTF-8")
                + "&page=d2&article=b2";
        Intent tweet = share("twitter");
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        // Twitter gets a view intent whose text is form-encoded, so the space in "Read Culture"
        // appears as "+".
        assertEquals("http://www.twitter.com/intent/tweet?url=" + URLEncoder.encode(shareUrl, "UTF-8") + "&text=Read+Culture",
                tweet.getDataString());

        // Email goes through a chooser; the send intent sits in its EXTRA_INTENT extra.
        Intent chooser = share("email");
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Read Culture", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(shareUrl));

        // With no app able to take the share, no activity starts and a toast explains why.
        assertEquals(null, share("facebook"));
        assertEquals(pageView.getString(R.string.no_facebook_client), ShadowToast.getTextOfLatestToast());
        ResolveInfo facebook = new ResolveInfo();
        facebook.activityInfo = new ActivityInfo();
        facebook.activityInfo.packageName = "com.facebook.katana";
        facebook.activityInfo.name = "com.facebook.composer.ShareActivity";
        // Registering an activity for text/plain sends in that package lets the second facebook
        // share find a target.
        shadowOf(pageView.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), facebook);
        Intent post = share("facebook");
        assertEquals("com.facebook.katana", post.getPackage());
        assertEquals(shareUrl, post.getStringExtra(Intent.EXTRA_TEXT));

        // An unknown target starts nothing and shows the unknown_social_media toast.
        assertEquals(null, share("other"));
        assertEquals(pageView.getString(R.string.unknown_social_media), ShadowToast.getTextOfLatestToast());
    }
}
