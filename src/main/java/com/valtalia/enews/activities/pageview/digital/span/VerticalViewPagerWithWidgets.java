/*
 * Intercepts touches for a vertical pager whose adapter is a VerticalPageViewPagerAdapter, leaving
 * to the children any gesture whose down event lands in a widget box of the current page or
 * arrives while the current spread is scroll-locked. The pointer id of such a down event is kept
 * in a set, and later events from that pointer skip interception. The next down event with the
 * same id clears the entry first.
 */
package com.valtalia.enews.activities.pageview.digital.span;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.valtalia.enews.activities.pageview.digital.workarounds.widgetbox.WidgetBox;
import com.valtalia.enews.activities.pageview.digital.workarounds.widgetbox.WidgetBoxContainer;
import com.valtalia.enews.activities.pageview.thirdparty.verticalviewpager.VerticalViewPager;

import java.util.HashSet;

/**
 * Vertical view pager that tracks pointer sequences so that a motion that
 * started inside a widget (or while scrolling is locked) is never intercepted
 * by the pager. {@link VerticalViewPagerWithWidgets#onInterceptTouchEvent}
 * lets such events pass on to the children, such as a widget.
 */
public class VerticalViewPagerWithWidgets extends VerticalViewPager {

	private static final String TAG = "VerticalViewPagerWithWidgets";
	/**
	 * Only ACTION_DOWN handling adds or removes ids here.
	 */
	private HashSet<Integer> widgetEventIds = new HashSet<Integer>(2);

	
	public VerticalViewPagerWithWidgets(Context context) {
		super(context);
	}

	
	public VerticalViewPagerWithWidgets(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		Log.d(TAG, "Touch event of type: " + event.getActionMasked());
		if (isNewMotion(event)) {
			// Pointer ids are reused, so a stale entry from an earlier gesture is removed before
			// the new one is judged.
			forgetPointerId(event);
			WidgetBoxContainer container = (WidgetBoxContainer) getAdapter();
			// The adapter must be the page adapter, since it is cast to both types.
			boolean scrollLocked = ((VerticalPageViewPagerAdapter) getAdapter()).isScrollLocked();
			if (scrollLocked	|| isInsideWidgetBox(event, container)) {
				rememberThatMotionStartedInsideWidget(event);
				return false;
			}
		} else if (originatesFromWidget(event)) {
			// Later events of a remembered pointer stay with the children.
			return false;
		}

		// Every other event gets normal pager interception, so the pager can start a drag.
		return super.onInterceptTouchEvent(event);
	}
	

	private boolean isNewMotion(MotionEvent event) {
		return event.getActionMasked() == MotionEvent.ACTION_DOWN;
	}

	
	private boolean isInsideWidgetBox(MotionEvent event, WidgetBoxContainer container) {
		WidgetBox[] widgetBoxes = container.getCurrentWidgetBoxes();
		if (widgetBoxes != null) {
			for (WidgetBox widgetBox : widgetBoxes) {
				if (widgetBox.motionEventInsideBounds(event)) {
					return true;
				}
			}
		}
		return false;
	}

	
	private boolean originatesFromWidget(MotionEvent event) {
		Integer pointerId = getPointerId(event);
		return widgetEventIds.contains(pointerId);
	}

	
	private void rememberThatMotionStartedInsideWidget(MotionEvent event) {
		Integer pointerId = getPointerId(event);
		widgetEventIds.add(pointerId);
	}

	
	private void forgetPointerId(MotionEvent event) {
		Integer pointerId = getPointerId(event);
		widgetEventIds.remove(pointerId);
	}

	
	private Integer getPointerId(MotionEvent event) {
		// For move events the action index is 0, so the first pointer's id is the one checked.
		int eventSourceIndex = event.getActionIndex();
		return event.getPointerId(eventSourceIndex);
	}
}
