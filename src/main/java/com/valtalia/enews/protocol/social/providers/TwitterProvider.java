/*
 * Opens a tweet-composing web intent through whatever app handles viewing, with the url and
 * subject as query parameters.
 */
package com.valtalia.enews.protocol.social.providers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.valtalia.enews.protocol.social.SocialProvider;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class TwitterProvider implements SocialProvider
{

	@Override
	public void share( Context context, String title, String subject, String body, String url )
	{
		String encodedURL = "";
		String encodedSubject = "";
		
		try
		{
			// Percent-encoding turns a space into + and & into %26, so neither value can break the
			// query string.
			encodedURL = URLEncoder.encode( url, "UTF-8" );
			encodedSubject = URLEncoder.encode( subject, "UTF-8" );
		} catch (UnsupportedEncodingException e)
		{
		}
		
		// Title and body are not used in the tweet.
		String twitterUrl = "http://www.twitter.com/intent/tweet?url="+encodedURL+"&text="+encodedSubject;
		
		Intent twitterIntent = new Intent( Intent.ACTION_VIEW );
		twitterIntent.setData( Uri.parse( twitterUrl ) );
		context.startActivity( twitterIntent );
	}
}
