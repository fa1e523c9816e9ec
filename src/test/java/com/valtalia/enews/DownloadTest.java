package com.valtalia.enews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.valtalia.enews.activities.articleview.ArticleViewActivity_;
import com.valtalia.enews.activities.pageview.digital.PortraitPageViewActivity_;
import com.valtalia.enews.activities.pageview.replica.PageViewActivity_;
import com.valtalia.enews.activities.portalview.PortalActivity_;
import com.valtalia.enews.model.Issue;
import com.valtalia.enews.protocol.files.FileBatchIO;
import com.valtalia.enews.protocol.files.FileManager;
import com.valtalia.enews.protocol.internal.IssueManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Job 6: a cci-epub link in the portal downloads the issue and opens it. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Test
    @Config(qualifiers = "large")
    public void replicaIssueIsDownloadedAndOpensInPageViewOnATabletAtTheLinkedPage() throws Exception {
        PortalActivity_ portal = Portal.launch().get();
        // The link asks for page=2, and the last assertion expects current-page index 1, so the
        // query parameter counts from one.
        Portal.tap(portal, "cci-epub" + Portal.url().substring(4) + Portal.REPLICA + "?page=2");
        // The progress dialog is already showing when the tap returns, before the download has
        // finished.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        Issue issue = Portal.downloaded("replica");
        // state.json keeps downloaded_bytes as a string, so it is parsed before being compared
        // with the issue's size.
        JSONObject state = new JSONObject(FileBatchIO.readText("replica/state.json"));
        assertEquals("downloaded", state.getString("download_state"));
        assertEquals(issue.getSize(), Long.parseLong(state.getString("downloaded_bytes")));
        assertTrue(issue.getFile("pages/p5.html").exists());
        // getNextStartedActivity removes the intent it returns, so it can be checked only once.
        assertEquals(PageViewActivity_.class.getName(), shadowOf(portal).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, issue.getCurrentPage().getIndex());
    }

    @Test
    public void replicaIssueOpensInArticleViewOnAPhone() {
        assertEquals(ArticleViewActivity_.class.getName(), Portal.open(Portal.launch().get(), Portal.REPLICA).getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "large")
    public void digitalIssueOpensInThePortraitPageViewOnATabletAndDownloadsInFullWhileItIsOpen() {
        // With the "large" qualifier a digital issue goes to the portrait page view.
        Intent intent = Portal.open(Portal.launch().get(), Portal.DIGITAL);
        assertEquals(PortraitPageViewActivity_.class.getName(), intent.getComponent().getClassName());
        // setup() runs the page view through resume; the download must keep running while it is
        // open, which the d4 page file proves.
        Robolectric.buildActivity(PortraitPageViewActivity_.class, intent).setup();
        assertTrue(Portal.downloaded("digital").getFile("pages/d4.html").exists());
    }

    @Test
    public void digitalIssueWithAnArticleIndexOpensInArticleViewOnAPhone() {
        assertEquals(ArticleViewActivity_.class.getName(), Portal.open(Portal.launch().get(), Portal.DIGITAL).getComponent().getClassName());
    }

    @Test
    public void tappingTheLinkAgainGetsNotModifiedAndOpensTheStoredIssue() {
        PortalActivity_ portal = Portal.launch().get();
        Portal.open(portal, Portal.REPLICA);
        Issue stored = Portal.downloaded("replica");

        // The second tap of the same link must leave the very same Issue instance registered
        // rather than building a new one.
        Portal.open(portal, Portal.REPLICA);
        assertSame(stored, IssueManager.get("replica"));
    }

    @Test
    public void anIssueThePortalLacksShowsTheFailureDialogAndLeavesNothing() {
        PortalActivity_ portal = Portal.launch().get();
        // The server has no such file, so the download fails.
        Portal.tap(portal, "cci-epub" + Portal.url().substring(4) + "issues/missing.epub");
        // The progress dialog shows first; the failure dialog follows it.
        Portal.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && portal.getString(R.string.download_failed_title).equals(
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // Neither the issue folder nor its folder under temp/cciobjects may survive the failure.
        assertFalse(FileManager.getFile("missing").exists());
        assertFalse(FileManager.getFile("temp/cciobjects/missing").exists());
        assertNull(IssueManager.get("missing"));
    }

    @Test
    public void cancellingTheDownloadDialogDeletesTheIssue() {
        PortalActivity_ portal = Portal.launch().get();
        Portal.tap(portal, "cci-epub" + Portal.url().substring(4) + Portal.REPLICA);
        // The dialog is captured right after the tap so that cancelling reaches the progress
        // dialog, not one that appears later.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Waiting until the issue is present makes the cancel hit a download that has already
        // written files.
        Portal.waitFor(() -> Issue.isPresent("replica"));

        dialog.cancel();
        Portal.waitFor(() -> !Issue.isPresent("replica"));
        assertNull(IssueManager.get("replica"));
    }

    @Test
    public void anIssueOpensAtItsOwnLastPageOnlyWhenItWasTheLastOneOpened() {
        PortalActivity_ portal = Portal.launch().get();
        Portal.open(portal, Portal.REPLICA);
        // Moving the replica to page 3 makes it the last issue opened, with a page other than 0.
        Portal.downloaded("replica").setCurrentPage(3);

        Portal.open(portal, Portal.DIGITAL);
        Issue digital = Portal.downloaded("digital");
        // The digital issue was not the last one opened, so it starts at page 0.
        assertEquals(0, digital.getCurrentPage().getIndex());

        digital.setCurrentPage(2);
        Portal.open(portal, Portal.REPLICA);
        // Opening the replica again resets it to 0 because the digital issue was opened after it,
        // even though the replica had a saved page.
        assertEquals(0, IssueManager.get("replica").getCurrentPage().getIndex());
    }

    @Test
    public void launchRegistersCompleteIssuesAndDeletesBrokenOnes() {
        Portal.open(Portal.launch().get(), Portal.REPLICA);
        Portal.downloaded("replica");
        // Two broken issue folders are made by hand: one whose cciobjects.json is the bare text
        // "{", which cannot be parsed.
        FileManager.getFile("unparsable/OPS").mkdirs();
        FileBatchIO.write("{", "unparsable/OPS/cciobjects.json");
        // The other copies the replica's valid cciobjects.json but has none of the page files it
        // lists.
        FileManager.getFile("nopages/OPS").mkdirs();
        FileBatchIO.write(FileBatchIO.readText("replica/OPS/cciobjects.json"), "nopages/OPS/cciobjects.json");

        // A second launch scans storage again; the complete replica stays registered and both
        // broken folders are deleted.
        Portal.launch();
        assertNotNull(IssueManager.get("replica"));
        assertFalse(FileManager.getFile("unparsable").exists());
        assertFalse(FileManager.getFile("nopages").exists());
    }
}
