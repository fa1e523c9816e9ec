/*
 * Passes the issue's id to IssueManager.delete when the user cancels the download progress dialog,
 * on which DownloadInitializationCallback registers this listener once the download has been
 * initialized.
 */
package com.valtalia.enews.activities.portalview;

import android.content.DialogInterface;

import com.valtalia.enews.model.Issue;
import com.valtalia.enews.protocol.internal.IssueManager;

class CancelDownloadListener implements DialogInterface.OnCancelListener {

  final DownloadInitializationCallback callback;
  final Issue issue;

  CancelDownloadListener(DownloadInitializationCallback callback, Issue issue) {
    this.callback = callback;
    this.issue = issue;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    IssueManager.delete(issue.getId());
  }
}
