/*
 * Supplies the pager items for the replica view: each item is a frame with a thumbnail preview, an
 * optional dimming overlay and a hidden web view that loads the page's HTML file. In portrait an
 * item is a single page; in landscape it is a sheet whose preview is built from one thumbnail or
 * from two placed side by side, using the spread index to keep thumbnails aligned. activeWebViews
 * ties pager positions to their web views so loadPage, reloadPage and destroyItem can find them,
 * and the activity supplies the orientation, index conversions and resource checks.
 */
package com.valtalia.enews.activities.pageview.replica;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valtalia.enews.activities.pageview.PageWebViewClient;
import com.valtalia.enews.model.Issue;
import com.valtalia.enews.model.Page;
import com.valtalia.enews.model.PageSpan;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PageViewPagerAdapter extends PagerAdapter {
	private Issue issue;
	private PageViewActivity parentActivity;
	/**
	 * Keyed by pager position: instantiateItem adds an entry, destroyItem removes it, and
	 * reloadPage loads only positions present here.
	 */
	private Map<Integer, WebView> activeWebViews = new HashMap<Integer, WebView>();
	/**
	 * Overwritten by each instantiateItem call; each item's client receives the image made for
	 * that item before the next call replaces it.
	 */
	private ImageView previewImage;
	/**
	 * Created only once, so the view is added only to the first layout that builds it, while every
	 * later client is handed the same reference.
	 */
	private View overlay;
	private Display display;

	public PageViewPagerAdapter(Issue issue, PageViewActivity parentActivity) {
		this.issue = issue;
		this.parentActivity = parentActivity;
		this.display = parentActivity.getWindowManager().getDefaultDisplay();
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int pageIndex) {
		WebView pageWebView = new WebView(this.parentActivity);// intializes the
																// webview

		pageWebView.setBackgroundColor(Color.TRANSPARENT);

		final PageWebViewClient pageClient = new PageWebViewClient(this.parentActivity, this.issue);
		pageWebView.setWebViewClient(pageClient);
		pageWebView.setWebChromeClient(new WebChromeClient());
		pageWebView.getSettings().setJavaScriptEnabled(true);
		pageWebView.getSettings().setUseWideViewPort(true);
		pageWebView.getSettings().setBuiltInZoomControls(true);
		pageWebView.getSettings().setDisplayZoomControls(false);
		pageWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Must come before loadPage, which looks the web view up by position.
        activeWebViews.put(pageIndex, pageWebView);

		FrameLayout layout = new FrameLayout(this.parentActivity);
        if (this.parentActivity.isPortrait()) {
            previewImage = new ImageView(this.parentActivity);
            String thumbnailImageFileName = issue.getThumbnailFiles().get(pageIndex);
            Uri thumbnailImageUri = Uri.parse("file://" + issue.getFile(thumbnailImageFileName).getPath());
            Bitmap originalBitmap = BitmapFactory.decodeFile(thumbnailImageUri.getPath());
            // A width-to-height ratio above 1 means the thumbnail is wider than tall; it is
            // cropped to its left half, so 1200×800 gives 1.5 and a width of 800 × 0.75 = 600.
            double imageScale = ((double) originalBitmap.getWidth()) / originalBitmap.getHeight();
            if (imageScale > 1) {
                originalBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, (int) (originalBitmap.getHeight() * (imageScale / 2)), originalBitmap.getHeight());
            }
            previewImage.setImageBitmap(originalBitmap);
            previewImage.invalidate();
            previewImage.requestLayout();
            previewImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            layout.addView(previewImage);

            if (overlay == null) {
                overlay = new View(this.parentActivity);
                overlay.setBackgroundColor(Color.BLACK);
                overlay.setAlpha(0.5f);
                layout.addView(overlay);
                overlay.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
        } else {

            int viewCount = issue.getLandscapePageFiles().size();
            // The first and last sheets take the single-thumbnail branch below; middle sheets show
            // one or two thumbnails.
            if (pageIndex != 0 && pageIndex != viewCount - 1) {
                int spreadIndex = this.getSpreadIndex();
                // Middle sheet n normally starts at thumbnail 2n − 1; when that index is the
                // spread, the sheet shows only that one thumbnail, so a spread at 3 makes sheet 2
                // single.
                if ((pageIndex * 2 - 1) == spreadIndex) {
                    previewImage = new ImageView(this.parentActivity);
                    String thumbnailImageFileName = issue.getThumbnailFiles().get(pageIndex * 2 - 1);

                    Uri thumbnailImageUri = Uri.parse("file://" + issue.getFile(thumbnailImageFileName).getPath());

                    Bitmap originalBitmap = BitmapFactory.decodeFile(thumbnailImageUri.getPath());

                    previewImage.setImageBitmap(originalBitmap);
                    previewImage.invalidate();
                    previewImage.requestLayout();
                    previewImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                    layout.addView(previewImage);
                } else {
                    previewImage = new ImageView(this.parentActivity);
                    int itemIndex = pageIndex * 2 - 1;
                    // Indexes past the spread index move back by one. For example, with the spread
                    // at 3, sheet 3 gives 5 - 1 = 4 and pairs thumbnails 4 and 5. Without a spread
                    // (-1) nothing moves.
                    if (spreadIndex != -1 && itemIndex > spreadIndex) {
                        itemIndex -= 1;
                    }
                    String thumbnailImageFileName = issue.getThumbnailFiles().get(itemIndex);
                    Uri thumbnailImageUri = Uri.parse("file://" + issue.getFile(thumbnailImageFileName).getPath());
                    Bitmap originalBitmap = BitmapFactory.decodeFile(thumbnailImageUri.getPath());

                    // The second page of the pair is the thumbnail right after the adjusted first
                    // one.
                    String thumbnailImageFileName2 = issue.getThumbnailFiles().get(itemIndex + 1);
                    Uri thumbnailImageUri2 = Uri.parse("file://" + issue.getFile(thumbnailImageFileName2).getPath());
                    Bitmap originalBitmap2 = BitmapFactory.decodeFile(thumbnailImageUri2.getPath());
                    originalBitmap = this.combineImages(originalBitmap, originalBitmap2);
                    previewImage.setImageBitmap(originalBitmap);
                    previewImage.invalidate();
                    previewImage.requestLayout();
                    previewImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                    layout.addView(previewImage);

                    if (overlay == null) {
                        overlay = new View(this.parentActivity);
                        layout.addView(overlay);
                        overlay.setBackgroundColor(Color.BLACK);
                        overlay.setAlpha(0.5f);
                        overlay.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    }
                }
            } else {
                int thumbnailIndex = pageIndex;
                // The last sheet always shows the last thumbnail, whatever its sheet index; the
                // first sheet uses thumbnail 0.
                if (thumbnailIndex == viewCount - 1) {
                    thumbnailIndex = issue.getThumbnailFiles().size() - 1;
                }
                previewImage = new ImageView(this.parentActivity);
                String thumbnailImageFileName = issue.getThumbnailFiles().get(thumbnailIndex);
                Uri thumbnailImageUri = Uri.parse("file://" + issue.getFile(thumbnailImageFileName).getPath());

                Bitmap originalBitmap = BitmapFactory.decodeFile(thumbnailImageUri.getPath());

                previewImage.setImageBitmap(originalBitmap);
                previewImage.invalidate();
                previewImage.requestLayout();
                previewImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                layout.addView(previewImage);
            }

        }
		// The web view starts hidden, so the preview shows until the page client changes its
		// visibility.
		this.loadPage(pageIndex);
		pageWebView.setVisibility(View.INVISIBLE);
		layout.addView(pageWebView);

		pageClient.setOverlay(overlay);
		pageClient.setPreview(previewImage);
		if (overlay != null) {
			// Puts the overlay above the web view that was just added to the same frame.
			overlay.bringToFront();
		}
		container.addView(layout);

		return layout;
	}

	/**
	 * Returns the position in the span list of the first span whose first page is a spread, or -1
	 * when none is; any later spreads are not reported.
	 */
	private int getSpreadIndex() {
		int i = 0;
		for (PageSpan span : this.issue.getSpans()) {
			Page page = span.getPage(0);
			if (page.isSpread()) {
				return i;
			} else {
				++i;
			}
		}

		return -1;
	}

	/**
	 * Draws left, then right beside it after a 4-pixel gap, with the height taken from left. Two
	 * 600-pixel-wide images give 1204.
	 */
	public Bitmap combineImages(Bitmap left, Bitmap right) {
		int OFFSET = 4;

		int width = left.getWidth() + right.getWidth() + OFFSET;
		int height = left.getHeight();

		// The new bitmap starts transparent, so the 4-pixel gap stays clear, and a right image
		// taller than the left one is cut at the left image's height.
		Bitmap combined = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		Canvas comboImage = new Canvas(combined);

		comboImage.drawBitmap(left, 0f, 0f, null);
		comboImage.drawBitmap(right, left.getWidth() + OFFSET, 0f, null);

		return combined;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		WebView pageWebView = this.activeWebViews.get(position);
		container.removeView((FrameLayout)object);
		// The web view is destroyed and dropped from the map so reloadPage skips this position
		// afterwards.
		pageWebView.destroy();
		this.activeWebViews.remove(position);
	}

	@Override
	public boolean isViewFromObject(View v, Object o) {
		// instantiateItem returns the frame itself, so identity comparison is enough.
		return v == o;
	}

	@Override
	public int getCount() {
		// The count changes with orientation, so pager positions mean pages in portrait and sheets
		// in landscape.
		return this.parentActivity.isPortrait() ? issue.getPortraitPageFiles().size() : issue.getLandscapePageFiles().size();
	}

	@Override
	public void setPrimaryItem(ViewGroup container, final int pageIndex, final Object object) {
		super.setPrimaryItem(container, pageIndex, object);
		// The issue always stores a portrait page index, so a landscape sheet is converted to its
		// first page.
		int currentPageIndex = this.parentActivity.isPortrait() ? pageIndex : this.parentActivity.portraitPageIndexForLandscapePageIndex(pageIndex);
		this.issue.setCurrentPage(currentPageIndex);
	}

	public void reloadPage(int pageIndex) {
		if (this.activeWebViews.containsKey(pageIndex)) {
			this.loadPage(pageIndex);
		}
	}

	private void loadPage(int pageIndex) {
		WebView pageWebView = this.activeWebViews.get(pageIndex);
		pageWebView.setBackgroundColor(Color.TRANSPARENT);

		String fileName = null;
		// In landscape every page of the sheet must have resources, which the activity checks
		// through hasResourcesForLandscapePage.
		if (this.parentActivity.isPortrait() && issue.hasResourcesForPage(pageIndex)) {
			fileName = this.issue.getPortraitPageFiles().get(pageIndex);
		} else if (this.parentActivity.isLandscape() && this.parentActivity.hasResourcesForLandscapePage(pageIndex)) {
			fileName = this.issue.getLandscapePageFiles().get(pageIndex);
		}

		if (fileName != null) {
			File file = this.issue.getFile(fileName);
			String url = "file://" + file.getPath();
			Log.i(this.getClass().getName(), "Now Loading '" + url + "'");
			pageWebView.loadUrl(url);
		} else {
			Log.i(this.getClass().getName(), "Page not ready yet");
		}
	}
}
