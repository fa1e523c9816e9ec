/*
 * Callback Notifier.articleChanged invokes with issue id and article index.
 */
package com.valtalia.enews.protocol.notification;

public interface ArticleChangedListener {
	
	public void articleChanged(String issueId, int articleIndex);
	
}
