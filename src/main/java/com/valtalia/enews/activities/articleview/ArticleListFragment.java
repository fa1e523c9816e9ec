/*
 * Shows an issue's articles grouped in an expandable list, marks the current one and reports taps
 * to the host activity through Events. The host must call init with the issue id before
 * onActivityCreated, which builds the adapter from that issue. The smart layout attribute read in
 * onInflate decides whether groups can collapse and whether rows show thumbnails. On resume and on
 * select, the chosen article's group is expanded and the adapter is given the selected id. The
 * rows are then redrawn, and a posted runnable scrolls that row to the middle of the list.
 */
package com.valtalia.enews.activities.articleview;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;

import com.valtalia.enews.R;
import com.valtalia.enews.model.Article;
import com.valtalia.enews.model.Issue;
import com.valtalia.enews.protocol.internal.IssueManager;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.articlelist)
public class ArticleListFragment extends Fragment {

	public interface Events {
		public void onArticleSelected(Article article);
    }

	private boolean smart;
	@ViewById protected ExpandableListView articleList;
	private ArticleListViewAdapter articleListViewAdapter;
	private Issue issue;
	private Events events;
	
	public void init(String issueId) {
		issue = IssueManager.get(issueId);
	}
	
	@Override
	public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
		super.onInflate(activity, attrs, savedInstanceState);

	    TypedArray fragmentAttributes = activity.obtainStyledAttributes(attrs, R.styleable.ArticleListFragment_);
	    // False when the attribute is absent.
	    smart = fragmentAttributes.getBoolean(R.styleable.ArticleListFragment__smart, false);
	    fragmentAttributes.recycle();
	 }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity must implement Events, or this cast throws ClassCastException.
		events = (Events) getActivity();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		articleListViewAdapter = new ArticleListViewAdapter(smart, issue, getActivity());

		articleList.setAdapter(articleListViewAdapter);
		articleList.setGroupIndicator(null);

		// Consumes child taps and hands the tapped article to the host.
		articleList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
				Article article = (Article) articleListViewAdapter.getChild(groupPosition, childPosition);
				events.onArticleSelected(article);
				return true;
			}
		});

		if (!smart) {
			// Set unclickable
			articleList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				
				@Override
				public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
					// Returning true consumes the click, so the groups expanded in onResume cannot
					// be collapsed.
					return true;
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Centring waits 1000 ms here, while select(Article) scrolls at once; when not smart,
		// every group is then expanded.
		select(issue.getCurrentArticle(), 1000);
		if (!smart) {
			for (int i = 0; i < issue.getArticleGroups().size(); i++) {
				articleList.expandGroup(i);
			}
		}
	}
	
	public void select(Article article) {
		select(article, 0);
	}

	private void select(Article article, int delay) {
		// Expanding first gives the child a flat list position for centerSelection to scroll to.
		articleList.expandGroup(article.getGroup().getIndex());
		articleListViewAdapter.setSelectedArticleId(article.getId());
		// Force redraw
        articleListViewAdapter.notifyDataSetChanged();
        centerSelection(article, delay);
	}
		
	private void centerSelection(final Article article, int delay) {
		articleList.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// Flat row position of the article as the list shows it now, so collapsed groups
				// count as their header only. An offset of half the height puts the row's top at
				// mid-list.
				articleList.smoothScrollToPositionFromTop(articleList.getFlatListPosition(ExpandableListView.getPackedPositionForChild(
						article.getGroup().getIndex(), article.getIndexInGroup())), articleList.getHeight()/2);
			}
		}, delay);
	}
}
