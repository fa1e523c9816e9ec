/*
 * Callback Notifier.downloadFailed invokes with issue id and failure cause.
 */
package com.valtalia.enews.protocol.notification;

public interface DownloadFailedListener {
	
	public void downloadFailed(String issueId, String cause);

}
