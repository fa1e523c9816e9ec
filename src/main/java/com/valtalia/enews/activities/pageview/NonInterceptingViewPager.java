/*
 * ViewPager that stops taking over touches that land on the current page's widget boxes, so those
 * widgets get the gesture instead of the pager. This works only when the adapter, kept by
 * setAdapter, is a WidgetBoxContainer. Otherwise, or when no boxes are reported, it intercepts
 * like a normal ViewPager.
 */
package com.valtalia.enews.activities.pageview;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.valtalia.enews.activities.pageview.digital.workarounds.widgetbox.WidgetBox;
import com.valtalia.enews.activities.pageview.digital.workarounds.widgetbox.WidgetBoxContainer;

public class NonInterceptingViewPager extends ViewPager {

    private PagerAdapter adapter;

    public NonInterceptingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonInterceptingViewPager(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (adapter instanceof WidgetBoxContainer) {
            WidgetBoxContainer container = (WidgetBoxContainer) adapter;
            WidgetBox[] widgetBoxes = container.getCurrentWidgetBoxes();
            if (widgetBoxes == null) {
                return super.onInterceptTouchEvent(ev);
            }
            for (WidgetBox widgetBox : widgetBoxes) {
                if (widgetBox.motionEventInsideBounds(ev)) {
                    Log.i("Intercept", "Did not intercept");
                    // Blocks interception by this pager and its ancestors for the rest of the
                    // gesture. The framework clears this flag when the next gesture starts.
                    requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        this.adapter = adapter;
        super.setAdapter(adapter);
    }
}
