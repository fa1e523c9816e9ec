/*
 * Single shared instance, created on first request, whose setup call hands a context to the
 * analytics tracker.
 */
package com.valtalia.enews.Util;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;

public class ExternalServices
{

	private static ExternalServices externalServices = null;

	public static ExternalServices getInstance()
	{
		if( externalServices == null ) externalServices = new ExternalServices();
		return externalServices;
	}

	/**
	 * Sets up the analytics library with the application context, before any activity starts.
	 */
	public void setUpExternalLibs(Context context)
	{
		// Called only for the side effect of creating the tracker; the returned instance is not
		// kept.
		EasyTracker.getInstance(context);
	}
}
