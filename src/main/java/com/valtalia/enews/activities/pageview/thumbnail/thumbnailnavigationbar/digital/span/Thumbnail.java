/*
 * Smallest contract for an item in the digital thumbnail bar: two selection calls and a release
 * call.
 */
package com.valtalia.enews.activities.pageview.thumbnail.thumbnailnavigationbar.digital.span;

/**
 * A thumbnail that can be marked as selected (on) or not (off), and whose bitmaps are released by
 * recycle.
 */
public interface Thumbnail {
    void on();

    void off();

    void recycle();
}
