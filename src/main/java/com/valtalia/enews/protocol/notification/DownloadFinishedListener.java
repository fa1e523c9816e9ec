/*
 * Callback Notifier.downloadFinished invokes with the id of the issue.
 */
package com.valtalia.enews.protocol.notification;

public interface DownloadFinishedListener {

	public void downloadFinished(String issueId);

}
