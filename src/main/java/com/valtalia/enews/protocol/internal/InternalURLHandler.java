/*
 * Recognizes the app's "cci-epub" and "cci-callback" URLs, reads their query parameters, derives
 * an issue's HTTP download root and id from its URL, and stores an offline ETag in a file under
 * the "offline" folder. All methods are static and keep no state besides that file. parameterValue
 * is the shared query parser behind the page, article and page-id accessors.
 */
package com.valtalia.enews.protocol.internal;

import android.util.Log;

import com.valtalia.enews.protocol.files.FileBatchIO;
import com.valtalia.enews.protocol.files.FileManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class InternalURLHandler {

	private static final String TAG = "InternalURLHandler";

	/**
	 * The whole URL is upper-cased before comparing, so the scheme matches in any letter case; a
	 * null url throws NullPointerException.
	 */
	public static boolean isCciIssueUrl(String url) {
		return url.toUpperCase().startsWith("CCI-EPUB://");
	}
	
	public static boolean isCciCallbackUrl(String url) {
		return url.toUpperCase().startsWith("CCI-CALLBACK://");
	}
	
	/**
	 * This prefix is narrower than the callback prefix, so any URL it accepts also passes
	 * isCciCallbackUrl.
	 */
	public static boolean isCciGoToPageUrl(String url) {
		return url.toUpperCase().startsWith("CCI-CALLBACK://GOTOPAGE.CCI");
	}
	
	public static boolean isCciShowTopBar(String url) {
		return url.toUpperCase().startsWith("CCI-CALLBACK://SHOWTOPBAR.CCI");
	}	
	
	public static boolean isCciShareUrl(String url) {
		return url.toUpperCase().startsWith("CCI-CALLBACK://SHARECONTENT.CCI");
	}	
	
	/**
	 * Exact comparison, so an added query string or trailing slash makes it false.
	 */
	public static boolean isDecreaseFontSizeUrl(String url) {
		return url.toUpperCase().equals("CCI-CALLBACK://FONTSIZE-SMALLER");
	}

	public static boolean isIncreaseFontSizeUrl(String url) {
		return url.toUpperCase().equals("CCI-CALLBACK://FONTSIZE-BIGGER");
	}

	/**
	 * False when "page" is missing, malformed (see parameterValue) or "0".
	 */
	public static boolean containsPageNumber(String publicationUrl) {
		String pageNr = parameterValue(publicationUrl, "page");
		return pageNr != null && !pageNr.equals("0");
	}

	/**
	 * Turns the 1-based "page" parameter into a 0-based index: "?page=3" gives 2. A missing or
	 * non-numeric value throws NumberFormatException.
	 */
	public static int pageIndexFromPublicationUrl(String publicationUrl) {
		return Integer.parseInt(parameterValue(publicationUrl, "page")) - 1;
	}

	public static String articleIdInCallback(String url) {
		return parameterValue(url, "articleId");
	}

	public static String pageIdInCallback(String url) {
		return parameterValue(url, "pageId");
	}

	public static String issueDownloadRootFromIssueUrl(String issueUrl) {
		String httpIssueUrl;
		
		if (issueUrl.toUpperCase().startsWith("CCI-EPUB://")) {
			httpIssueUrl = "http"+issueUrl.substring(8);
		} else {
			httpIssueUrl = issueUrl;
		}
		
		// "…/x/content.epub" loses only "content.epub" and keeps its slash, giving "…/x/".
		// Otherwise "…/x.epub" is cut at the last ".epub" and a slash is added, giving "…/x/".
		// Without ".epub", only the slash is added. These suffix checks are case-sensitive.
		if (httpIssueUrl.endsWith("/content.epub")) {
			return 	httpIssueUrl.substring(0, httpIssueUrl.length() - "content.epub".length());
		} else {
			int epubIndex = httpIssueUrl.lastIndexOf(".epub");
			return (epubIndex != -1 ? httpIssueUrl.substring(0, epubIndex) : httpIssueUrl) + "/";
		}
	}

	/**
	 * "…/abc/content.epub" yields the folder name "abc". Otherwise the id is the last path segment
	 * up to its first dot, so "…/abc.epub" also yields "abc".
	 */
	public static String issueIdFromIssueUrl(String issueUrl) {
		if (issueUrl.endsWith("/content.epub")) {
			String remaining = issueUrl.substring(0, issueUrl.length() - "/content.epub".length());
			return remaining.substring(remaining.lastIndexOf("/") + 1);
		} else {
			int lastSlash =  issueUrl.lastIndexOf("/");
			return ((lastSlash != -1 ? issueUrl.substring(lastSlash + 1) : issueUrl).split("\\."))[0];
		}
	}

	public static String getOfflineETag() {
		File etagFile = FileManager.getFile("offline/etag");
		// Null when no ETag has been stored.
		return etagFile.exists() ? FileBatchIO.readText(etagFile) : null;
	}
	
	public static void storeOfflineETag(String etag) {
		// The folder is created first so that the write has a parent directory. A null etag
		// deletes the file, so getOfflineETag then returns null.
		FileManager.getFile("offline").mkdirs();
		if (etag != null) {
			FileBatchIO.write(etag, "offline/etag");
		} else {
			FileManager.getFile("offline/etag").delete();
		}
	}
	
	/**
	 * Returns null when the URL has no '?' or more than one. Pairs without exactly one '=' are
	 * skipped: "a=b=c", "flag", and "x=", because split drops the trailing empty value. Names are
	 * compared case-sensitively and are not decoded. The first match wins, and its value is
	 * URL-decoded, so "a%20b" or "a+b" gives "a b".
	 */
	public static String parameterValue(String url, String parameterName) {
		String[] urlAndQueryString = url.split("\\?");
		if (urlAndQueryString.length != 2) return null;
		for (String parameterPair : urlAndQueryString[1].split("&")) {
			String[] parameterAndValue = parameterPair.split("=");
			if (parameterAndValue.length != 2) continue;
			String parameter = parameterAndValue[0];
			String value = parameterAndValue[1];
			if (parameter.equals(parameterName)) {
				try {
					return URLDecoder.decode(value, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, "UTF-8 not supported. Should never happen.", e);
					return null;
				}
			}
		}
		return null;
	}

}
