/*
 * Adds indexed selection and scrolling inside the span to the single-thumbnail contract.
 */
package com.valtalia.enews.activities.pageview.thumbnail.thumbnailnavigationbar.digital.span;

/**
 * The thumbnails of one span, one of which is selected.
 */
public interface ThumbnailSpan extends Thumbnail {
    void on(int index);

    void scrollTo(int index);
}
