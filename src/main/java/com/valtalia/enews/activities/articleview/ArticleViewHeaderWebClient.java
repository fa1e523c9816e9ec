/*
 * Intercepts links in the article header WebView: font size links change the shared text zoom and
 * reload the live pages, and all other URLs load normally.
 */
package com.valtalia.enews.activities.articleview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valtalia.enews.protocol.internal.InternalURLHandler;

public class ArticleViewHeaderWebClient extends WebViewClient {

    private ArticlePageFragment articlePageFragment;

    public ArticleViewHeaderWebClient(
            ArticlePageFragment articlePageFragment) {
        super();
        this.articlePageFragment = articlePageFragment;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        boolean handled = true;
        if (InternalURLHandler.isDecreaseFontSizeUrl(url)) {
            // The limits are checked before the step, so zoom changes only while it is above 40 or
            // below 200 percent; the final value depends on FontSizeHandler's step.
            if (FontSizeHandler.currentFontSize() > 40) {
                FontSizeHandler.decreaseFontSize();
                articlePageFragment.reloadActiveArticles();
            }
        } else if (InternalURLHandler.isIncreaseFontSizeUrl(url)) {
            if (FontSizeHandler.currentFontSize() < 200) {
                FontSizeHandler.increaseFontSize();
                articlePageFragment.reloadActiveArticles();
            }
        }
        else {
            handled = false;
        }
        // Returning true stops the WebView from navigating to a font link; false lets it load the
        // URL itself.
        return handled;
    }

}
