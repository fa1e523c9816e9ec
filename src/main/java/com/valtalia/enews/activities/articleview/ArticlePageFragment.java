/*
 * Pages through an issue's articles with one WebView per page in a ViewPager, while a separate
 * WebView shows the current article's header. Swiping reports the new article to the host, which
 * stores it as the issue's current article, and the header is then rebuilt from that current
 * article. The fragment listens for download notifications between onActivityCreated and
 * onDestroyView, so pages and headers fill in once their files arrive. init must run before
 * onActivityCreated, since the adapter and the header read the issue.
 */
package com.valtalia.enews.activities.articleview;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import com.valtalia.enews.R;
import com.valtalia.enews.model.Article;
import com.valtalia.enews.model.Issue;
import com.valtalia.enews.protocol.files.FileBatchIO;
import com.valtalia.enews.protocol.internal.IssueManager;
import com.valtalia.enews.protocol.notification.ArticleDownloadedListener;
import com.valtalia.enews.protocol.notification.Notifier;

import java.io.File;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.articlepage)
public class ArticlePageFragment extends Fragment implements ArticleDownloadedListener {

	public interface Events {
		public void onArticleSelected(Article article);
    }

	// Hooks to GUI
    @ViewById protected WebView articleHeader;
    @ViewById protected ViewPager pager;

    private ArticleViewPagerAdapter articleViewPagerAdapter;
    private Issue issue;
	/**
	 * Index of the article whose header is shown; -1 means none yet, so the first loadHeader
	 * always renders.
	 */
	private int lastLoadedHeader = -1;
	private Events events;

	public void init(String issueId) {
		issue = IssueManager.get(issueId);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		events = (Events) getActivity();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // Paired with the removal in onDestroyView, so notifications stop once the views are gone.
        Notifier.addArticleDownloadedListener(this);

        articleHeader.getSettings().setJavaScriptEnabled(true);
        // The client catches font size links in the header and reloads the pages.
        articleHeader.setWebViewClient(new ArticleViewHeaderWebClient(this));

        articleViewPagerAdapter = new ArticleViewPagerAdapter(issue, getActivity());

        pager.setAdapter(articleViewPagerAdapter);
        // The pager keeps no saved position of its own; onResume sets it from the issue's current
        // article.
        pager.setSaveEnabled(false);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
				// Do nothing
			}

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Do nothing
            }

			@Override
			public void onPageSelected(int articleIndex) {
				// The host must store this article as current before loadHeader runs, because
				// loadHeader reads the issue rather than articleIndex.
				events.onArticleSelected(issue.getArticles().get(articleIndex));
				
				// Don't update header if we already have it
				loadHeader();
			}
		});

        loadHeader();
	}
	
	@Override
	public void onResume() {
		super.onResume();

        pager.setCurrentItem(issue.getCurrentArticle().getIndex());
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
        Notifier.removeArticleDownloadedListener(this);
	}
	
	public void select(Article article) {
		pager.setCurrentItem(article.getIndex());
	}

    @Click(R.id.buttonPreviousPage)
    public void goToPreviousArticle() {
        int currentArticle = issue.getCurrentArticle().getIndex();
        // At the first article the index stays 0, so the pager is asked for the page it already
        // shows.
        if (currentArticle > 0) {
            currentArticle--;
        }
        pager.setCurrentItem(currentArticle);
    }

    @Click(R.id.buttonNextPage)
    public void goToNextArticle() {
        int currentArticle = issue.getCurrentArticle().getIndex();
        // Mirrors the previous button: at the last article, such as index 9 of 10, the index is
        // not advanced.
        if (currentArticle < (issue.getArticles().size() - 1)) {
            currentArticle++;
        }
        pager.setCurrentItem(currentArticle);
    }

    @Override
    public void articleDownloaded(final String issueId, final int articleIndex) {
        if (issueId.equals(issue.getId())) {
            // Download notifications may arrive off the UI thread, and WebView calls must run on
            // it. By then the fragment may have left its activity.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isAdded() && !getActivity().isFinishing()) {
                        loadHeader();
                        articleViewPagerAdapter.reloadPage(articleIndex);
                    }
                }
            });
        }
    }

	private void loadHeader() {
		Article article = issue.getCurrentArticle();
			// Only update if the header has changed
			if (article.getIndex() != lastLoadedHeader && issue.hasResourcesForArticle(article)) {
			lastLoadedHeader = article.getIndex();

			File headerHtmlFile = issue.getFile(article.getHeaderHtmlFile());
			// Fills the placeholders in the header template; the page number is shown one-based,
			// so page index 0 appears as 1.
			String header = FileBatchIO.readText(headerHtmlFile)
					.replace("{{page}}", "" + (article.getPage().getIndex() + 1))
					.replace("{{group}}", article.getGroup().getName())
					.replace("{{groupcolor}}", article.getGroup().getColor())
					.replace("{{date}}", issue.getUniformDate());
	
			// Using the header file's own path as the base URL lets relative links in the HTML
			// resolve against the issue's files.
			articleHeader.loadDataWithBaseURL("file://" + headerHtmlFile.getPath(), header, "text/html", "UTF-8", null);
		}
	}

	protected void reloadActiveArticles() {
		// Called after the header changes the font size, so live pages pick up the new text zoom.
		articleViewPagerAdapter.reloadActivePages();
	}
	
}
