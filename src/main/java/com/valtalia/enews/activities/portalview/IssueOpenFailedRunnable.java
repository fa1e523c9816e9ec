/*
 * Reports on the UI thread that the first page could not be downloaded, which closes the progress
 * dialog, unless the activity is already finishing.
 */
package com.valtalia.enews.activities.portalview;

class IssueOpenFailedRunnable implements Runnable {

  final IssueOpenListener listener;
  final String message;

  IssueOpenFailedRunnable(IssueOpenListener listener, String message) {
    this.listener = listener;
    this.message = message;
  }

  @Override
  public void run() {
    if (!listener.callback.portalActivity.isFinishing()) {
      listener.callback.showDownloadingFirstPageFailed(message);
    }
  }
}
