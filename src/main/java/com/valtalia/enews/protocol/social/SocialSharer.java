/*
 * Turns a share request URL into a target network and texts, then builds a link to the currently
 * open page and passes everything to a provider chosen for that target. The constructor reads
 * every parameter once into final fields. share can then be called with an issue, and the page
 * shown is picked through the last open page index.
 */
package com.valtalia.enews.protocol.social;

import android.content.Context;

import com.valtalia.enews.Util.Preferences;
import com.valtalia.enews.activities.LastIssuePage;
import com.valtalia.enews.model.Issue;
import com.valtalia.enews.model.Page;
import com.valtalia.enews.protocol.internal.InternalURLHandler;
import com.valtalia.enews.protocol.social.providers.EmailProvider;
import com.valtalia.enews.protocol.social.providers.FacebookProvider;
import com.valtalia.enews.protocol.social.providers.TwitterProvider;
import com.valtalia.enews.protocol.social.providers.UnknownProvider;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;

public class SocialSharer
{
	private final String subject;
	private final String body;
	private final String title;
	private final String contextPage;
	private final String contextArticle;
	private final SharingType target;
	
	public SocialSharer( String url )
	{
		// Matching is exact and case-sensitive; any value other than twitter, facebook or email
		// becomes UNKNOWN.
		String target = InternalURLHandler.parameterValue( url, "target" );
		
		if ( target.equals( "twitter" ) )
		{
			this.target = SharingType.TWITTER;
		}
		else if ( target.equals( "facebook" ) )
		{
			this.target = SharingType.FACEBOOK;
		}
		else if ( target.equals( "email" ) )
		{
			this.target = SharingType.MAIL;
		}
		else
		{
			this.target = SharingType.UNKNOWN;
		}
		
		this.subject = InternalURLHandler.parameterValue( url, "subject" );
		this.body = InternalURLHandler.parameterValue( url, "body" );
		this.title = InternalURLHandler.parameterValue( url, "title" );
		this.contextPage = InternalURLHandler.parameterValue( url, "contextPage" );
		this.contextArticle = InternalURLHandler.parameterValue( url, "contextArticle" );
	}

	public void share( Context context, Issue issue )
	{
		String sharingUrl = constructSharingUrl( context, issue );
		
		// Every {title} token in the subject becomes the title; quoteReplacement keeps any $ or
		// backslash in the title literal, so subject "Read {title}" with title "A$1" gives "Read
		// A$1". The body is passed on untouched, and providers expand its own tokens.
		String sharingSubject = subject.replaceAll( "\\{title\\}", Matcher.quoteReplacement( title ) );
		
		createSocialProvider().share( context, title, sharingSubject, body, sharingUrl );
	}
	
	private String constructSharingUrl( Context context, Issue issue )
	{
		// The last open page index selects the Page, and that page's own index then selects its
		// portrait file.
		Page currentPage = issue.getPages().get( LastIssuePage.lastOpenPage() );
		
		String portalUrl = issue.getDataState().getPortalUrl();
		// Keeps only the part before the first '?', so "base?v=2" becomes "base" before the OPS
		// path is appended.
		portalUrl = portalUrl.split( "\\?" )[0];
		
		String urlToPage = "";
		
		try
		{
			// The full page URL is percent-encoded so it travels as a single query value inside
			// the share link.
			urlToPage = URLEncoder.encode( portalUrl + "/OPS/" + issue.getPortraitPageFiles().get( currentPage.getIndex() ), "UTF-8" );
		}
		catch (UnsupportedEncodingException e)
		{
		}
		
		// contextPage and contextArticle are appended exactly as read from the request, without
		// further encoding.
		return Preferences.getPortalUrl( context ) + "/share?epub=" + urlToPage + "&page=" + contextPage + "&article=" + contextArticle;
	}

	/**
	 * Each call creates a new provider; targets not listed fall through to the default branch.
	 */
	private SocialProvider createSocialProvider()
	{
		SocialProvider provider = null;
		
		switch ( target )
		{
		case TWITTER:
			provider = new TwitterProvider();
			break;
		case MAIL:
			provider = new EmailProvider();
			break;
		case FACEBOOK:
			provider = new FacebookProvider();
			break;
		default:
			provider = new UnknownProvider();
			break;
		}
		
		return provider;
	}

	public enum SharingType
	{ MAIL, TWITTER, FACEBOOK, UNKNOWN }
}
