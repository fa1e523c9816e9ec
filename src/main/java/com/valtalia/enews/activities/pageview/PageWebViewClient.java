/*
 * WebViewClient for one page of an issue, linking the page's HTML to its PageViewActivity. Custom
 * callback URLs are caught before loading and turned into page jumps, sharing, action bar toggles
 * or article openings. When loading finishes, it injects scripts that report the pixel ratio, SVG
 * link shapes and clicks to the page's app object, replays any shown or hidden state, and swaps
 * the overlay and preview for the web view. It also tracks zoom relative to the first scale the
 * WebView reports.
 */
package com.valtalia.enews.activities.pageview;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.valtalia.enews.R;
import com.valtalia.enews.cookiemanager.CookieManagerWebViewClient;
import com.valtalia.enews.model.Issue;
import com.valtalia.enews.protocol.internal.InternalURLHandler;
import com.valtalia.enews.protocol.social.SocialSharer;

public class PageWebViewClient extends CookieManagerWebViewClient {

    private final PageViewActivity pageViewActivity;
    private final Issue issue;

    private WebView webView;
    private boolean finished;

    /**
     * Null until shown() or hidden() is first called, so a page that was never shown or hidden
     * gets neither script call after loading.
     */
    private Boolean shown;

    /**
     * The first scale reported becomes the baseline: if it is 2.0 and the user later zooms to 3.0,
     * zoomFactor is 1.5.
     */
    private boolean hasReceivedInitialZoomFactor;
    private float initialZoomFactor = 1f;
    private float zoomFactor = 1f;

    private View overlay;
    private ImageView preview;

    public PageWebViewClient(PageViewActivity pageViewActivity, Issue issue) {
        super();
        this.pageViewActivity = pageViewActivity;
        this.issue = issue;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean handled;
        // Returning true stops the WebView from loading the callback URL. Anything unmatched
        // returns false and loads normally.
        if (InternalURLHandler.isCciGoToPageUrl(url)) {
            handleGoToPageRequest(url);
            handled = true;
        } else if (InternalURLHandler.isCciShareUrl(url)) {
            SocialSharer socialSharer = new SocialSharer(url);
            socialSharer.share(pageViewActivity, issue);
            handled = true;
        } else if (InternalURLHandler.isCciShowTopBar(url)) {
            pageViewActivity.toggleActionBar();
            handled = true;
        } else if (InternalURLHandler.isCciCallbackUrl(url)) {
            handleGoToArticleRequest(url);
            handled = true;
        } else {
            handled = false;
        }

        return handled;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        this.webView = view;
        webView.setBackgroundColor(Color.TRANSPARENT);
        finished = true;
        webView.loadUrl("javascript:app.setPixelRatio(window.devicePixelRatio)");
        webView.loadUrl("javascript:getObjectBoxes()");
        // Sends, for each SVG polygon, its onclick attribute, its parent's viewBox and its points
        // as a JSON array to app.setSVGBoxes.
        webView.loadUrl("javascript:var i, p, el, els, boxes = [];els = document.getElementsByTagName('polygon');for (i = 0; i < els.length; i++) {el = els.item(i);p = getPos(el);boxes.push({target: el.getAttribute('onclick'),viewBox:el.parentNode.getAttribute('viewBox'),points:el.getAttribute('points')});};app.setSVGBoxes(JSON.stringify(boxes));");
        // Reports each click on pagecontainer with its page coordinates and the container's width
        // and height as JSON to app.clickEvent.
        webView.loadUrl("javascript:document.getElementById('pagecontainer').addEventListener('click', function(e){ app.clickEvent(JSON.stringify({ x: e.pageX, y: e.pageY, width: document.getElementById('pagecontainer').offsetWidth, height: document.getElementById('pagecontainer').offsetHeight }));})");
        boolean topMenuTapEnabled = pageViewActivity.getString(R.string.top_menu_tab_enabled).equals("true");
        if (topMenuTapEnabled) {
            webView.loadUrl("javascript:( " +
                    "function() { " +
                        "var page = document.getElementById('page'); " +
                        "page.style.webkitTapHighlightColor = 'transparent'; " +
                        "page.addEventListener('click', function showMenuBar(e) { " +
                            "e.preventDefault(); " +
                            "e.stopPropagation(); " +
                            "var object = document.createElement('object'); " +
                            "object.setAttribute('data', 'cci-callback://showTopBar.cci'); " +
                            "document.documentElement.appendChild(object); " +
                            "object.parentNode.removeChild(object); " +
                            "object = null; " +
                            "return false;" +
                        "}, false);" +
            "} ())");
        }

        // hidden() and shown() skip their script before loading finishes, so the latest state is
        // sent here.
        updateShownStatus();

        if (this.overlay != null) {
            this.overlay.setVisibility(View.INVISIBLE);
        }
        if (this.preview != null) {
            this.preview.setVisibility(View.INVISIBLE);
        }
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        super.onScaleChanged(view, oldScale, newScale);
        if (!hasReceivedInitialZoomFactor) {
            this.initialZoomFactor = newScale;
            hasReceivedInitialZoomFactor = true;
        }
        this.zoomFactor = newScale / initialZoomFactor;
    }

    public void hidden() {
        this.shown = false;
        if (finished) {
            // webView is only assigned in onPageFinished, so before that only the state is
            // recorded.
            webView.loadUrl("javascript:pageHidden()");
        }
    }

    public void shown() {
        this.shown = true;
        if (finished) {
            webView.loadUrl("javascript:pageShown()");
        }
    }

    public float getZoomFactor() {
        // From KitKat on, the value tracked in onScaleChanged is used. Older releases ask webView
        // directly, which needs onPageFinished to have run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return zoomFactor;
        } else {
            return webView.getScale() / initialZoomFactor;
        }
    }

    private void handleGoToPageRequest(String url) {
        String pageId = InternalURLHandler.pageIdInCallback(url);
        if (pageId != null) {
            pageViewActivity.goToPage(pageId);
        }
    }

    private void handleGoToArticleRequest(String url) {
        String articleId = InternalURLHandler.articleIdInCallback(url);
        if (articleId != null) {
            // Sets the issue's current article before opening the article view. A null id is
            // ignored.
            issue.setCurrentArticle(issue.getArticle(articleId));
            pageViewActivity.showArticleView();
        }
    }

    private void updateShownStatus() {
        if (shown != null) {
            if (shown) {
                webView.loadUrl("javascript:pageShown()");
            } else {
                webView.loadUrl("javascript:pageHidden()");
            }
        }
    }

    public void setOverlay(View overlay) {
        this.overlay = overlay;
    }

    public void setPreview(ImageView preview) {
        this.preview = preview;
    }
}
