/*
 * Menu-only fragment whose single action reopens the page view for an issue, choosing the digital
 * or replica page view activity by Issue.isDigital. init must be called before the item is
 * selected, because it loads the issue and the parent activity name that is passed on to the page
 * view.
 */
package com.valtalia.enews.activities.articleview;

import android.app.Fragment;
import android.content.Intent;

import com.valtalia.enews.R;
import com.valtalia.enews.activities.pageview.digital.PageViewActivity;
import com.valtalia.enews.activities.pageview.replica.PageViewActivity_;
import com.valtalia.enews.model.Issue;
import com.valtalia.enews.protocol.internal.IssueManager;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;

@EFragment(R.layout.filler)
@OptionsMenu(R.menu.showpageview)
public class ShowPageViewMenuFragment extends Fragment {

    private String parentActivity;
    private Issue issue;

    public void init(String issueId, String parentActivity) {
        this.issue = IssueManager.get(issueId);
        this.parentActivity = parentActivity;
    }

    @OptionsItem
    protected void showPageViewSelected() {
        if (issue.isDigital()) {
            // CLEAR_TOP and SINGLE_TOP are distinct bits, so + acts as |. Together they reuse an
            // existing page view instance instead of stacking a new one.
            PageViewActivity.start(issue, Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_SINGLE_TOP, getActivity(), parentActivity);
        } else {
            PageViewActivity_.intent(getActivity()).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_SINGLE_TOP).issueId(issue.getId()).parentActivity(parentActivity).start();
        }
    }
}
