/*
 * Watches download notifications for one issue that is already open or ready to open, so that a
 * failure in the rest of its download can still be reported. Events for other issue ids are
 * ignored. On a finish or a failure for its issue, it unregisters itself from both notifier lists,
 * so it reacts at most once. A failure is then shown through an IssueFailedRunnable.
 */
package com.valtalia.enews.activities.portalview;

import com.valtalia.enews.model.Issue;
import com.valtalia.enews.protocol.notification.DownloadFailedListener;
import com.valtalia.enews.protocol.notification.DownloadFinishedListener;
import com.valtalia.enews.protocol.notification.Notifier;

class IssueFailedListener implements DownloadFailedListener, DownloadFinishedListener {

  final DownloadInitializationCallback callback;
  final Issue issue;

  IssueFailedListener(DownloadInitializationCallback callback, Issue issue) {
    this.callback = callback;
    this.issue = issue;
  }

  @Override
  public void downloadFinished(String issueId) {
    if (issueId.equals(issue.getId())) {
      Notifier.removeDownloadFinishedListener(this);
      Notifier.removeDownloadFailedListener(this);
    }
  }

  @Override
  public void downloadFailed(String issueId, String message) {
    if (issueId.equals(issue.getId())) {
      Notifier.removeDownloadFinishedListener(this);
      Notifier.removeDownloadFailedListener(this);

      // The runnable runs on the activity's UI thread, where dialogs have to be shown.
      callback.portalActivity.runOnUiThread(new IssueFailedRunnable(this, message));
    }
  }
}
