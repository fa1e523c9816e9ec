/*
 * Callback Notifier.articleDownloaded invokes with issue id and article index.
 */
package com.valtalia.enews.protocol.notification;

public interface ArticleDownloadedListener {

	public void articleDownloaded(String issueId, int articleIndex);

}
