/*
 * Bridges JavaScript in a page's web view to the native pager: the page calls these methods with
 * JSON describing widget rectangles, jump polygons, its pixel ratio and clicks. Parsed boxes and
 * polygons are stored under this page's vertical index in the adapter's maps, and clicks are
 * hit-tested against the last polygons received. setPixelRatio must arrive before setObjectBoxes,
 * because each box copies the ratio current at registration, and until then the ratio is 0.0.
 */
package com.valtalia.enews.activities.pageview.digital.span;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.valtalia.enews.activities.pageview.PageWebViewClient;
import com.valtalia.enews.activities.pageview.digital.workarounds.jump.JumpPolygon;
import com.valtalia.enews.activities.pageview.digital.workarounds.jump.PageClickEvent;
import com.valtalia.enews.activities.pageview.digital.workarounds.widgetbox.WidgetBox;
import com.google.gson.Gson;

public class WebAppInterface {
    private static final String TAG = "WebAppInterface";
    private final VerticalPageViewPagerAdapter verticalPageViewPagerAdapter;
    private final int verticalIndex;
    private final DigitalWebView pageWebView;
    private final PageWebViewClient pageWebViewClient;
    private double pixelRatio;
    private WidgetBox[] widgetBoxes;
    /**
     * Starts as an empty array so a clickEvent that arrives before setSVGBoxes loops over nothing
     * instead of failing.
     */
    private JumpPolygon[] jumpPolygons = new JumpPolygon[0];

    WebAppInterface(VerticalPageViewPagerAdapter verticalPageViewPagerAdapter, int verticalIndex, DigitalWebView pageWebView, PageWebViewClient pageWebViewClient) {
        this.verticalPageViewPagerAdapter = verticalPageViewPagerAdapter;
        this.verticalIndex = verticalIndex;
        this.pageWebView = pageWebView;
        this.pageWebViewClient = pageWebViewClient;
    }

    /**
     * Receives the widget boxes of the page as JSON and registers them with the adapter.
     */
    @JavascriptInterface
    public void setObjectBoxes(String objectBoxesJSON) {
        widgetBoxes = new Gson().fromJson(objectBoxesJSON, WidgetBox[].class);

        // The scale is read once per call and copied into every box, so boxes keep this value even
        // if the adapter's scale changes later.
        double scale = verticalPageViewPagerAdapter.calculateScale();
        for (WidgetBox widgetBox : widgetBoxes) {
            widgetBox.setWebView(pageWebView);
            widgetBox.setWebViewClient(pageWebViewClient);
            widgetBox.setPixelRatio(pixelRatio);
            widgetBox.setScale(scale);
        }

        // Replaces any array stored earlier for this index, so the latest call wins.
        verticalPageViewPagerAdapter.pageWidgetBoxes.put(verticalIndex, widgetBoxes);
    }

    /**
     * Receives the SVG jump polygons of the page as JSON and registers them with the adapter.
     */
    @JavascriptInterface
    public void setSVGBoxes(String svgBoxesJSON) {
        jumpPolygons = new Gson().fromJson(svgBoxesJSON, JumpPolygon[].class);
        Log.d(TAG, "Jump polygons:" + svgBoxesJSON);

        for (JumpPolygon jumpPolygon : jumpPolygons) {
            jumpPolygon.init();
        }

        verticalPageViewPagerAdapter.pageJumpPolygons.put(verticalIndex, jumpPolygons);
    }

    /**
     * Receives the device pixel ratio reported by the web page.
     */
    @JavascriptInterface
    public void setPixelRatio(String pixelRatio) {
        // Only boxes registered after this call see the new ratio; text that is not a number
        // throws NumberFormatException.
        this.pixelRatio = Double.parseDouble(pixelRatio);
    }

    /**
     * Receives a click on the page and jumps to the target of every polygon containing it.
     */
    @JavascriptInterface
    public void clickEvent(String pageClickEventJSON) {
        PageClickEvent pageClickEvent = new Gson().fromJson(pageClickEventJSON, PageClickEvent.class);

        // Each polygon containing the click makes its own goToPage call, so overlapping polygons
        // navigate more than once, in array order.
        for (JumpPolygon jumpPolygon : jumpPolygons) {
            if (jumpPolygon.motionEventInsideBounds(pageClickEvent)) {
                Log.d(TAG, "Jump to:" + jumpPolygon.getJumpTargetId());
                verticalPageViewPagerAdapter.goToPage(jumpPolygon.getJumpTargetId());
            }
        }
    }
}
