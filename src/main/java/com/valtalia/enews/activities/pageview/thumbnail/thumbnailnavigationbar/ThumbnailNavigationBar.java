/*
 * Contract between a page view and its thumbnail bar: showing, hiding and querying it, selecting a
 * thumbnail or a sub-thumbnail by index, and reporting the bar's height.
 */
package com.valtalia.enews.activities.pageview.thumbnail.thumbnailnavigationbar;

/**
 * The thumbnail bar of a page view, which slides in over the bottom of the pages.
 */
public interface ThumbnailNavigationBar {
    void hide();

    void reveal();

    boolean isShowing();

    void selectThumbnail(int index);

    void selectSubThumbnail(int index);

    int getNavigationBarHeight();

    /**
     * Size of a thumbnail in pixels.
     */
    class WidthAndHeight {
        public final int width;
        public final int height;

        public WidthAndHeight(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
