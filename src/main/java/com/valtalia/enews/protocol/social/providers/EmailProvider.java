/*
 * Shares through an email app picked from the system chooser, turning the body's tokens into HTML
 * that is then rendered as styled text.
 */
package com.valtalia.enews.protocol.social.providers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.widget.Toast;

import com.valtalia.enews.R;
import com.valtalia.enews.protocol.social.SocialProvider;

import java.util.regex.Matcher;

public class EmailProvider implements SocialProvider
{
	@Override
	public void share( Context context, String title, String subject, String body, String url )
	{
		// {newline} becomes a break tag, {title} the title, and {url} a link whose visible text is
		// the url itself; quoteReplacement keeps $ and backslashes in inserted values literal.
		String parsedBody = body.replaceAll( "\\{newline\\}", "<br />\n" ).replaceAll( "\\{title\\}", Matcher.quoteReplacement( title ) ).replaceAll( "\\{url\\}", Matcher.quoteReplacement( "<a href=\"" + url + "\">" + url + "</a>\n" ) );
		
		Intent i = new Intent( Intent.ACTION_SEND );
		// The message/rfc822 type limits the chooser to apps that handle email.
		i.setType( "message/rfc822" );
		i.putExtra( Intent.EXTRA_SUBJECT, subject );
		i.putExtra( Intent.EXTRA_TEXT, Html.fromHtml( parsedBody ) );
		try
		{
			context.startActivity( Intent.createChooser( i, context.getString( R.string.send_email ) ) );
		}
		catch ( ActivityNotFoundException ex )
		{
			// Reached when no installed app can handle the chooser intent.
			Toast.makeText( context, context.getString( R.string.no_email_client ), Toast.LENGTH_SHORT ).show();
		}
	}
}
