/*
 * Callback Notifier.downloadReady invokes with the id of the ready issue.
 */
package com.valtalia.enews.protocol.notification;

public interface DownloadReadyListener {

	public void downloadReady(String issueId);

}
