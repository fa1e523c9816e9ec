/*
 * Wraps EasyTracker's activity start and stop tracking behind one lazily created shared instance.
 * Activities call activityStart and activityStop from their own onStart and onStop.
 */
package com.valtalia.enews.Util;

import android.app.Activity;

import com.google.analytics.tracking.android.EasyTracker;

public class Analytics
{

	/**
	 * Stays null until the first getInstance call creates the single shared object.
	 */
	private static Analytics analytics = null;

	public static Analytics getInstance()
	{
		if( analytics == null ) analytics = new Analytics();
		return analytics;
	}

	public void activityStart(Activity activity)
	{
		EasyTracker.getInstance(activity).activityStart(activity);
	}

	public void activityStop(Activity activity)
	{
		EasyTracker.getInstance(activity).activityStop(activity);
	}
}
