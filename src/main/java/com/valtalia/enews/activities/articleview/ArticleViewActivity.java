/*
 * Main article screen for one issue, with an article list, an optional page pane and a menu
 * fragment that shows or hides the list. When the layout includes the page pane, a selection
 * updates both list and pager in place. Otherwise a selection opens ArticlePageActivity with the
 * same issue and parent extras. Every selection is first written to the issue as its current
 * article, which both fragments read when they resume.
 */
package com.valtalia.enews.activities.articleview;

import android.app.Activity;
import android.app.FragmentTransaction;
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

@EActivity(R.layout.articleview)
public class ArticleViewActivity extends Activity
		implements ArticleListFragment.Events,
		ArticlePageFragment.Events,
		NavigationListToggleMenuFragment.Events {

	@FragmentById
	ArticleListFragment articleListFragment;
	@FragmentById
	ArticlePageFragment articlePageFragment;
	@FragmentById
	ShowPageViewMenuFragment showPageViewMenuFragment;

	@Extra
	protected String issueId;

	@Extra
	protected String parentActivity;

	private Issue issue;

	/**
	 * If the current article is a dummy, replace it with the regular article at the same index.
	 */
	private void swapPotentialDummyArticle() {
		Article currentArticle = issue.getCurrentArticle();

		if (currentArticle.isDummy()) {
			issue.setCurrentArticle(issue.getArticles().get(currentArticle.getIndex()));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The issue is fetched before the swap, which reads its current article.
		issue = IssueManager.get(issueId);
		swapPotentialDummyArticle();
	}

	@AfterViews
	protected void setup() {
		showPageViewMenuFragment.init(issueId, parentActivity);
		articleListFragment.init(issueId);
		// The page fragment is initialised only when the current layout contains it, which makes
		// this a two-pane screen.
		if (articlePageFragment != null && articlePageFragment.isInLayout()) {
			articlePageFragment.init(issueId);
		}
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.getInstance().activityStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Repeated on resume, as the current article can change while another screen such as
		// ArticlePageActivity is in front.
		swapPotentialDummyArticle();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Analytics.getInstance().activityStop(this);
	}

	// If the home button is pressed we need to pass on the information regarding which parent that was active
	@OptionsItem
	public void homeSelected() {
		// Compares against Class.toString(), so the caller must have passed that form; any other
		// value returns to PortalActivity_.
		if (parentActivity.equals(AdministrationActivity_.class.toString())) {
			AdministrationActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).start();
		} else {
			PortalActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).start();
		}
	}

	// Call back when an article is selected
	@Override
	public void onArticleSelected(Article article) {
		// Stored first so that the fragments, and ArticlePageActivity through the shared issue,
		// see the new article.
		issue.setCurrentArticle(article);

		if (articlePageFragment != null && articlePageFragment.isInLayout()) {
			articleListFragment.select(article);
			articlePageFragment.select(article);
		} else {
			// Only the ids travel in the intent; the new screen finds the current article through
			// IssueManager.
			ArticlePageActivity_.intent(this).issueId(issueId).parentActivity(parentActivity).start();
		}
	}

	@Override
	public void onShowList() {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.show(articleListFragment);
		transaction.commit();
	}

	@Override
	public void onHideList() {
		// Hiding keeps the list fragment and its state, and onShowList brings it back.
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.hide(articleListFragment);
		transaction.commit();
	}
}
