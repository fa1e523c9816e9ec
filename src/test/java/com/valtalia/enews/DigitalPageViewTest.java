/*
 * Robolectric tests, run with the large qualifier, for the portrait digital page view: the pager's
 * item count as the reader moves, the auto-hiding action bar, the location indicator, the
 * JavaScript bridge that turns page clicks into jumps, full-screen video, and the menu and
 * thumbnail bar. Both start from the helper that opens the digital issue through the portal.
 */
package com.valtalia.enews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.valtalia.enews.activities.pageview.digital.PortraitPageViewActivity_;
import com.valtalia.enews.activities.pageview.digital.span.WebAppInterface;
import com.valtalia.enews.activities.pageview.thumbnail.thumbnailnavigationbar.digital.DigitalThumbnailNavigationBarView;
import com.valtalia.enews.model.Issue;
import com.valtalia.enews.protocol.files.FileBatchIO;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 8: the digital page view. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class DigitalPageViewTest {

    static PortraitPageViewActivity_ digitalPageView() {
        Intent intent = Portal.open(Portal.launch().get(), Portal.DIGITAL);
        Portal.downloaded("digital");
        // With the large qualifier the portal routes the digital issue to the portrait page view.
        assertEquals(PortraitPageViewActivity_.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PortraitPageViewActivity_.class, intent).setup().get();
    }

    @Test
    public void spansPagesActionBarLocationBridgeAndFullScreen() {
        PortraitPageViewActivity_ pageView = digitalPageView();
        Issue issue = com.valtalia.enews.protocol.internal.IssueManager.get("digital");
        ViewPager pager = pageView.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertFalse(pageView.getActionBar().isShowing());
        ViewGroup indicator = pageView.findViewById(R.id.digital_location_indicator);
        assertEquals(3, indicator.getChildCount());

        long now = SystemClock.uptimeMillis();
        // A down touch on the gesture layer shows the action bar; idling the looper for seven
        // seconds runs its delayed hide.
        pageView.findViewById(R.id.actionbar_gesture_detector)
                .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(pageView.getActionBar().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertFalse(pageView.getActionBar().isShowing());

        // The item count follows the position: 3 at first, 5 once item 1 is current, and 3 again
        // two items later, where the current page index is 4.
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, issue.getCurrentPage().getIndex());
        assertEquals(5, pager.getAdapter().getCount());
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(4, issue.getCurrentPage().getIndex());

        // The bridge is looked up by its JavaScript name, app, on the first WebView in the pager.
        WebAppInterface app = (WebAppInterface) shadowOf(Portal.findAll(pager, WebView.class, new ArrayList<WebView>()).get(0)).getJavascriptInterface("app");
        // This click comes before any boxes are set; the boxes then describe one clickable square
        // from 60 to 100 in a 100 by 100 viewBox whose target jumps to page d3.
        app.clickEvent("{\"x\":80,\"y\":90,\"width\":100,\"height\":100}");
        app.setPixelRatio("2");
        app.setObjectBoxes("[{\"x\":0,\"y\":0,\"w\":10,\"h\":10}]");
        app.setSVGBoxes("[{\"target\":\"top.CCI.Navigation.jumpToPageById('d3');\",\"viewBox\":\"0 0 100 100\","
                + "\"points\":\"60,60 100,60 100,100 60,100\"}]");
        // (10,10) lies in the object box but outside the SVG square and the page stays 4; (80,90)
        // in a 100 by 100 container falls inside the square, and the jump lands on page index 2.
        app.clickEvent("{\"x\":10,\"y\":10,\"width\":100,\"height\":100}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, issue.getCurrentPage().getIndex());
        app.clickEvent("{\"x\":80,\"y\":90,\"width\":100,\"height\":100}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, issue.getCurrentPage().getIndex());
        // The indicator follows the jump: its second entry takes the current-colour resource.
        assertEquals(Color.parseColor(pageView.getString(R.string.location_indicator_current_color)),
                ((ColorDrawable) indicator.getChildAt(1).getBackground()).getColor());

        boolean[] hidden = new boolean[1];
        WebChromeClient.CustomViewCallback callback = () -> hidden[0] = true;
        // Showing a custom view hides the pager; back then restores it, calls the hide callback
        // and does not finish the activity.
        pageView.fullscreenWebChromeClient.onShowCustomView(new View(pageView), callback);
        assertEquals(View.GONE, pager.getVisibility());
        pageView.onBackPressed();
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertTrue(hidden[0]);
        assertFalse(pageView.isFinishing());
    }

    @Test
    public void withoutAnArticleIndexTheArticleViewItemIsHiddenAndTheThumbnailBarToggles() {
        PortraitPageViewActivity_ pageView = digitalPageView();
        assertTrue(shadowOf(pageView).getOptionsMenu().findItem(R.id.showArticleView).isVisible());
        // Rewrites the stored cciobjects.json with the article index disabled; the portal is then
        // launched again and a fresh page view built from the same intent no longer shows the
        // article view item.
        FileBatchIO.write(FileBatchIO.readText("digital/OPS/cciobjects.json")
                .replace("\"EnableArticleIndex\": \"1\"", "\"EnableArticleIndex\": \"0\""), "digital/OPS/cciobjects.json");
        Portal.launch();

        pageView = Robolectric.buildActivity(PortraitPageViewActivity_.class, pageView.getIntent()).setup().get();
        assertFalse(shadowOf(pageView).getOptionsMenu().findItem(R.id.showArticleView).isVisible());
        // The toggle item shows the bar, the bar follows the pager to item 2, and a second toggle
        // hides it.
        shadowOf(pageView).clickMenuItem(R.id.toggleThumbnails);
        DigitalThumbnailNavigationBarView bar = Portal.find(pageView.getWindow().getDecorView(), DigitalThumbnailNavigationBarView.class);
        assertTrue(bar.isShowing());
        ((ViewPager) pageView.findViewById(R.id.pager)).setCurrentItem(2);
        assertEquals(2, bar.getCurrentItem());
        shadowOf(pageView).clickMenuItem(R.id.toggleThumbnails);
        assertFalse(bar.isShowing());
    }
}
