/*
 * Checks the replica page view by building PageViewActivity_ from the intent the portal gives for
 * the replica issue with a page=3 query, which openAtPage3 makes and checks for both tests. The
 * portrait test removes one page and restores it, then sends the download notifications that
 * reload the page and its thumbnail. It then checks that moving the pager sets the issue's current
 * page, that the thumbnail bar jumps and hides, and where the menu items lead. The landscape test
 * checks that pager items are sheets of one or two pages, before and after the spread is removed
 * from cciobjects.json.
 */
package com.valtalia.enews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.valtalia.enews.activities.articleview.ArticleViewActivity_;
import com.valtalia.enews.activities.pageview.replica.PageViewActivity_;
import com.valtalia.enews.activities.pageview.thumbnail.thumbnailnavigationbar.digital.span.ThumbnailView;
import com.valtalia.enews.activities.pageview.thumbnail.thumbnailnavigationbar.replica.ReplicaThumbnailNavigationBarView;
import com.valtalia.enews.activities.portalview.PortalActivity_;
import com.valtalia.enews.model.Issue;
import com.valtalia.enews.protocol.files.FileBatchIO;
import com.valtalia.enews.protocol.internal.IssueManager;
import com.valtalia.enews.protocol.notification.Notifier;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 7: the replica page view. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class ReplicaPageViewTest {

    /** Opens the replica issue at its third page from the portal; returns what the portal starts. */
    static Intent openAtPage3() {
        // The query counts pages from 1, so page 3 is pager item 2 in portrait and sheet 1 in
        // landscape, as the tests assert.
        Intent intent = Portal.open(Portal.launch().get(), Portal.REPLICA + "?page=3");
        Portal.downloaded("replica");
        assertEquals(PageViewActivity_.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void pagesFollowTheIssueReloadWhenDownloadedAndTheThumbnailBarJumps() throws Exception {
        Intent intent = openAtPage3();
        Issue issue = IssueManager.get("replica");
        File page3 = issue.getFile("pages/p3.html");
        // The page's file is gone before the view opens, so the copy and notification below test a
        // reload, not the first load.
        page3.delete();

        PageViewActivity_ pageView = Robolectric.buildActivity(PageViewActivity_.class, intent).setup().get();
        ViewPager pager = pageView.findViewById(R.id.pager);
        // Portrait shows one item per page, so five pages give five items.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());

        Files.copy(new File(Portal.SITE, "issues/replica/OPS/pages/p3.html").toPath(), page3.toPath());
        // The notification takes a zero-based index, 2 for p3.html. Idling the main looper runs
        // the work it posts before the check.
        Notifier.pageDownloaded("replica", 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Portal.loadedUrls(pager).contains("file://" + page3.getPath()));
        // The second ThumbnailView's left image must change on the notification for page index 1
        // below, so it shows that page.
        ThumbnailView row = Portal.findAll(pageView.getWindow().getDecorView(), ThumbnailView.class, new ArrayList<ThumbnailView>()).get(1);
        ImageView left = row.findViewById(R.id.leftImageView);
        assertNotNull(left.getDrawable());
        Bitmap shown = ((BitmapDrawable) left.getDrawable()).getBitmap();
        Notifier.pageDownloaded("replica", 1);
        shadowOf(Looper.getMainLooper()).idle();
        // assertNotSame checks identity, so a new Bitmap object is required even if it draws the
        // same thumbnail.
        assertNotSame(shown, ((BitmapDrawable) left.getDrawable()).getBitmap());

        // Item 3 sets the issue's current page to index 3, so pager and issue stay in step.
        pager.setCurrentItem(3);
        assertEquals(3, issue.getCurrentPage().getIndex());

        ReplicaThumbnailNavigationBarView bar = Portal.find(pageView.getWindow().getDecorView(), ReplicaThumbnailNavigationBarView.class);
        shadowOf(pageView).clickMenuItem(R.id.toggleThumbnails);
        assertTrue(bar.isShowing());
        bar.findViewById(R.id.rightImageView).performClick();
        // Advancing the clock 400 ms lets the bar's delayed work run; after that the bar is hidden
        // and the pager is at item 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(bar.isShowing());
        assertEquals(0, pager.getCurrentItem());

        shadowOf(pageView).clickMenuItem(R.id.showArticleView);
        assertEquals(ArticleViewActivity_.class.getName(), shadowOf(pageView).getNextStartedActivity().getComponent().getClassName());
        shadowOf(pageView).clickMenuItem(android.R.id.home);
        Intent home = shadowOf(pageView).getNextStartedActivity();
        assertEquals(PortalActivity_.class.getName(), home.getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "large-land")
    public void inLandscapeEachItemIsASheetOfOneOrTwoPages() {
        PageViewActivity_ pageView = Robolectric.buildActivity(PageViewActivity_.class, openAtPage3()).setup().get();
        Issue issue = IssueManager.get("replica");
        ViewPager pager = pageView.findViewById(R.id.pager);
        // In landscape the five pages fill four sheets, and page 3 is on sheet 1.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        pager.setCurrentItem(2);
        assertEquals(3, issue.getCurrentPage().getIndex());
        pager.setCurrentItem(3);
        assertEquals(4, issue.getCurrentPage().getIndex());

        // Without the spread, pages 4 and 5 share the last sheet, and sheet 1 still pairs pages 2 and 3.
        FileBatchIO.write(FileBatchIO.readText("replica/OPS/cciobjects.json").replace("\"SpreadPageName\": \"4-5\"",
                "\"SpreadPageName\": \"\"").replace("pages/l4.html", "pages/l5.html"), "replica/OPS/cciobjects.json");
        Portal.launch();
        pager = Robolectric.buildActivity(PageViewActivity_.class, pageView.getIntent()).setup().get().findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        // A ShadowBitmap's description records what was drawn into it, so a preview naming both
        // the p2 and p3 thumbnails is the sheet that pairs them. The or-assignment keeps a match
        // once one is found.
        boolean pages2And3 = false;
        for (ImageView preview : Portal.findAll(pager, ImageView.class, new ArrayList<ImageView>())) {
            String drawn = shadowOf(((BitmapDrawable) preview.getDrawable()).getBitmap()).getDescription();
            pages2And3 |= drawn.contains("thumbs/p2.png") && drawn.contains("thumbs/p3.png");
        }
        assertTrue(pages2And3);
    }
}
