/*
 * Shows a horizontally scrolling strip of replica page thumbnails that slides in and out at the
 * bottom of its parent view. The constructor builds a LinearLayout of thumbnails framed by two
 * zero-width spacers, and sizes the bar to a quarter of the display height. hide and reveal
 * animate the bar's y position against the parent's height. A thumbnail click hides the bar and
 * then forwards the click to the parent container once the animation time has passed. Selection
 * switches the previous thumbnail off, switches the new one on, and scrolls so the new one is
 * centred.
 */
package com.valtalia.enews.activities.pageview.thumbnail.thumbnailnavigationbar.replica;

import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valtalia.enews.Util.DisplayUtil;
import com.valtalia.enews.activities.pageview.thumbnail.thumbnailnavigationbar.ThumbnailNavigationBar;
import com.valtalia.enews.activities.pageview.thumbnail.thumbnailnavigationbar.ThumbnailViewContainer;
import com.valtalia.enews.activities.pageview.thumbnail.thumbnailnavigationbar.digital.span.Thumbnail;
import com.valtalia.enews.activities.pageview.thumbnail.thumbnailnavigationbar.digital.span.ThumbnailView;
import com.valtalia.enews.model.Issue;
import com.valtalia.enews.model.Page;

import java.util.ArrayList;

public class ReplicaThumbnailNavigationBarView extends HorizontalScrollView implements ThumbnailNavigationBar, ThumbnailViewContainer  {
    /**
     * Given in milliseconds. It sets both the slide animation length and the delay before a click
     * is forwarded.
     */
    private static final int HIDE_REVEAL_ANIMATION_DURATION = 300;

    Context context;
    Issue issue;
    Thumbnail selectedThumbnail;
    ArrayList<Thumbnail> thumbnails;
    ThumbnailViewContainer parent;
    LinearLayout thumbnailsContainer;
    private Display window;
    private boolean isShowing = false;


    /**
     * With window height 1600 the thumbnail is 400 high, and with aspect ratio 0.75 it is 300
     * wide. Both casts truncate.
     */
    public static WidthAndHeight calculateDimensionsOfReplicaThumbnail(Page page, int windowHeight) {
        int thumbnailHeight = (int) (windowHeight * 0.25);
        int thumbnailWidth = (int) (thumbnailHeight * page.getAspectRatio());
        return new WidthAndHeight(thumbnailWidth, thumbnailHeight);
    }

    public ReplicaThumbnailNavigationBarView(Issue issue, ThumbnailViewContainer parent) {
        super(parent.getContext());
        this.context = parent.getContext();
        this.issue = issue;
        this.parent = parent;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.window = windowManager.getDefaultDisplay();

        // The container has to be built before addView, because thumbnailsContainer is null until
        // then.
        createThumbnailsContainer();
        addView(thumbnailsContainer);

        ViewGroup.LayoutParams layoutParamsForScrollView = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getNavigationBarHeight());
        setLayoutParams(layoutParamsForScrollView);
    }

    private void createThumbnailsContainer() {
        thumbnailsContainer = new LinearLayout(context);
        createThumbnails();
        // Spacers are added after the thumbnails, so child indexes in the container are one higher
        // than indexes in the thumbnails list.
        addLeadingAndTrailingSpacers();

        LinearLayout.LayoutParams layoutParamsForLinearLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getNavigationBarHeight());
        thumbnailsContainer.setLayoutParams(layoutParamsForLinearLayout);
        // There are 7 pixels of padding above and below.
        thumbnailsContainer.setPadding(0, 7, 0, 7);
        // The ARGB colour is black with alpha 0xcc, which makes it partly transparent.
        thumbnailsContainer.setBackgroundColor(0xcc000000);
        thumbnailsContainer.invalidate();
    }

    private void addLeadingAndTrailingSpacers() {
        int width = 0;
        // A width of 0 means the spacers take no horizontal room. Both spacers share this one
        // LayoutParams instance.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width, getNavigationBarHeight());
        ImageView leadingSpacer = new ImageView(context);
        leadingSpacer.setLayoutParams(layoutParams);
        ImageView trailingSpacer = new ImageView(context);
        trailingSpacer.setLayoutParams(layoutParams);

        thumbnailsContainer.addView(leadingSpacer, 0);
        thumbnailsContainer.addView(trailingSpacer);
    }

    @Override
    public void hide() {
        isShowing = false;
        invalidate();
        requestLayout();
        // Moving the top edge to the parent's height pushes the bar below the parent's visible
        // area. The parent must already be laid out.
        animate().y(getParentHeight()).setDuration(HIDE_REVEAL_ANIMATION_DURATION);
    }


    @Override
    public void reveal() {
        isShowing = true;
        invalidate();
        requestLayout();
        // The bar's bottom edge lines up with the parent's bottom edge.
        animate().y(getParentHeight() - getNavigationBarHeight()).setDuration(HIDE_REVEAL_ANIMATION_DURATION);
    }

    @Override
    public void onThumbnailClicked(final int thumbnailIndex) {
        // The parent is notified only after the hide animation's duration, so the bar is off
        // screen before the parent acts on the click.
        hide();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                parent.onThumbnailClicked(thumbnailIndex);
            }
        }, HIDE_REVEAL_ANIMATION_DURATION);
    }


    /**
     * Returns the scroll x that centres the thumbnail: its left, plus half its width, minus half
     * this view's width. With view width 1000, thumbnail left 1200 and width 300, this gives 850.
     * It is negative for thumbnails near the start.
     */
    int getScrolledPositionForThumbnail(Thumbnail thumbnail) {
        // This cast requires every Thumbnail passed in to be a View.
        View thumbnailView = (View) thumbnail;
        int center = getWidth() / 2;

        int thumbnailCenterOffset = thumbnailView.getWidth() / 2;
        int thumbnailLeft = thumbnailView.getLeft();
        return thumbnailLeft + thumbnailCenterOffset - center;
    }

    @Override
    public void selectThumbnail(int horizontalIndex) {
        if (selectedThumbnail != null) {
            selectedThumbnail.off();
        }
        selectedThumbnail = thumbnails.get(horizontalIndex);
        selectedThumbnail.on();

        int scrolledPosition = getScrolledPositionForThumbnail(selectedThumbnail);
        this.smoothScrollTo(scrolledPosition, 0);
    }

    @Override
    public void selectSubThumbnail(int verticalIndex) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isShowing() {
        return isShowing;
    }


    protected void createThumbnails() {
        // The loop count comes from the thumbnail files, while pages are read from getPages by the
        // same index.
        int numberOfThumbnails = issue.getThumbnailFiles().size();
        thumbnails = new ArrayList<Thumbnail>(numberOfThumbnails);
        for (int i = 0; i < numberOfThumbnails; i++) {
            Page page = issue.getPages().get(i);
            boolean isFirstPage = (i == 0);
            boolean isLastPage = (i == numberOfThumbnails-1);

            ThumbnailView thumbnail;
            if (!page.isSpread()) {
                if (isFirstPage) {
                    thumbnail = ThumbnailView.firstImageRow(this, issue);
                }
                else if (isLastPage){
                    thumbnail = ThumbnailView.lastImageRow(this, issue);
                }
                else {
                    // a normal thumbnail shows two facing pages, so skip the second one
                    thumbnail = ThumbnailView.normal(this, issue, i);
                    // Together with the loop increment, this steps past the facing page already
                    // shown by this thumbnail.
                    i +=1;
                }
            }
            else {
                thumbnail = ThumbnailView.spreadRow(this, issue, i);
            }


            // The first thumbnail starts selected, so selectThumbnail has a previous one to switch
            // off.
            if (isFirstPage) {
                selectedThumbnail = thumbnail;
                selectedThumbnail.on();
            }
            thumbnails.add(thumbnail);
            thumbnailsContainer.addView(thumbnail);
        }
    }

    private int getParentHeight() {
        // The parent must be a View.
        return ((View)getParent()).getHeight();
    }

    @Override
    public int getNavigationBarHeight() {
        // This uses the same quarter-height ratio as calculateDimensionsOfReplicaThumbnail.
        return (int) (DisplayUtil.getHeight(window) * 0.25);
    }


}
