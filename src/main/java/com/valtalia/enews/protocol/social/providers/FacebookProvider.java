/*
 * Sends only the url to an installed Facebook app, found among activities that accept plain-text
 * sends, and shows a toast when none is found.
 */
package com.valtalia.enews.protocol.social.providers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.Toast;

import com.valtalia.enews.R;
import com.valtalia.enews.protocol.social.SocialProvider;

import java.util.List;

public class FacebookProvider implements SocialProvider
{

	@Override
	public void share( Context context, String title, String subject, String body, String url )
	{
		Intent facebookIntent = new Intent( Intent.ACTION_SEND );
		facebookIntent.setType( "text/plain" );
		
		boolean facebookAppFound = false;
		// Matches depend only on the action and type, since no extra has been added yet.
		List<ResolveInfo> matches = context.getPackageManager().queryIntentActivities( facebookIntent, 0 );
		if ( !matches.isEmpty() )
		{
			for ( ResolveInfo info : matches )
			{
				// The first activity whose package or class name starts with com.facebook. is
				// used; setPackage then sends the intent straight to it without a chooser.
				if ( info.activityInfo.packageName.startsWith( "com.facebook." ) || info.activityInfo.name.startsWith( "com.facebook." ) )
				{
					// Title, subject and body are not sent; only the url is.
					facebookIntent.putExtra( Intent.EXTRA_TEXT, url );
					facebookIntent.setPackage( info.activityInfo.packageName );
					facebookAppFound = true;
					break;
				}
			}
		}
		
		if ( facebookAppFound )
		{
			context.startActivity( facebookIntent );
		}
		else
		{
			Toast.makeText( context, context.getString( R.string.no_facebook_client ), Toast.LENGTH_SHORT ).show();
		}
	}
}
