/*
 * Reports the outcome of starting an issue download: an initialized Issue or a failure message.
 */
package com.valtalia.enews.protocol.internal;

import com.valtalia.enews.model.Issue;

public interface IssueDownloadInitializationCallback {

	public void downloadInitialized(Issue issue);
	public void downloadInitializationFailed(String message);

}
