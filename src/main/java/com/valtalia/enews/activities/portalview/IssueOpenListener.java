/*
 * Waits on one issue whose first page was not yet available when the download was initialized.
 * Events for other issue ids are ignored. On a failure for its issue, it unregisters itself and
 * reports that the first page failed. When the issue becomes ready, it hands further error
 * watching to a new IssueFailedListener, unregisters itself and opens the issue on the UI thread.
 */
package com.valtalia.enews.activities.portalview;

import com.valtalia.enews.model.Issue;
import com.valtalia.enews.protocol.notification.DownloadFailedListener;
import com.valtalia.enews.protocol.notification.DownloadReadyListener;
import com.valtalia.enews.protocol.notification.Notifier;

class IssueOpenListener implements DownloadReadyListener, DownloadFailedListener {

  final DownloadInitializationCallback callback;
  final Issue issue;

  IssueOpenListener(DownloadInitializationCallback callback, Issue issue) {
    this.callback = callback;
    this.issue = issue;
  }

  @Override
  public void downloadFailed(String issueId, String message) {
    if (issueId.equals(issue.getId())) {
      Notifier.removeDownloadFailedListener(this);
      Notifier.removeDownloadReadyListener(this);

      callback.portalActivity.runOnUiThread(new IssueOpenFailedRunnable(this, message));
    }
  }

  @Override
  public void downloadReady(String issueId) {
    if (issueId.equals(issue.getId())) {

      // Register listener for downloading errors after the download is actually ready:
      IssueFailedListener listener = new IssueFailedListener(callback, issue);
      // From here on, failures are reported as post-open failures that carry the issue's name, not
      // as first-page failures.
      Notifier.addDownloadFinishedListener(listener);
      Notifier.addDownloadFailedListener(listener);

      Notifier.removeDownloadFailedListener(this);
      Notifier.removeDownloadReadyListener(this);

      callback.portalActivity.runOnUiThread(new IssueOpenReadyRunnable(this));
    }
  }

}
