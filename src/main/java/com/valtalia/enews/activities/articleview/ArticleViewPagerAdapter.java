/*
 * Supplies one WebView per article to the ViewPager and loads the article's local HTML page when
 * the issue has its resources. Live views are kept in activeWebViews from instantiateItem until
 * destroyItem. As a result, reloadPage and reloadActivePages reach only the pages the pager
 * currently holds, for example after a download or a font size change.
 */
package com.valtalia.enews.activities.articleview;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.valtalia.enews.model.Issue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ArticleViewPagerAdapter extends PagerAdapter {

    private Issue issue;

    // Web views currently instantiated, keyed by article index
    private Map<Integer, WebView> activeWebViews = new HashMap<Integer, WebView>();

    private Activity parentActivity;

    public ArticleViewPagerAdapter(Issue issue, Activity parentActivity) {
        this.issue = issue;
        this.parentActivity = parentActivity;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int pageIndex) {
        WebView webView = new WebView(parentActivity);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Registered before loadPage, which looks the view up in this map.
        activeWebViews.put(pageIndex, webView);

        loadPage(pageIndex);

        collection.addView(webView);

        return webView;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        WebView webView = (WebView)view;
        collection.removeView(webView);
        webView.destroy();
        // position matches the key used in instantiateItem, so the entry for this page is removed.
        activeWebViews.remove(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key object is its WebView itself.
        return view == object;
    }

    @Override
    public int getCount() {
        return issue.getArticles().size();
    }
    
    /**
     * Pages that are not currently instantiated are skipped; they load fresh when the pager
     * creates them.
     */
    public void reloadPage(int articleIndex) {
        if (activeWebViews.containsKey(articleIndex)) {
            loadPage(articleIndex);
        }
    }

    private void loadPage(int articleIndex) {
        WebView webView = activeWebViews.get(articleIndex);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // Applied on every load, so a font change takes effect on reload.
        webView.getSettings().setTextZoom(FontSizeHandler.currentFontSize());
        
        final String file;
        if (issue.hasResourcesForArticle(articleIndex)) {
            file = issue.getArticlePageFiles().get(articleIndex);
        }
        else {
            file = null;
        }

        if (file != null) {

            File htmlFile = issue.getFile(file);
            String url = "file://" + htmlFile.getPath();
            Log.i(getClass().getName(), "Now Loading '" + url + "'");
            webView.loadUrl(url);
        } else {
            // The view stays blank until a download notification calls reloadPage.
            Log.i(getClass().getName(), "Page not ready yet");
        }
    }
    
    public void reloadActivePages() {
        for (int articleIndex : activeWebViews.keySet()) {
            loadPage(articleIndex);
        }
    }

}
