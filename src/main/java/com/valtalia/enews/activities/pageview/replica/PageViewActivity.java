/*
 * Shows a replica issue in a pager: in portrait each item is one page, in landscape each item is a
 * sheet that holds one page if it is the first, the last or a spread, and two pages otherwise.
 * Most of the logic converts between portrait page indexes and landscape sheet indexes so the
 * pager, the issue's current page and the thumbnail bar stay in step. For pages 0–5 with only the
 * ends single, the sheets are [0], [1,2], [3,4], [5].
 */
package com.valtalia.enews.activities.pageview.replica;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.valtalia.enews.R;
import com.valtalia.enews.activities.pageview.thumbnail.thumbnailnavigationbar.ThumbnailNavigationBar;
import com.valtalia.enews.activities.pageview.thumbnail.thumbnailnavigationbar.replica.ReplicaThumbnailNavigationBarView;
import com.valtalia.enews.model.Page;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Sets up the replica pager adapter and a page-change listener, and maps every requested page
 * index to the pager's current unit.
 */
@EActivity(R.layout.pageview)
public class PageViewActivity extends com.valtalia.enews.activities.pageview.PageViewActivity {
    @ViewById
    protected ViewGroup digitalLocationIndicator;
    private PageViewPagerAdapter pageViewAdapter;

    @Override
    protected void furtherSetup() {
        pageViewAdapter = new PageViewPagerAdapter(issue, this);
        pager.setAdapter(pageViewAdapter);
        // Turns off the pager's own saving and restoring of state.
        pager.setSaveEnabled(false);
        digitalLocationIndicator.setVisibility(View.INVISIBLE);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // The issue always tracks portrait pages and the thumbnail bar tracks sheets, so
                // exactly one side is converted in each orientation.
                if (isPortrait()) {
                    issue.setCurrentPage(position);
                    thumbnailNavigationBarView.selectThumbnail(landscapePageIndexForPortraitPageIndex(position));
                } else {
                    issue.setCurrentPage(portraitPageIndexForLandscapePageIndex(position));
                    thumbnailNavigationBarView.selectThumbnail(position);
                }

            }

            @Override
            public void onPageScrolled(int position, float percentOffset, int absoluteOffset) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    @Override
    protected void updatePager(int requestedPageIndex) {
        // The requested index is a portrait page index; in landscape it becomes the sheet holding
        // that page.
        pager.setCurrentItem(isPortrait() ? requestedPageIndex : landscapePageIndexForPortraitPageIndex(requestedPageIndex));
    }

    @Override
    protected ThumbnailNavigationBar getThumbnailNavigationBar() {
        return new ReplicaThumbnailNavigationBarView(issue, this);
    }

    @Override
    protected void reloadPage(int requestedPageIndex) {
        int pageIndex = isPortrait() ? requestedPageIndex : landscapePageIndexForPortraitPageIndex(requestedPageIndex);
        pageViewAdapter.reloadPage(pageIndex);
    }

    protected int landscapePageIndexForPortraitPageIndex(int requestedPageIndex) {
        int count = -1;
        int i = 0;
        // Walks the pages one sheet at a time, stepping 1 for a single page and 2 for a pair;
        // count ends as the sheet that covers the requested page. With the sheets above, page 3
        // visits i = 0, 1, 3 and returns 2.
        while (i <= requestedPageIndex) {
            Page currentPage = issue.getPages().get(i);
            if (this.fillsWholeLandscapeSheet(currentPage)) {
                i += 1;
            } else {
                i += 2;
            }
            ++count;
        }
        return count;
    }

    protected int portraitPageIndexForLandscapePageIndex(int requestedPageIndex) {
        int count = 0;
        for (int i = 0; i < requestedPageIndex; ++i) {
            // count is both the result and the first page of the next sheet; for sheet 2 it goes 0
            // → 1 → 3.
            Page currentPage = issue.getPages().get(count);

            if (this.fillsWholeLandscapeSheet(currentPage)) {
                ++count;
            } else {
                count += 2;
            }
        }
        return count;
    }

    protected boolean hasResourcesForLandscapePage(int requestedPageIndex) {
        int portraitPageIndex = portraitPageIndexForLandscapePageIndex(requestedPageIndex);
        Page page = issue.getPages().get(portraitPageIndex);
        // A single-page sheet needs only its own resources; a paired sheet needs both pages
        // downloaded.
        if (this.fillsWholeLandscapeSheet(page)) {
            return issue.hasResourcesForPage(page);
        }
        Page otherPage = issue.getPages().get(portraitPageIndex + 1);
        return (issue.hasResourcesForPage(page) && this.issue.hasResourcesForPage(otherPage));
    }

    private boolean fillsWholeLandscapeSheet(Page page) {
        // A page gets a sheet to itself when it is first, last or marked as a spread.
        boolean firstPage = page.getIndex() == 0;
        boolean lastPage = (page.getIndex() == issue.getPages().size() - 1);
        return (firstPage || page.isSpread() || lastPage);
    }


    /**
     * Left empty, so the replica view never shows or hides the action bar here.
     */
    @Override
    public void toggleActionBar() {
    }
}
