/*
 * Web views using this client persist cookies after each finished load, not only when an activity
 * pauses; super runs first so the default handling is kept.
 */
package com.valtalia.enews.cookiemanager;

import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Writes the cookies a page has set to storage once it has loaded.
 */
public class CookieManagerWebViewClient extends WebViewClient {

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        CookieManager.getInstance().flush();
    }
}
