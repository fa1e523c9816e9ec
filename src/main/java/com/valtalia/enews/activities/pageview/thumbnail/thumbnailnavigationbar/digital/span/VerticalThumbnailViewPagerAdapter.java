/*
 * Supplies the pager pages for the thumbnails of one span of an issue, the span chosen by
 * horizontalIndex, with one page for each vertical position in that span. Thumbnail views are
 * cached in the SparseArray passed in, keyed by vertical position. Both instantiateItem and
 * getPageWidth create them lazily through getOrCreateThumbnail, so the two share one instance per
 * position. destroyItem recycles a view and removes it from the cache. A selection requested
 * through setPendingThumbnail is applied to the SpanViewPager once the pager instantiates that
 * position.
 */
package com.valtalia.enews.activities.pageview.thumbnail.thumbnailnavigationbar.digital.span;

import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.valtalia.enews.activities.pageview.thumbnail.thumbnailnavigationbar.digital.DigitalThumbnailNavigationBarView;
import com.valtalia.enews.model.Issue;
import com.valtalia.enews.model.Page;

public class VerticalThumbnailViewPagerAdapter extends PagerAdapter {
    private final Issue issue;
    private final int horizontalIndex;
    private final SpanViewPager spanViewPager;
    private final SparseArray<Thumbnail> thumbnails;
    private final int navigationBarHeight;
    /**
     * The value -1 means no selection is waiting to be applied.
     */
    private int pendingSelectThumbnailIndex = -1;

    VerticalThumbnailViewPagerAdapter(Issue issue, int horizontalIndex, SpanViewPager spanViewPager,
                                      SparseArray<Thumbnail> thumbnails, int navigationBarHeight) {
        this.issue = issue;
        this.horizontalIndex = horizontalIndex;
        this.spanViewPager = spanViewPager;
        this.thumbnails = thumbnails;
        this.navigationBarHeight = navigationBarHeight;
    }

    /**
     * The index is applied only when instantiateItem builds that position, and is then reset. If
     * the position is already on screen, nothing happens until the pager instantiates it again.
     */
    public void setPendingThumbnail(int index) {
        pendingSelectThumbnailIndex = index;
    }

    @Override
    public int getCount() {
        // There is one pager page for each page in the span at horizontalIndex.
        return issue.getSpans().get(horizontalIndex).size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each item object is its own ThumbnailView, so identity comparison is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int verticalIndex) {
        final ThumbnailView thumbnail = getOrCreateThumbnail(verticalIndex);
        container.addView(thumbnail);
        // Selecting here ensures the thumbnail view exists before the SpanViewPager is told to
        // turn it on. Clearing the index stops later re-instantiation from selecting it again.
        if (verticalIndex == pendingSelectThumbnailIndex) {
            spanViewPager.on(pendingSelectThumbnailIndex);
            pendingSelectThumbnailIndex = -1;
        }
        return thumbnail;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ThumbnailView thumbnail = (ThumbnailView) object;
        container.removeView(thumbnail);
        // Removing the view from the cache forces a fresh view to be created the next time this
        // position is instantiated.
        destroyThumbnail(position, thumbnail);
    }

    /**
     * The width is a fraction of the pager width: bitmap height plus both margins, divided by the
     * bar height minus top padding. For example, bitmap height 180, margin 2*10 and available
     * height 200 give 1.0. This may create the thumbnail before instantiateItem does, and the
     * cache keeps that same instance.
     */
    @Override
    public float getPageWidth(int position) {
        final int margin = DigitalThumbnailNavigationBarView.IMAGE_MARGIN * 2;
        final ThumbnailView thumbnail = getOrCreateThumbnail(position);
        return (float) (thumbnail.getBitmapHeight() + margin)
                / (navigationBarHeight - DigitalThumbnailNavigationBarView.TOP_PADDING);
    }

    private void destroyThumbnail(int position, ThumbnailView thumbnail) {
        thumbnail.recycle();
        thumbnails.remove(position);
    }

    private ThumbnailView getOrCreateThumbnail(int position) {
        ThumbnailView result = (ThumbnailView) thumbnails.get(position);
        if (result == null) {
            result = createThumbnail(position);
            thumbnails.append(position, result);
        }
        return result;
    }

    private ThumbnailView createThumbnail(int verticalIndex) {
        final Page page = issue.getSpans().get(horizontalIndex).getPage(verticalIndex);
        // Spread pages get the spread row layout, and other pages get the single row layout.
        return page.isSpread() ?
                ThumbnailView.digitalSpreadRow(spanViewPager, issue, page.getIndex(), false) :
                ThumbnailView.digitalRow(spanViewPager, issue, page.getIndex(), false);
    }
}
