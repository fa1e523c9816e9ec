/*
 * Static helper over the default shared preferences; the preference key and the fallback URL both
 * come from string resources, so changing the key resource changes which stored value is read.
 */
package com.valtalia.enews.Util;

import android.content.Context;
import android.preference.PreferenceManager;

import com.valtalia.enews.R;

public class Preferences
{
	/**
	 * The portal URL from the settings, or the built-in default when none is stored.
	 */
	public static String getPortalUrl(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString(
				context.getString(R.string.key_pref_portal_url), context.getString(R.string.portal_url));
	}
}
