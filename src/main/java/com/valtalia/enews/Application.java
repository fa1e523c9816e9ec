/*
 * Hands the application context to the shared ExternalServices setup once, when the process's
 * Application object is created.
 */
package com.valtalia.enews;

import com.valtalia.enews.Util.ExternalServices;

public class Application extends android.app.Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		ExternalServices.getInstance().setUpExternalLibs(this);
	}
}
