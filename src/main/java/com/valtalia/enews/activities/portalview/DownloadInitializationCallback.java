package com.valtalia.enews.activities.portalview;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import com.valtalia.enews.activities.LastIssuePage;
import com.valtalia.enews.model.Issue;
import com.valtalia.enews.protocol.internal.IssueDownloadInitializationCallback;
import com.valtalia.enews.protocol.notification.Notifier;

/**
 * Connects IssueManager's download start to the dialogs created in startDownloadInitialization.
 */
class DownloadInitializationCallback implements IssueDownloadInitializationCallback {

  final PortalActivity portalActivity;
  final ProgressDialog downloadDialog;
  final AlertDialog openDialog;
  final String issueUrl;
  final AlertDialog failDialog;

  DownloadInitializationCallback(PortalActivity portalActivity, ProgressDialog downloadDialog, AlertDialog openDialog, String issueUrl, AlertDialog failDialog) {
    this.portalActivity = portalActivity;
    this.downloadDialog = downloadDialog;
    this.openDialog = openDialog;
    this.issueUrl = issueUrl;
    this.failDialog = failDialog;
  }

  @Override
  public void downloadInitialized(Issue issue) {

    // Register listener for cancellation of the download:
    downloadDialog.setCancelable(true);
    downloadDialog.setOnCancelListener(new CancelDownloadListener(this, issue));

    // If page 0 is already present, the issue opens at once and only later failures are watched.
    // Otherwise opening waits for a ready or failed notification.
    if (issue.hasResourcesForPage(0)) {
      showIssue(issue);

      // Register listener for downloading errors after the download is actually ready:
      IssueFailedListener listener = new IssueFailedListener(this, issue);
      Notifier.addDownloadFinishedListener(listener);
      Notifier.addDownloadFailedListener(listener);
    } else {
      // Register listener for open errors
      IssueOpenListener listener = new IssueOpenListener(this, issue);
      Notifier.addDownloadFailedListener(listener);
      Notifier.addDownloadReadyListener(listener);
    }
  }

  @Override
  public void downloadInitializationFailed(String message) {
    showDownloadingFirstPageFailed(message);
  }

  final void showIssue(Issue issue) {
    downloadDialog.dismiss();

    openDialog.show();

    // The start page is set before the issue is opened, and before it is remembered as the last
    // one opened, so that findPageIndex still sees the issue opened before.
    issue.setCurrentPage(portalActivity.findPageIndex(issueUrl, issue));
    LastIssuePage.rememberIssue(issue.getId());

    com.valtalia.enews.activities.util.Issue.open(issue, portalActivity);

    openDialog.dismiss();
  }

  final void showDownloadingFirstPageFailed(String message) {
    downloadDialog.dismiss();

    failDialog.setMessage(message);
    failDialog.show();
  }

  /**
   * The download dialog was already dismissed when the issue opened. The message is prefixed with
   * publication name and date because the user may be elsewhere by then.
   */
  final void showDownloadingPostOpenFailed(Issue issue, String message) {
    String qualifiedMessage = issue.getPublicationName() + " " + issue.getDate() + "\n\n" + message;
    failDialog.setMessage(qualifiedMessage);

    failDialog.show();
  }
}
