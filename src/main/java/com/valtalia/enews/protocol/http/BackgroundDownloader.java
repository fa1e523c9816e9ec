/*
 * Downloads an issue's remaining files one at a time on a single background thread, in the order
 * that DownloadQueue hands out. start() asks the queue for the first name. Each successful task
 * then asks for the next name and submits another task, so the chain runs until the queue returns
 * null and IssueManager is told the issue is finished. The prioritize calls reorder the queue
 * while the chain runs. stop() sets a volatile flag that ends the chain after the current file and
 * suppresses failure reports.
 */
package com.valtalia.enews.protocol.http;

import android.net.Uri;
import android.util.Log;

import com.valtalia.enews.model.Issue;
import com.valtalia.enews.protocol.internal.IssueManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundDownloader {

	private final DownloadQueue downloadQueue;
	private final Issue issue;

	private HttpFileDownloader httpFileDownloader;
	/**
	 * -1 matches no real index, so the first request for any page or article always reorders the
	 * queue.
	 */
	private int pageIndexPrioritized = -1;
	private int articleIndexPrioritized = -1;
	private ExecutorService executor;
	private volatile boolean shouldStop;
	private final String downloadRoot;

	public BackgroundDownloader(Issue issue, String downloadRoot) {
		this.issue = issue;
		this.downloadRoot = downloadRoot;
		downloadQueue = new DownloadQueue(issue);
		httpFileDownloader = new HttpFileDownloader();
		shouldStop = false;
		executor = Executors.newSingleThreadExecutor();
	}

	public void start() {
		downloadNextFile();
	}

	public void stop() {
		shouldStop = true;
	}

	public void prioritizeArticle(int articleIndex) {
		// Repeated requests for the same index skip the reordering, which walks the whole stack.
		if (articleIndexPrioritized != articleIndex) {
			articleIndexPrioritized = articleIndex;
			downloadQueue.prioritizeArticle(articleIndex);
		}
	}

	public void prioritizePage(int pageIndex) {
		if (pageIndexPrioritized != pageIndex) {
			pageIndexPrioritized = pageIndex;
			downloadQueue.prioritizePage(pageIndex);
		}
	}

	/**
	 * The first call runs on the caller's thread; if the queue is already empty there,
	 * finishedDownloading is called synchronously.
	 */
	private void downloadNextFile() {
		final String nextFileName = downloadQueue.nextFileToDownload();
		if (nextFileName == null) {
			IssueManager.finishedDownloading(issue);
		} else {
			executor.submit(new Runnable() {
				@Override
				public void run() {
					Log.i(getClass().toString(), "Downloading '" + nextFileName + "'");

					// Uri.Builder.path percent-encodes the name but keeps '/', so "img/a b.jpg"
					// becomes "img/a%20b.jpg".
					String fileNameUrl = new Uri.Builder().path(nextFileName).build().toString();
					// The two-argument get sends no ETag and resumes into a temp file that is
					// moved to the issue path only when complete.
					HttpFileDownloader.Result result = httpFileDownloader.get(downloadRoot + "OPS/" + fileNameUrl, issue.getFile(nextFileName));
					if (result instanceof HttpFileDownloader.SuccesResult) {
						// Progress is counted with the size the issue declares for the file, not
						// the bytes transferred.
						IssueManager.registerDownloadProgress(issue, issue.getSizeOfFile(nextFileName));
						if (!shouldStop) {
							// Submitting from inside the running task is safe because the
							// single-thread executor starts the next task only after this one
							// returns.
							downloadNextFile();
						}
					} else if (result instanceof HttpFileDownloader.NotModifiedResult) {
						Log.e(getClass().toString(), "Got HTTP response 'Not Modified' (should not happen)");
						if(!shouldStop) {
							IssueManager.failedDownloading(issue, "Got HTTP response 'Not Modified' (should not happen)");
						}
					} else if (result instanceof HttpFileDownloader.FailedResult) {
						HttpFileDownloader.FailedResult failedResult = (HttpFileDownloader.FailedResult) result;
						// Any non-success result ends the chain, and after stop() it ends
						// silently.
						if (!shouldStop) {
							IssueManager.failedDownloading(issue, failedResult.message);
						}
					}
				}
			});
		}
	}

}
