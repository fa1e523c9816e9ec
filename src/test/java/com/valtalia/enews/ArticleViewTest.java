/*
 * Robolectric tests that drive the app from portal launch to the article list and article pages,
 * once in the default phone configuration and once with the large qualifier. Both reach the
 * article view through the articleView helper and pick articles with choose, then check the pager
 * position, the current article of the shared issue and the views. The replica list has three
 * groups of two, two and one articles, so group and child indexes map to article indexes 0 to 4.
 */
package com.valtalia.enews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ExpandableListView;

import com.valtalia.enews.activities.articleview.ArticlePageActivity_;
import com.valtalia.enews.activities.articleview.ArticleViewActivity_;
import com.valtalia.enews.activities.articleview.FontSizeHandler;
import com.valtalia.enews.activities.pageview.replica.PageViewActivity_;
import com.valtalia.enews.model.Issue;
import com.valtalia.enews.protocol.internal.IssueManager;
import com.valtalia.enews.protocol.notification.Notifier;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Job 10: reading an issue article by article. */
@RunWith(RobolectricTestRunner.class)
public class ArticleViewTest {

    /** Opens the issue from the portal, and the article view from the page view's menu on tablets. */
    static ActivityController<ArticleViewActivity_> articleView(String issue, String id) {
        Intent intent = Portal.open(Portal.launch().get(), issue);
        Portal.downloaded(id);
        // The portal's intent decides the route: when it targets the page view, that view is built
        // and its menu item clicked, and the article view intent is the one that click started.
        if (intent.getComponent().getClassName().equals(PageViewActivity_.class.getName())) {
            Activity pageView = Robolectric.buildActivity(PageViewActivity_.class, intent).setup().get();
            shadowOf(pageView).clickMenuItem(R.id.showArticleView);
            intent = shadowOf(pageView).getNextStartedActivity();
        }
        assertEquals(ArticleViewActivity_.class.getName(), intent.getComponent().getClassName());
        // The controller is returned rather than the activity so callers can pause, recreate or
        // destroy it.
        return Robolectric.buildActivity(ArticleViewActivity_.class, intent).setup();
    }

    static void choose(Activity activity, int group, int child) {
        ExpandableListView list = activity.findViewById(R.id.articleList);
        // Collapsed children have no flat position, so the group is expanded first; idling the
        // main looper lets the list's posted updates run before the lookup.
        list.expandGroup(group);
        shadowOf(Looper.getMainLooper()).idle();
        // With only group 1 expanded, its child 1 sits at flat position 3: group 0's header at 0,
        // group 1's header at 1, its children at 2 and 3.
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
    }

    @Test
    public void onAPhoneAChosenArticleOpensInItsOwnPageWithHeaderButtonsAndFontSize() throws Exception {
        ArticleViewActivity_ articleView = articleView(Portal.REPLICA, "replica").get();
        ExpandableListView list = articleView.findViewById(R.id.articleList);
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());

        // Group 1, child 1 is the second article of the second group, index 2 + 1 = 3, which has
        // id a4.
        choose(articleView, 1, 1);
        Intent page = shadowOf(articleView).getNextStartedActivity();
        assertEquals(ArticlePageActivity_.class.getName(), page.getComponent().getClassName());
        Issue issue = IssueManager.get("replica");
        assertEquals("a4", issue.getCurrentArticle().getId());

        // Deleting the article file before the page is built checks the not-yet-downloaded state:
        // the header stays empty until the file is back and articleDownloaded for index 3 is sent.
        File a4 = issue.getFile("articles/a4.html");
        a4.delete();
        ArticlePageActivity_ articlePage = Robolectric.buildActivity(ArticlePageActivity_.class, page).setup().get();
        ViewPager pager = articlePage.findViewById(R.id.pager);
        assertEquals(3, pager.getCurrentItem());
        WebView header = articlePage.findViewById(R.id.articleHeader);
        assertNull(shadowOf(header).getLastLoadDataWithBaseURL());
        Files.copy(new File(Portal.SITE, "issues/replica/OPS/articles/a4.html").toPath(), a4.toPath());
        Notifier.articleDownloaded("replica", 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Portal.loadedUrls(pager).contains("file://" + a4.getPath()));
        assertTrue(shadowOf(header).getLastLoadDataWithBaseURL().data.contains("Page 4 &middot; Sport &middot; 2026-12-15"));

        // Next and previous move the pager and the issue's current article together.
        articlePage.findViewById(R.id.buttonNextPage).performClick();
        assertEquals(4, pager.getCurrentItem());
        assertEquals("a5", issue.getCurrentArticle().getId());
        articlePage.findViewById(R.id.buttonPreviousPage).performClick();
        assertEquals("a4", issue.getCurrentArticle().getId());

        // The font callback URL is passed straight to the header's client, as the header page
        // would send it; the size becomes 110 and the article WebView's text zoom follows.
        shadowOf(header).getWebViewClient().shouldOverrideUrlLoading(header, "cci-callback://fontsize-bigger");
        assertEquals(110, FontSizeHandler.currentFontSize());
        WebView article = (WebView) pager.getChildAt(0);
        assertEquals(110, article.getSettings().getTextZoom());
    }

    @Test
    @Config(qualifiers = "large")
    public void onALargeScreenListAndArticleShowSideBySideAndTheListToggleIsRemembered() throws Exception {
        ActivityController<ArticleViewActivity_> controller = articleView(Portal.REPLICA, "replica");
        ArticleViewActivity_ articleView = controller.get();
        assertNotNull(articleView.getFragmentManager().findFragmentById(R.id.articlePageFragment));

        // Group 2, child 0 is article index 4; on a large screen the pager beside the list moves
        // to it and no activity is started.
        choose(articleView, 2, 0);
        assertNull(shadowOf(articleView).getNextStartedActivity());
        ViewPager pager = articleView.findViewById(R.id.pager);
        assertEquals(4, pager.getCurrentItem());

        // The toggle hides the list fragment asynchronously, hence the wait; a fresh activity from
        // the same intent after the pause must come up with the list still hidden.
        shadowOf(articleView).clickMenuItem(R.id.navigationListToggle);
        Portal.waitFor(() -> articleView.getFragmentManager().findFragmentById(R.id.articleListFragment).isHidden());
        controller.pause();
        ActivityController<ArticleViewActivity_> again = Robolectric.buildActivity(ArticleViewActivity_.class, articleView.getIntent()).setup();
        Portal.waitFor(() -> again.get().getFragmentManager().findFragmentById(R.id.articleListFragment).isHidden());

        // The notification is sent from a separate thread and joined; the main looper is drained
        // only after the activity is destroyed, so any work it posted runs against a destroyed
        // activity and must not throw.
        Thread download = new Thread(() -> Notifier.articleDownloaded("replica", 3));
        download.start();
        download.join();
        again.get().finish();
        again.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
