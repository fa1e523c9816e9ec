/*
 * Holds the static registry of issues stored on disk and one BackgroundDownloader per issue id
 * being downloaded. initialize must run first, because the issues map is null until then.
 * startDownloading turns a URL into a download root and an id, runs DownloadInitializer, then
 * creates, registers and starts a downloader. A new issue joins the registry only when its page 0
 * has downloaded. finishedDownloading, failedDownloading, suspendDownloading and delete all stop
 * and unregister the downloader before updating the issue's state or files.
 */
package com.valtalia.enews.protocol.internal;

import android.util.Log;

import com.valtalia.enews.model.Issue;
import com.valtalia.enews.model.IssueDownloadState;
import com.valtalia.enews.protocol.files.FileManager;
import com.valtalia.enews.protocol.http.BackgroundDownloader;
import com.valtalia.enews.protocol.http.DownloadInitializer;
import com.valtalia.enews.protocol.notification.DownloadFailedListener;
import com.valtalia.enews.protocol.notification.Notifier;
import com.valtalia.enews.protocol.notification.PageDownloadedListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class IssueManager {
	
	private static final String TAG = "IssueManager";

	/**
	 * Synchronized map keyed by issue id; null until initialize runs.
	 */
	private static Map<String, Issue> issues = null;

	/**
	 * Holds at most one downloader per issue id; stopDownloading removes the entry.
	 */
	private static Map<String, BackgroundDownloader> backgroundDownloaders = Collections.synchronizedMap(new HashMap<String, BackgroundDownloader>());

	/**
	 * Each entry in the FileManager root that Issue.isPresent accepts is loaded. An issue whose
	 * page 0 lacks resources, or whose JSON fails to parse, is deleted from disk instead of
	 * registered. Calling this again replaces the whole map.
	 */
	public static void initialize() {
		issues = Collections.synchronizedMap(new HashMap<String, Issue>());
		for (File issueFolder : FileManager.getFile("").listFiles()) {
			String issueId = issueFolder.getName();
			if (Issue.isPresent(issueId)) {
				try {
					Issue issue = new Issue(issueId);
					if (issue.hasResourcesForPage(0)) {
						issues.put(issueId, issue);
					} else {
						Log.e(TAG, "Issue " + issueId + " cannot be opened and is deleted");
						FileManager.delete(issueId);
					}
				} catch (JSONException e) {
					Log.e(TAG, "Could not parse '" + issueId + "/OPS/cciobjects.json' and issue " + issueId + " is deleted", e);
					FileManager.delete(issueId);
				}
			}
		}
	}

	public static List<Issue> getIssues() {
		// Returns a copy, so callers can iterate without holding the map's lock; the order is
		// unspecified.
		return new ArrayList<Issue>(issues.values());
	}

	public static Issue get(String issueId) {
		return issues.get(issueId);
	}
	
	public static void startDownloading(String issueUrl, final IssueDownloadInitializationCallback callback) {
		final String issueDownloadRoot = InternalURLHandler.issueDownloadRootFromIssueUrl(issueUrl);
		final String issueId = InternalURLHandler.issueIdFromIssueUrl(issueUrl);
		Log.i(TAG, "Starting download of '" + issueDownloadRoot + "'");
		new DownloadInitializer(issueId, issueDownloadRoot, new IssueDownloadInitializationCallback() {
			
			@Override
			public void downloadInitialized(final Issue issue) {
				// The caller hears about success before any downloader is created or started.
				callback.downloadInitialized(issue);
				BackgroundDownloader backgroundDownloader = null;
				// Holding this lock makes the check and the put one atomic step. A second
				// initialization of the same issue therefore finds the entry, leaves
				// backgroundDownloader null and starts nothing.
				synchronized (backgroundDownloaders) {
					if (!backgroundDownloaders.containsKey(issue.getId())) {
						// An issue that is already registered, such as a resumed download, skips
						// this listener. A new issue gets one that registers the issue once page 0
						// arrives, or deletes its files on failure.
						if (!issues.containsKey(issueId)) {
							// One listener for both events, so that either event unregisters it from both lists
							class IssueAddListener implements PageDownloadedListener, DownloadFailedListener {
								@Override
								public void downloadFailed(String currentlyDownloadedIssueId, String cause) {
									// Events for other issues are ignored, and the listener stays
									// registered.
									if (currentlyDownloadedIssueId.equals(issue.getId())) {
										Notifier.removeDownloadFailedListener(this);
										Notifier.removePageDownloadedListener(this);
										FileManager.delete(issue.getId());
									}
								}

								@Override
								public void pageDownloaded(String currentlyDownloadedIssueId, int downloadedPageIndex) {
									// Only page index 0 triggers this; later pages are ignored.
									if (currentlyDownloadedIssueId.equals(issue.getId()) && downloadedPageIndex == 0) {
										Notifier.removeDownloadFailedListener(this);
										Notifier.removePageDownloadedListener(this);
										// downloadReady listeners run before the issue is put in
										// the registry, so get returns null for it during that
										// notification.
										Notifier.downloadReady(currentlyDownloadedIssueId);
										issues.put(issue.getId(), issue);
									}
								}
							}
							
							IssueAddListener issueAddListener = new IssueAddListener();
							Notifier.addDownloadFailedListener(issueAddListener);
							Notifier.addPageDownloadedListener(issueAddListener);
						}
						backgroundDownloader = new BackgroundDownloader(issue, issueDownloadRoot);
						backgroundDownloaders.put(issue.getId(), backgroundDownloader);
						// The state is set inside the lock, before the downloader starts.
						issue.getDataState().setDownloadState(IssueDownloadState.DOWNLOADING);
					}
				}
				// The downloader starts after the synchronized block is left.
				if (backgroundDownloader != null) backgroundDownloader.start();
			}

			@Override
			public void downloadInitializationFailed(String message) {
				callback.downloadInitializationFailed(message);
			}
			
		}).execute();
	}
	
	/**
	 * The running downloader is stopped before the files are deleted and the registry entry is
	 * dropped.
	 */
	public static void delete(String issueId) {
		stopDownloading(issueId);
		FileManager.delete(issueId);
		issues.remove(issueId);
	}
	
	/**
	 * Unknown ids do nothing. Unlike delete, this keeps the files and the registry entry.
	 */
	public static void suspendDownloading(String issueId) {
		final Issue issue = issues.get(issueId);
		if (issue != null) {
			stopDownloading(issueId);
			issue.getDataState().setDownloadState(IssueDownloadState.SUSPENDED);
		}
	}
	
	/**
	 * Order: stop and unregister, mark DOWNLOADED, delete temporary files, then notify listeners.
	 */
	public static void finishedDownloading(Issue issue) {
		stopDownloading(issue.getId());
		issue.getDataState().setDownloadState(IssueDownloadState.DOWNLOADED);
		FileManager.deleteTemp(issue.getId());
		Notifier.downloadFinished(issue.getId());
	}

	/**
	 * Files are kept here. However, the downloadFailed event also reaches any IssueAddListener
	 * still waiting for page 0, which deletes that issue's files.
	 */
	public static void failedDownloading(Issue issue, String message) {
		stopDownloading(issue.getId());
		issue.getDataState().setDownloadState(IssueDownloadState.FAILED);
		Notifier.downloadFailed(issue.getId(), message);
	}
	
	public static void registerDownloadProgress(Issue issue, long additionalDownloadedBytes) {
		// Only the issue's byte counter changes; no event is fired.
		issue.getDataState().addToDownloadedBytes(additionalDownloadedBytes);
	}

	public static void prioritizeArticle(Issue issue, int articleIndex) {
		BackgroundDownloader backgroundDownloader = backgroundDownloaders.get(issue.getId());
		// Does nothing when no downloader is running for the issue.
		if (backgroundDownloader != null) backgroundDownloader.prioritizeArticle(articleIndex);
	}

	public static void prioritizePage(Issue issue, int pageIndex) {
		BackgroundDownloader backgroundDownloader = backgroundDownloaders.get(issue.getId());
		if (backgroundDownloader != null) backgroundDownloader.prioritizePage(pageIndex);

	}

	private static void stopDownloading(String issueId) {
		// The get and the remove are separate map calls and are not done under one lock.
		BackgroundDownloader backgroundDownloader = backgroundDownloaders.get(issueId);
		if (backgroundDownloader != null) {
			backgroundDownloader.stop();
			backgroundDownloaders.remove(issueId);
		}
	}

}
