/*
 * Shows the thumbnail rows of one page span as a vertical pager and tracks which row is
 * highlighted. The thumbnails array is handed to VerticalThumbnailViewPagerAdapter, and on(index)
 * looks rows up in it. When a row is not there yet, the adapter receives the index as a pending
 * thumbnail instead. Clicks from rows are passed on to the owning
 * DigitalThumbnailNavigationBarView.
 */
package com.valtalia.enews.activities.pageview.thumbnail.thumbnailnavigationbar.digital.span;

import android.content.Context;
import android.util.SparseArray;

import com.valtalia.enews.activities.pageview.thirdparty.verticalviewpager.VerticalViewPager;
import com.valtalia.enews.activities.pageview.thumbnail.thumbnailnavigationbar.ThumbnailViewContainer;
import com.valtalia.enews.activities.pageview.thumbnail.thumbnailnavigationbar.digital.DigitalThumbnailNavigationBarView;
import com.valtalia.enews.model.Issue;

public class SpanViewPager extends VerticalViewPager
        implements ThumbnailSpan, ThumbnailViewContainer {

    private SparseArray<Thumbnail> thumbnails = new SparseArray<Thumbnail>(3);
    /**
     * Row that on() highlights; recycle() resets it to 0.
     */
    private int selectedThumbnailIndex;
    private Thumbnail selectedThumbnail;
    private DigitalThumbnailNavigationBarView parent;


    public SpanViewPager(Context context, int index, Issue issue, DigitalThumbnailNavigationBarView parent) {
        super(context);
        this.parent = parent;

        // Keeps one row on each side of the current one alive.
        setOffscreenPageLimit(1);

        setAdapter(new VerticalThumbnailViewPagerAdapter(
                issue, index,
                this, thumbnails,
                parent.getNavigationBarHeight()));
        invalidate();
        requestLayout();
    }

    @Override
    public void off() {
        if(selectedThumbnail != null){
            selectedThumbnail.off();
        }
    }

    @Override
    public void on() {
        on(selectedThumbnailIndex);
    }

    @Override
    public void on(int index) {
        // selectedThumbnail becomes null when the row is missing, so a later off() does nothing
        // until the row is found.
        selectedThumbnail = thumbnails.get(index);

        if(selectedThumbnail != null){
            selectedThumbnail.on();
            selectedThumbnailIndex = index;
        } else {
            ((VerticalThumbnailViewPagerAdapter)getAdapter()).setPendingThumbnail(index);
        }

    }

    @Override
    public void scrollTo(int index) {
        setCurrentItem(index, true);
    }

    @Override
    public void recycle() {
        // Recycles every row still held in the array. It then resets the highlight so that a later
        // on() targets index 0.
        for(int i = 0; i < thumbnails.size(); i++){
            thumbnails.valueAt(i).recycle();
        }

        selectedThumbnailIndex = 0;
    }

    @Override
    public void onThumbnailClicked(int pageNr) {
        parent.onThumbnailClicked(pageNr);
    }
}
