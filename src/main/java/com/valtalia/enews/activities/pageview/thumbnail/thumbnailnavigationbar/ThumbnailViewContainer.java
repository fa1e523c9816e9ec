/*
 * Lets thumbnail views get their host's Context and report clicked page numbers upward.
 */
package com.valtalia.enews.activities.pageview.thumbnail.thumbnailnavigationbar;

import android.content.Context;

public interface ThumbnailViewContainer {
    Context getContext();

    void onThumbnailClicked(int pageNr);
}
