/*
 * Callback Notifier.pageDownloaded invokes with issue id and 0-based page index.
 */
package com.valtalia.enews.protocol.notification;

public interface PageDownloadedListener {

	public void pageDownloaded(String issueId, int pageIndex);

}
