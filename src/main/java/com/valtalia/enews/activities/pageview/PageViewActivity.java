/*
 * Base activity for showing an issue's pages in a pager, with subclasses supplying pager updates,
 * page reloads, the action bar toggle and the thumbnail bar. After views are bound, setup loads
 * the issue named by the issueId extra, registers for page download notices, obtains the thumbnail
 * bar and runs the subclass hook, then adds the bar to the layout. Page moves from resume,
 * thumbnail clicks and goToPage all end in updatePager. Download notices for this issue end in
 * reloadPage on the UI thread. The parentActivity extra decides where home navigation goes and is
 * passed on to the article view.
 */
package com.valtalia.enews.activities.pageview;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.valtalia.enews.R;
import com.valtalia.enews.Util.Analytics;
import com.valtalia.enews.activities.administrationview.AdministrationActivity_;
import com.valtalia.enews.activities.articleview.ArticleViewActivity_;
import com.valtalia.enews.activities.pageview.thumbnail.thumbnailnavigationbar.ThumbnailNavigationBar;
import com.valtalia.enews.activities.pageview.thumbnail.thumbnailnavigationbar.ThumbnailViewContainer;
import com.valtalia.enews.activities.portalview.PortalActivity_;
import com.valtalia.enews.cookiemanager.CookieManagerActivity;
import com.valtalia.enews.model.Issue;
import com.valtalia.enews.model.Page;
import com.valtalia.enews.model.PageSpan;
import com.valtalia.enews.protocol.internal.IssueManager;
import com.valtalia.enews.protocol.notification.Notifier;
import com.valtalia.enews.protocol.notification.PageDownloadedListener;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;

@EActivity
@OptionsMenu(R.menu.pageview)
public abstract class PageViewActivity extends CookieManagerActivity implements PageDownloadedListener, ThumbnailViewContainer {

    @ViewById(R.id.pager)
    protected ViewPager pager;

    @ViewById(R.id.pageview_wrapper)
    protected FrameLayout pageViewWrapper;

    @SystemService
    protected LayoutInflater layoutInflater;

    @Extra
    protected String issueId;

    @Extra
    protected String parentActivity;


    protected ThumbnailNavigationBar thumbnailNavigationBarView;

    protected Issue issue;

    private boolean isPortrait;

    private MenuItem toggleThumbnailsMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation is read once here. isPortrait and isLandscape keep reporting it until the
        // activity is recreated.
        isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.getInstance().activityStop(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Kept so the thumbnail toggle and thumbnail clicks can swap its icon; both assume the
        // menu has been created.
        toggleThumbnailsMenuItem = menu.findItem(R.id.toggleThumbnails);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Notifier.removePageDownloadedListener(this);
    }

    @AfterViews
    protected void setup(){
        issue = IssueManager.get(issueId);
        // Registered once issue is set, which pageDownloaded reads. Paired with the removal in
        // onDestroy, so Notifier doesn't keep calling a destroyed activity.
        Notifier.addPageDownloadedListener(this);
        setTitle(issue.getPublicationName());
        // The bar is obtained before furtherSetup, so subclass setup can reach
        // thumbnailNavigationBarView, and it is added to the wrapper only afterwards.
        thumbnailNavigationBarView = getThumbnailNavigationBar();
        furtherSetup();
        addThumbnailNavigationBarToLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume moves the pager to the page the issue records as current.
        updatePager(issue.getCurrentPage().getIndex());
    }

    @AfterViews
    protected void enableHomeButton() {
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @OptionsItem
    protected void toggleThumbnailsSelected() {
        if (thumbnailNavigationBarView.isShowing()) {
            toggleThumbnailsMenuItem.setIcon(R.drawable.ic_menu_navigation);
            thumbnailNavigationBarView.hide();
        } else {
            toggleThumbnailsMenuItem.setIcon(R.drawable.ic_menu_navigation_selected);
            thumbnailNavigationBarView.reveal();
        }
    }

    @OptionsItem
    protected void showArticleViewSelected() {
        showArticleView();
    }

    @OptionsItem
    protected void homeSelected() {
        // parentActivity carries a class's toString, such as "class
        // com.valtalia.enews.activities.administrationview.AdministrationActivity_". Only that
        // value leads back to administration; any other value leads to the portal.
        if (parentActivity.equals(AdministrationActivity_.class.toString())) {
            // CLEAR_TOP with SINGLE_TOP returns to an existing instance of the target and drops
            // the activities above it.
            AdministrationActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_SINGLE_TOP).start();
        } else {
            PortalActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_SINGLE_TOP).start();
        }
    }

    public void showArticleView() {
        ArticleViewActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_SINGLE_TOP).issueId(issue.getId()).parentActivity(parentActivity).start();
    }

    public boolean isPortrait() {
        return isPortrait;
    }

    public boolean isLandscape() {
        return !isPortrait;
    }

    @Override
    public void pageDownloaded(String issueId, final int pageIndex) {
        if (issueId.equals(this.issue.getId())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        reloadPage(pageIndex);
                    }
                }
            });
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onThumbnailClicked(int thumbnailIndex) {
        // Resets the toggle icon to its unselected form, the same icon used when the bar is
        // hidden.
        toggleThumbnailsMenuItem.setIcon(R.drawable.ic_menu_navigation);
        updatePager(thumbnailIndex);
    }

    public void goToPage(String pageId) {
        // Searches every span in order and each page within it in order. The first page with this
        // id wins, and an unknown id leaves the pager where it is.
        for (int horizontalIndex = 0; horizontalIndex < issue.getSpans().size(); horizontalIndex++) {
            final PageSpan pageSpan = issue.getSpans().get(horizontalIndex);
            for (int verticalIndex = 0; verticalIndex < pageSpan.size(); verticalIndex++) {
                final Page page = pageSpan.getPage(verticalIndex);
                if (pageId.equals(page.getId())) {
                    doJump(page);
                    return;
                }
            }
        }
    }

    private void doJump(final Page page) {
        // Posted to the UI thread so goToPage can be called from threads that may not touch views.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                updatePager(page.getIndex());
            }
        });
    }

    private void addThumbnailNavigationBarToLayout() {
        int height = thumbnailNavigationBarView.getNavigationBarHeight();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
        params.gravity = Gravity.BOTTOM;
        // A negative bottom margin of height - 1 pushes the bar below the wrapper's bottom edge.
        // With a height of 120 the margin is -119, and only one pixel row lies inside the wrapper.
        params.setMargins(0, 0, 0, - (height - 1));
        pageViewWrapper.addView((View) thumbnailNavigationBarView, params);
    }


    /**
     * Subclass hooks. furtherSetup runs during setup before the bar is attached, updatePager moves
     * to a page index, and reloadPage refreshes one page after its download.
     * getThumbnailNavigationBar supplies the bar, which must also be a View for the cast in
     * addThumbnailNavigationBarToLayout.
     */
    protected abstract void furtherSetup();
    protected abstract void toggleActionBar();
    protected abstract void updatePager(int index);
    protected abstract void reloadPage(int pageIndex);
    protected abstract ThumbnailNavigationBar getThumbnailNavigationBar();
}
