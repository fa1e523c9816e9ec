package com.valtalia.enews.activities.administrationview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.valtalia.enews.Portal;
import com.valtalia.enews.R;
import com.valtalia.enews.activities.LastIssuePage;
import com.valtalia.enews.activities.articleview.ArticleViewActivity_;
import com.valtalia.enews.activities.portalview.PortalActivity_;
import com.valtalia.enews.model.Issue;
import com.valtalia.enews.model.IssueDownloadState;
import com.valtalia.enews.protocol.files.FileManager;
import com.valtalia.enews.protocol.internal.IssueManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 11: the administration page and the actions its script calls. */
@RunWith(RobolectricTestRunner.class)
public class AdministrationTest {

    /**
     * Set by administerWithReplica or directly in a test; call reads it, so it must be set first.
     */
    private AdministrationActivity_ administration;

    /** The portal with the replica issue downloaded, then Administer from its menu. */
    private AdministrationActivity_ administerWithReplica() {
        PortalActivity_ portal = Portal.launch().get();
        Portal.open(portal, Portal.REPLICA);
        Portal.downloaded("replica");
        // Waits for the offline bundle, because the administration page loaded below is
        // offline/index.html.
        Portal.waitFor(() -> FileManager.getFile("offline/index.html").exists());
        shadowOf(portal).clickMenuItem(R.id.administerMenuItem);
        administration = Robolectric.buildActivity(AdministrationActivity_.class,
                shadowOf(portal).getNextStartedActivity()).setup().get();
        return administration;
    }

    private String call(String query) {
        WebView webView = administration.findViewById(R.id.webView);
        // Calls shouldOverrideUrlLoading directly, as a link click would, and ignores its return
        // value.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "cci-callback://admin?" + query);
        return Portal.loadedUrl(administration);
    }

    @Test
    public void thePageGetsTheIssuesAndItsActionsOpenSuspendResumeAndDelete() throws Exception {
        administerWithReplica();
        assertEquals("file://" + FileManager.getFile("offline/index.html"), Portal.loadedUrl(administration));

        String setData = call("action=getData");
        // Cutting the 24 characters of javascript:CCI.setData(' from the front and the closing ')
        // from the end leaves the JSON.
        assertTrue(setData.startsWith("javascript:CCI.setData('"));
        JSONObject replica = new JSONObject(setData.substring(24, setData.length() - 2))
                .getJSONObject("publications").getJSONObject("Daily Sample").getJSONArray("issues").getJSONObject(0);
        assertEquals("replica", replica.getString("id"));
        assertEquals(100, replica.getInt("progress"));

        // Page 3 and a remembered digital issue are set first, so the asserts show that open still
        // moves replica to page 0 and starts the article view.
        IssueManager.get("replica").setCurrentPage(3);
        LastIssuePage.rememberIssue("digital");
        call("action=open&id=replica");
        assertEquals(0, IssueManager.get("replica").getCurrentPage().getIndex());
        Intent opened = shadowOf(administration).getNextStartedActivity();
        assertEquals(ArticleViewActivity_.class.getName(), opened.getComponent().getClassName());
        // The extra holds Class.toString(), which is "class " followed by the name, not getName().
        assertEquals(AdministrationActivity_.class.toString(), opened.getStringExtra("parentActivity"));

        Issue issue = IssueManager.get("replica");
        // Removing the pages folder and marking the issue downloading at 0 leaves resume something
        // to fetch; p5.html must exist again afterwards.
        FileManager.delete("replica/OPS/pages");
        issue.getDataState().set(IssueDownloadState.DOWNLOADING, issue.getDataState().getPortalUrl(), 0);
        call("action=suspend&id=replica");
        assertEquals(IssueDownloadState.SUSPENDED, issue.getDataState().getDownloadState());
        call("action=resume&id=replica");
        Portal.downloaded("replica");
        assertTrue(issue.getFile("pages/p5.html").exists());

        call("action=delete&id=replica");
        assertNull(IssueManager.get("replica"));
        assertFalse(FileManager.getFile("replica").exists());
    }

    @Test
    public void deleteModeTitlesTheSelectionAndDeletesItAfterConfirming() {
        administerWithReplica();
        shadowOf(administration).clickMenuItem(R.id.deleteMenuItem);
        assertEquals(administration.getString(R.string.select_issues_title), administration.getTitle());
        assertEquals("javascript:CCI.setMode('1')", Portal.loadedUrl(administration));

        // The JSON is encoded because it travels in the query. The title follows the count: two
        // ids give the count and the plural string, even though other is no issue. An empty list
        // gives the plain title, and one id gives its own string.
        call("action=setSelected&selected=" + Uri.encode("[\"replica\",\"other\"]"));
        assertEquals("2 " + administration.getString(R.string.select_issues_title_selected), administration.getTitle());
        call("action=setSelected&selected=" + Uri.encode("[]"));
        assertEquals(administration.getString(R.string.select_issues_title), administration.getTitle());
        call("action=setSelected&selected=" + Uri.encode("[\"replica\"]"));
        assertEquals(administration.getString(R.string.select_issues_title_one_selected), administration.getTitle());

        shadowOf(administration).clickMenuItem(R.id.confirmDeleteMenuItem);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(administration.getString(R.string.confirm_delete_message_one_issue), shadowOf(confirm).getMessage());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The test waits for the issue to go, so deletion is not taken as done when performClick
        // returns.
        Portal.waitFor(() -> IssueManager.get("replica") == null);
        assertFalse(Issue.isPresent("replica"));
        assertTrue(Portal.loadedUrl(administration).startsWith("javascript:CCI.setData('"));
        assertEquals(administration.getString(R.string.administration_title), administration.getTitle());

        shadowOf(administration).clickMenuItem(R.id.deleteMenuItem);
        // The first back only leaves delete mode and sends setMode('0'); the second finishes the
        // activity.
        administration.onBackPressed();
        assertFalse(administration.isFinishing());
        assertEquals("javascript:CCI.setMode('0')", Portal.loadedUrl(administration));
        administration.onBackPressed();
        assertTrue(administration.isFinishing());
    }

    @Test
    public void homeGoesBackToThePortalAndWithoutTheBundleTheNotInitializedPageShows() {
        Portal.launch();
        FileManager.delete("offline");
        // With offline deleted, the activity built without an intent shows the not-initialized
        // message as loaded data instead of the bundle.
        administration = Robolectric.buildActivity(AdministrationActivity_.class).setup().get();
        assertTrue(shadowOf((WebView) administration.findViewById(R.id.webView)).getLastLoadData().data
                .contains(administration.getString(R.string.not_initialized_message)));

        shadowOf(administration).clickMenuItem(android.R.id.home);
        assertEquals(PortalActivity_.class.getName(),
                shadowOf(administration).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void actionsWithMissingOrBadParametersDoNothing() {
        administerWithReplica();
        String before = Portal.loadedUrl(administration);
        // These calls lack the action, lack the id, name unknown issues or carry bad JSON. None
        // may load anything, start an activity or remove replica.
        call("id=replica");
        call("action=open");
        call("action=open&id=unknown");
        call("action=delete&id=unknown");
        call("action=setSelected&selected=" + Uri.encode("not json"));
        assertEquals(before, Portal.loadedUrl(administration));
        assertNull(shadowOf(administration).getNextStartedActivity());
        assertTrue(Issue.isPresent("replica"));
    }

    @Test
    public void javaScriptStringsEscapeBackslashesBeforeQuotes() {
        assertEquals("a\\'b", AdministrationActivity.escapeForJavaScriptString("a'b"));
        // The input is a, one backslash, quote, b, and the result is a, three backslashes, quote,
        // b. The backslash is doubled, then the quote is escaped. Escaping the quote first would
        // double its new backslash and leave the quote bare.
        assertEquals("a\\\\\\'b", AdministrationActivity.escapeForJavaScriptString("a\\'b"));
    }
}
