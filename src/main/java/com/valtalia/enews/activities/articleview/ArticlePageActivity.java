/*
 * Full-screen host for the article page fragment, opened by ArticleViewActivity when its layout
 * has no page pane. It reads the issue id and the parent activity from intent extras and hands the
 * id to the fragment once views are bound. It stores the article the pager lands on as the issue's
 * current article, and the up button returns to whichever screen started the flow.
 */
package com.valtalia.enews.activities.articleview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.valtalia.enews.R;
import com.valtalia.enews.Util.Analytics;
import com.valtalia.enews.activities.administrationview.AdministrationActivity_;
import com.valtalia.enews.activities.portalview.PortalActivity_;
import com.valtalia.enews.model.Article;
import com.valtalia.enews.model.Issue;
import com.valtalia.enews.protocol.internal.IssueManager;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.FragmentById;
import org.androidannotations.annotations.OptionsItem;

@EActivity(R.layout.articlepageview)
public class ArticlePageActivity extends Activity implements ArticlePageFragment.Events {
    @FragmentById
	ArticlePageFragment articlePageFragment;

    @Extra protected String issueId;
	@Extra
	protected String parentActivity;
	private Issue issue;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Looked up here so that onArticleSelected can update the shared issue's current article.
		issue = IssueManager.get(issueId);
	}

    @AfterViews
	protected void setup() {
		articlePageFragment.init(issueId);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

    @Override
    protected void onStart()
    {
        super.onStart();
        Analytics.getInstance().activityStart(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Analytics.getInstance().activityStop(this);
    }

	// If the home button is pressed we need to pass on the information regarding which parent that was active
    @OptionsItem
	public void homeSelected() {
		// parentActivity must hold a Class.toString() value; any other value goes to
		// PortalActivity_. CLEAR_TOP with SINGLE_TOP brings back the existing instance instead of
		// stacking a new one.
		if (parentActivity.equals(AdministrationActivity_.class.toString())) {
			AdministrationActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).start();
		}
		else{
			PortalActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).start();
		}
	}

	// Call back when an article is selected
	@Override
	public void onArticleSelected(Article article) {
		issue.setCurrentArticle(article);
	}
}
