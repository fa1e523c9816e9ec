/*
 * Contract each sharing target implements to publish a prepared link.
 */
package com.valtalia.enews.protocol.social;

import android.content.Context;

public interface SocialProvider
{
	public void share(Context context, String title, String subject, String body, String url);
}
