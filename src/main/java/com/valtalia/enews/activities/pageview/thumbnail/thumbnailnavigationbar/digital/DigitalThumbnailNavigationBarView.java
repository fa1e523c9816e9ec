/*
 * Shows an issue's page spans as a horizontal pager, one SpanViewPager per span, placed along the
 * bottom of its parent. The inner adapter creates spans on demand and records them in
 * thumbnailSpans. A selection requested before its span exists is kept in the pending indices and
 * replayed from instantiateItem. Clicks travel up from the rows through the span to this bar,
 * which slides itself out and then passes the page number to its own container. Span widths, and
 * the bar height when the issue has no spans, come from calculateDimensionsOfDigitalThumbnail,
 * which ThumbnailView also uses to size digital thumbnails.
 */
package com.valtalia.enews.activities.pageview.thumbnail.thumbnailnavigationbar.digital;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.valtalia.enews.Util.DisplayUtil;
import com.valtalia.enews.activities.pageview.thumbnail.thumbnailnavigationbar.ThumbnailNavigationBar;
import com.valtalia.enews.activities.pageview.thumbnail.thumbnailnavigationbar.ThumbnailViewContainer;
import com.valtalia.enews.activities.pageview.thumbnail.thumbnailnavigationbar.digital.span.SpanViewPager;
import com.valtalia.enews.activities.pageview.thumbnail.thumbnailnavigationbar.digital.span.ThumbnailSpan;
import com.valtalia.enews.model.Issue;
import com.valtalia.enews.model.Page;
import com.valtalia.enews.model.PageSpan;

/**
 * Thumbnail bar with PageSpans and alternative pages horizontally and vertically respectively.
 */
public class DigitalThumbnailNavigationBarView extends ViewPager implements ThumbnailNavigationBar, ThumbnailViewContainer {

    /**
     * Milliseconds. Used both for the slide animation and as the delay before a click is
     * forwarded, so the two stay in step.
     */
    private static final int HIDE_REVEAL_ANIMATION_DURATION = 300;

    /**
     * Pixels of top padding, applied in the constructor through setPadding.
     */
    public static int TOP_PADDING = 14;
    /**
     * Pixels added on each side of a span's widest thumbnail in getPageWidth.
     */
    public static int IMAGE_MARGIN = 4;

    Context context;
    Issue issue;
    /**
     * Live spans keyed by adapter position. They are added in instantiateItem and removed in
     * destroyItem, so a lookup returns null for a span the pager has not created or has destroyed.
     */
    SparseArray<ThumbnailSpan> thumbnailSpans;
    private Display window;

    /**
     * Starts at 0, so the span at position 0 is selected as soon as the adapter creates it. It is
     * set to -1 once a selection succeeds, so spans created later are not reselected.
     */
    private int pendingSelectThumbnailIndex = 0;
    //A sub thumbnail can only be selected once the selected thumbnail span has been
    //created by the adapter, so the requested index is kept until then.
    private int pendingSelectSubThumbnailIndex = -1;

    private boolean isShowing = false;

    /**
     * The span whose row is highlighted. It is switched off before another span is switched on.
     */
    ThumbnailSpan selectedThumbnailSpan;
    ThumbnailViewContainer parent;

    public DigitalThumbnailNavigationBarView(Issue issue, ThumbnailViewContainer parent) {
        super(parent.getContext());
        context = parent.getContext();

        this.issue = issue;
        this.parent = parent;

        thumbnailSpans = new SparseArray<ThumbnailSpan>(6);

        // ARGB colour: alpha 0xCC over black gives a mostly opaque dark backdrop.
        setBackgroundColor(0xCC000000);
        setPadding(0, TOP_PADDING, 0, 0);

        // window must be set before getNavigationBarHeight runs below, because the height is
        // derived from the display size.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        window = windowManager.getDefaultDisplay();
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                getNavigationBarHeight());
        setLayoutParams(layoutParams);

        // Keeps one span on each side of the current one alive, so neighbours are not rebuilt on
        // every swipe.
        setOffscreenPageLimit(1);
        setAdapter(new DigitalThumbnailViewPagerAdapter());
    }

    private ThumbnailSpan createThumbnail(int index){
        return new SpanViewPager(context, index, issue, this);
    }

    @Override
    public void onThumbnailClicked(final int pageIndex) {
        // The bar starts sliding away first. The parent is told only after the animation time has
        // passed, so it reacts once the bar is out of view.
        hide();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                parent.onThumbnailClicked(pageIndex);
            }}, HIDE_REVEAL_ANIMATION_DURATION);
    }

    /**
     * @param index index of which PageSpan's thumbnail row should be selected.
     */
    @Override
    public void selectThumbnail(int index) {
        setCurrentItem(index);
        // If the span has not been created yet, the index is kept and instantiateItem calls this
        // method again for that position.
        ThumbnailSpan newSelectedThumbnailSpan = thumbnailSpans.get(index);

        if(newSelectedThumbnailSpan != null){
            if(selectedThumbnailSpan != null){
                selectedThumbnailSpan.off();
            }

            selectedThumbnailSpan = newSelectedThumbnailSpan;
            selectedThumbnailSpan.on();
            pendingSelectThumbnailIndex = -1;
        } else {
            pendingSelectThumbnailIndex = index;
        }
    }

    /**
     * @param index the index of which alternate page that should be selected.
     */
    @Override
    public void selectSubThumbnail(int index) {
        // Acts on the currently selected span. Without one, the index waits until instantiateItem
        // replays it right after the matching span selection.
        if(selectedThumbnailSpan != null){
            selectedThumbnailSpan.off();
            selectedThumbnailSpan.scrollTo(index);
            selectedThumbnailSpan.on(index);
            pendingSelectSubThumbnailIndex = -1;
        } else {
            pendingSelectSubThumbnailIndex = index;
        }
    }

    @Override
    public void hide() {
        isShowing = false;
        invalidate();
        requestLayout();
        // Moves the bar's top edge down to the display height, which places the bar below the
        // visible area.
        animate().y(DisplayUtil.getHeight(window)).setDuration(HIDE_REVEAL_ANIMATION_DURATION);
    }

    @Override
    public void reveal() {
        isShowing = true;
        invalidate();
        requestLayout();

        // Aligns the bar's bottom with the parent's bottom. The view must already be attached to a
        // View parent for getParentHeight to work.
        animate().y(getParentHeight() - getNavigationBarHeight())
                 .setDuration(HIDE_REVEAL_ANIMATION_DURATION);
    }

    @Override
    public boolean isShowing() {
        return isShowing;
    }

    private int getParentHeight() {
        return ((View) getParent()).getHeight();
    }

    @Override
    public int getNavigationBarHeight() {
        // With spans, the bar takes 66% of the display height, e.g. 1200 px gives 792. Otherwise
        // it is as tall as the tallest first-page thumbnail.
        return issue.hasSpans()
                ? (int) (DisplayUtil.getHeight(window) * 0.66)
                : greatestTopThumbnailHeight();
    }

    private int greatestTopThumbnailHeight() {
        // Stays 0 when the issue has no spans.
        int greatestHeight = 0;
        for(PageSpan span : issue.getSpans()){
            Page topPage = span.getPage(0);
            WidthAndHeight spanDimensions = calculateDimensionsOfDigitalThumbnail(issue, topPage, DisplayUtil.getWidth(window));
            greatestHeight = Math.max(greatestHeight, spanDimensions.height);
        }

        return greatestHeight;
    }

    public static WidthAndHeight calculateDimensionsOfDigitalThumbnail(Issue issue, Page page, int displayWidth){
        // Uses the issue's model page sizes when present; otherwise the size is guessed from the
        // display width alone.
        return (issue.hasModelPageSizes() ?
                calculateDimensionsOfDigitalThumbnailFromDesignPageSize(issue, page, displayWidth) :
                guessDimensionsOfDigitalThumbnailFromWindowWidth(page, displayWidth));
    }

    private static WidthAndHeight calculateDimensionsOfDigitalThumbnailFromDesignPageSize(Issue issue,
            Page page, int displayWidth){
        // A single page gets the display width divided by 3.5. Example: a 1050 px display gives
        // 300, a page twice the model width becomes 600, and an aspect ratio of 1.5 gives a height
        // of 400.
        int singleThumbnailWidth = (int) (displayWidth / 3.5F);
        int thumbnailWidth = (int) (page.getWidth() / issue.getModelPageWidth() * singleThumbnailWidth);

        int thumbnailHeight = (int) (thumbnailWidth / page.getAspectRatio());

        return new WidthAndHeight(thumbnailWidth, thumbnailHeight);
    }

    private static WidthAndHeight guessDimensionsOfDigitalThumbnailFromWindowWidth(Page page, int displayWidth){
        int thumbnailWidth = (int) (displayWidth / 3.5F);
        // A spread takes two single-page widths, e.g. 300 becomes 600 on a 1050 px display.
        if(page.isSpread()){
            thumbnailWidth *= 2;
        }
        int thumbnailHeight = (int) (thumbnailWidth / page.getAspectRatio());

        return new WidthAndHeight(thumbnailWidth, thumbnailHeight);
    }

    class DigitalThumbnailViewPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // One pager item per page span.
            return issue.getSpans().size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            ThumbnailSpan thumbnail = createThumbnail(position);
            collection.addView((View)thumbnail);

            thumbnailSpans.append(position, thumbnail);

            // Replays a selection made before this span existed. The sub-thumbnail index is
            // applied only together with its span's selection.
            if(pendingSelectThumbnailIndex == position) {
                selectThumbnail(pendingSelectThumbnailIndex);

                if(pendingSelectSubThumbnailIndex != -1){
                    selectSubThumbnail(pendingSelectSubThumbnailIndex);
                }
            }

            return thumbnail;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object o) {
            View view = (View)o;
            collection.removeView(view);

            ((ThumbnailSpan)o).recycle();
            thumbnailSpans.remove(position);
        }

        @Override
        public float getPageWidth(int index){
            // Example: on a 1050 px display without model sizes, a span holding a spread is 600
            // wide. Adding 2 * 4 gives 608, and 608 / 1050 is about 0.58, which ViewPager uses as
            // the fraction of its width for this item.
            PageSpan span = issue.getSpans().get(index);

            int spanWidth = 0;
            for(Page p : span.getPages()){

                //The width of a span is the width of its widest thumbnail
                //plus a margin on each side to separate the page spans.
                WidthAndHeight thumbnailDimensions =
                        calculateDimensionsOfDigitalThumbnail(issue, p, DisplayUtil.getWidth(window));
                spanWidth = Math.max(spanWidth, thumbnailDimensions.width);
            }

            spanWidth += 2 * IMAGE_MARGIN;
            return spanWidth / (float) DisplayUtil.getWidth(window);
        }
    }
}
