/*
 * Opens the ready issue on the UI thread through the callback's showIssue, skipped if the portal
 * activity is finishing.
 */
package com.valtalia.enews.activities.portalview;

class IssueOpenReadyRunnable implements Runnable {

  final IssueOpenListener listener;

  IssueOpenReadyRunnable(IssueOpenListener listener) {
    this.listener = listener;
  }

  @Override
  public void run() {
    if (!listener.callback.portalActivity.isFinishing()) {
      listener.callback.showIssue(listener.issue);
    }
  }
}
