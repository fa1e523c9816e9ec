/*
 * Static event hub with one synchronized listener list per event type. The add and remove methods
 * edit those lists. Each fire method logs the event, then calls every listener registered when the
 * event fired, in registration order, on the caller's thread. A listener that throws stops the
 * remaining listeners and passes the exception to the caller.
 */
package com.valtalia.enews.protocol.notification;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Notifier {

	private static final String TAG = "Notifier";
	
	/**
	 * Lists allow duplicates, so a listener added twice is called twice. remove deletes one
	 * occurrence, matched by equals.
	 */
	private static final List<PageDownloadedListener> pageDownloadedListeners = Collections.synchronizedList(new ArrayList<PageDownloadedListener>());
	private static final List<ArticleDownloadedListener> articleDownloadedListeners = Collections.synchronizedList(new ArrayList<ArticleDownloadedListener>());
	private static final List<ArticleChangedListener> articleChangedListeners = Collections.synchronizedList(new ArrayList<ArticleChangedListener>());
	private static final List<DownloadFailedListener> downloadFailedListeners = Collections.synchronizedList(new ArrayList<DownloadFailedListener>());
	private static final List<DownloadReadyListener> downloadReadyListeners = Collections.synchronizedList(new ArrayList<DownloadReadyListener>());
	private static final List<DownloadFinishedListener> downloadFinishedListeners = Collections.synchronizedList(new ArrayList<DownloadFinishedListener>());

	public static void addPageDownloadedListener(PageDownloadedListener listener) {
		pageDownloadedListeners.add(listener);
	}

	public static void addArticleDownloadedListener(ArticleDownloadedListener listener) {
		articleDownloadedListeners.add(listener);
	}

	public static void addArticleChangedListener(ArticleChangedListener listener) {
		articleChangedListeners.add(listener);
	}

	public static void addDownloadFailedListener(DownloadFailedListener listener) {
		downloadFailedListeners.add(listener);
	}

	public static void addDownloadReadyListener(DownloadReadyListener listener) {
		downloadReadyListeners.add(listener);
	}
	
	public static void addDownloadFinishedListener(DownloadFinishedListener listener) {
		downloadFinishedListeners.add(listener);
	}

	/**
	 * Takes Object, so a listener implementing several interfaces, like IssueManager's page-0
	 * listener, can be passed as is.
	 */
	public static void removePageDownloadedListener(Object listener) {
		pageDownloadedListeners.remove(listener);
	}

	public static void removeArticleDownloadedListener(ArticleDownloadedListener listener) {
		articleDownloadedListeners.remove(listener);
	}

	public static void removeArticleChangedListener(ArticleChangedListener listener) {
		articleChangedListeners.remove(listener);
	}

	public static void removeDownloadFailedListener(DownloadFailedListener listener) {
		downloadFailedListeners.remove(listener);
	}

	public static void removeDownloadReadyListener(DownloadReadyListener listener) {
		downloadReadyListeners.remove(listener);
	}
	
	public static void removeDownloadFinishedListener(DownloadFinishedListener listener) {
		downloadFinishedListeners.remove(listener);
	}
	
	
	
	/**
	 * Each fire method iterates over a copy of its list. A listener can therefore remove itself
	 * during the call, as IssueManager's listener does, without a ConcurrentModificationException.
	 * Listeners added during a fire are first called on the next event.
	 */
	public static void pageDownloaded(String issueId, int pageIndex) {
		Log.i(TAG, "Page " + pageIndex + " of issue '" + issueId + "' fully downloaded");
		for (PageDownloadedListener listener : new ArrayList<PageDownloadedListener>(pageDownloadedListeners)) listener.pageDownloaded(issueId, pageIndex);
	}

	public static void articleDownloaded(String issueId, int articleIndex) {
		Log.i(TAG, "Article " + articleIndex + " of issue '" + issueId + "' fully downloaded");
		for (ArticleDownloadedListener listener : new ArrayList<ArticleDownloadedListener>(articleDownloadedListeners)) listener.articleDownloaded(issueId, articleIndex);
	}

	public static void articleChanged(String issueId, int articleIndex) {
		Log.i(TAG, "Article of issue '" + issueId + "' changed to spanIndex " + articleIndex);
		for (ArticleChangedListener listener : new ArrayList<ArticleChangedListener>(articleChangedListeners)) listener.articleChanged(issueId, articleIndex);
	}

	/**
	 * IssueManager.failedDownloading fires this after marking the issue FAILED.
	 */
	public static void downloadFailed(String issueId, String cause) {
		Log.i(TAG, "Download failed for issue '" + issueId + "'");
		for (DownloadFailedListener listener : new ArrayList<DownloadFailedListener>(downloadFailedListeners)) listener.downloadFailed(issueId, cause);
	}
	
	public static void downloadReady(String issueId) {
		Log.i(TAG, "Download ready for issue '" + issueId + "'");
		for (DownloadReadyListener listener : new ArrayList<DownloadReadyListener>(downloadReadyListeners)) listener.downloadReady(issueId);
	}
	
	public static void downloadFinished(String issueId) {
		Log.i(TAG, "Download finished for issue '" + issueId + "'");
		for (DownloadFinishedListener listener : new ArrayList<DownloadFinishedListener>(downloadFinishedListeners)) listener.downloadFinished(issueId);
	}
	
}
