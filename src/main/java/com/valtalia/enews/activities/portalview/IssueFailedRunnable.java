/*
 * Shows a download failure that happens after opening, with the issue's publication name and date,
 * unless the portal activity is already finishing.
 */
package com.valtalia.enews.activities.portalview;

class IssueFailedRunnable implements Runnable {

  final IssueFailedListener listener;
  final String message;

  IssueFailedRunnable(IssueFailedListener listener, String message) {
    this.listener = listener;
    this.message = message;
  }

  @Override
  public void run() {
    if (!listener.callback.portalActivity.isFinishing()) {
      listener.callback.showDownloadingPostOpenFailed(listener.issue, message);
    }
  }
}
