/*
 * Reports whether the running app's manifest flags mark it as debuggable.
 */
package com.valtalia.enews.Util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class DebugUtil
{
	public static boolean isDebuggable(Context context)
	{
		ApplicationInfo appInfo = context.getApplicationInfo();
		// A nonzero result of the bitwise AND means the debuggable bit is set.
		return ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
	}
}
