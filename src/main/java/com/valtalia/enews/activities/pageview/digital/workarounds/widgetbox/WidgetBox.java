/*
 * Describes one rectangular widget area in page coordinates, read from JSON by Gson, and tests
 * whether a touch falls inside it. The caller must set the web view, its client, the pixel ratio
 * and the scale before motionEventInsideBounds is used, since the hit test reads all four.
 */
package com.valtalia.enews.activities.pageview.digital.workarounds.widgetbox;

import android.view.MotionEvent;

import com.valtalia.enews.activities.pageview.PageWebViewClient;
import com.valtalia.enews.activities.pageview.digital.span.DigitalWebView;

public class WidgetBox {
    int x;
    int y;
    int w;
    int h;

    /**
     * Transient keeps these fields out of Gson parsing; they are supplied through the setters
     * after deserialisation.
     */
    private transient double pixelRatio;
    private transient double scale;
    private transient DigitalWebView webView;
    private transient PageWebViewClient webViewClient;

    public boolean motionEventInsideBounds(MotionEvent motionEvent) {
        float motionXOnScreen = motionEvent.getX();
        float motionYOnScreen = motionEvent.getY();
        // Converts the touch from the parent's coordinates to the web view, then adds scroll to
        // reach page pixels.
        float motionXInWebView = (motionXOnScreen - webView.getX());
        float motionYInWebView = (motionYOnScreen - webView.getY());

        float motionXInPage = motionXInWebView + webView.getScrollX();
        float motionYInPage = motionYInWebView + webView.getScrollY();

        float zoomFactor = webViewClient.getZoomFactor();
        // Zoom, pixel ratio and scale are divided out together; with zoom 2, ratio 1.5 and scale
        // 1, a page pixel of 300 becomes 100.
        double finalMotionXInPage = motionXInPage / (zoomFactor * pixelRatio * scale);
        double finalMotionYInPage = motionYInPage / (zoomFactor * pixelRatio * scale);

        // The comparisons are strict, so a touch exactly on an edge counts as outside.
        return finalMotionXInPage > x && finalMotionXInPage < x + w && finalMotionYInPage > y && finalMotionYInPage < y + h;
    }

    @Override
    public String toString() {
        return "x:" + x + ",y:" + y + ", width:" + w + "height:" + h;
    }

    public void setWebView(DigitalWebView webView) {
        this.webView = webView;
    }

    public void setWebViewClient(PageWebViewClient pageWebViewClient) {
        this.webViewClient = pageWebViewClient;
    }

    public void setPixelRatio(double pixelRatio) {
        this.pixelRatio = pixelRatio;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }
}
