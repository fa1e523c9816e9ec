/*
 * Fallback for unrecognised targets: it ignores every argument and only shows a short toast with
 * the unknown_social_media string.
 */
package com.valtalia.enews.protocol.social.providers;

import android.content.Context;
import android.widget.Toast;

import com.valtalia.enews.R;
import com.valtalia.enews.protocol.social.SocialProvider;

public class UnknownProvider implements SocialProvider
{

	@Override
	public void share( Context context, String title, String subject, String body, String url )
	{
		Toast.makeText( context, context.getString( R.string.unknown_social_media ), Toast.LENGTH_SHORT ).show();
	}
}
