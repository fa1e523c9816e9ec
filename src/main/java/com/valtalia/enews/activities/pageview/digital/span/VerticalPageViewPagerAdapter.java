/*
 * Supplies the pages of one vertical span of a physical issue to a vertical pager. For each
 * position it builds a frame holding a cropped preview image, a shared dimming overlay and a
 * right-aligned web view that loads the page's html or xhtml file. Each created page is tracked as
 * a bundle in activePages until destroyItem drops it. setPrimaryItem records the current bundle
 * and then realigns every active web view: to the right edge of a spread page, following its
 * scroll, or to the centring margin of a single page. Pixel sizes come from the display size
 * scaled by the page's share of the model page. shown() and hidden() forward visibility of the
 * current page to its web view client.
 */
package com.valtalia.enews.activities.pageview.digital.span;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valtalia.enews.Util.DisplayUtil;
import com.valtalia.enews.activities.pageview.PageWebViewClient;
import com.valtalia.enews.activities.pageview.digital.PageViewActivity;
import com.valtalia.enews.activities.pageview.digital.PhysicalIssue;
import com.valtalia.enews.activities.pageview.digital.workarounds.jump.JumpPolygon;
import com.valtalia.enews.activities.pageview.digital.workarounds.widgetbox.WidgetBox;
import com.valtalia.enews.activities.pageview.digital.workarounds.widgetbox.WidgetBoxContainer;
import com.valtalia.enews.model.Page;
import com.valtalia.enews.protocol.files.FileBatchIO;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Vertical adapter to manage individual web views.
 * 
 * Each issue spread contains multiple pages, and each page may have an
 * individual spanning behaviour. Keeping track of spanning behaviour means
 * keeping track of which vertical page index (in the span) corresponds to
 * which actual page index (in the Issue). Multiple web views may be active at
 * any time; spread pages are kept aligned to the right edge of the current
 * spread while it is scrolled horizontally.
 * 
 * In addition, a preview image and a dimming overlay are shown behind the
 * web views.
 */
public class VerticalPageViewPagerAdapter extends PagerAdapter implements WidgetBoxContainer {
	
	/**
	 * Milliseconds, as passed to the view animator in translateView.
	 */
	private static final long TRANSLATION_ANIMATION_DURATION = 300;


	/**
	 * Ties the views of one pager position to two indices: verticalIndex can be rewritten by
	 * getItemPosition, while pageIndex is the page's index in the issue and is fixed at creation.
	 */
	private static class PageBundle {
		public FrameLayout layout;
		public DigitalWebView webView;
		public PageWebViewClient webViewClient;
		public int verticalIndex, pageIndex;
		
		public PageBundle(FrameLayout layout, DigitalWebView webView, PageWebViewClient webViewClient, int verticalIndex, int pageIndex) {
			this.layout = layout;
			this.webView = webView;
			this.webViewClient = webViewClient;
			this.verticalIndex = verticalIndex;
			this.pageIndex = pageIndex;
		}
	}

	/**
	 * Bundles instantiated and not yet destroyed; every alignment loop walks this list.
	 */
	private List<PageBundle> activePages = new ArrayList<PageBundle>();
	/**
	 * Bundle last passed to setPrimaryItem and null before that, so getCurrentWidgetBoxes,
	 * getCurrentJumpPolygons and isScrollLocked expect setPrimaryItem to have run first.
	 */
	private PageBundle currentPageBundle = null;
	
	/**
	 * Keyed by vertical index, not issue page index; read for the current page only.
	 */
	@SuppressLint("UseSparseArrays")
	protected Map<Integer, WidgetBox[]> pageWidgetBoxes = new HashMap<Integer, WidgetBox[]>();
	@SuppressLint("UseSparseArrays")
	protected Map<Integer, JumpPolygon[]> pageJumpPolygons = new HashMap<Integer, JumpPolygon[]>();
	
	private PhysicalIssue physicalIssue;
	private int horizontalIndex;
	private PageViewActivity parentActivity;
	private Display display;
	/**
	 * One dimming view, created by the first instantiateItem and added to that page's layout only;
	 * later pages hand the same view to their own web view clients.
	 */
	private View overlay;
	/**
	 * While false, setPrimaryItem changes the current page without notifying any web view client.
	 */
	private boolean shown;
	private ImageView previewImage;

	
	public VerticalPageViewPagerAdapter(PhysicalIssue physicalIssue, int horizontalIndex, PageViewActivity parentActivity) {
		this.physicalIssue = physicalIssue;
		this.horizontalIndex = horizontalIndex;
		this.parentActivity = parentActivity;
		// Fetched once; every pixel size below is measured against this display.
		this.display = parentActivity.getWindowManager().getDefaultDisplay();
	}
	
	
	/**
	 * Changes the horizontal position of the span this adapter belongs to.
	 * 
	 * @param horizontalIndex
	 *            The horizontal position of the spread.
	 */
	public void setHorizontalIndex(int horizontalIndex) { this.horizontalIndex = horizontalIndex; }

	/**
	 * Finds the page that was displayed in a given vertical page index (position in the vertical span).
	 * 
	 * @param verticalIndex
	 *            The index of page in the vertical span.
	 * @return The corresponding page, or null if nothing found.
	 */
	private PageBundle getPageBundle(int verticalIndex) {
		// Linear scan matching verticalIndex, which getItemPosition may have updated since
		// creation.
		for (PageBundle pageBundle : activePages) {
			if (pageBundle.verticalIndex == verticalIndex) {
				return pageBundle;
			}
		}
		return null;
	}

	
	/**
	 * Pauses all web views.
	 */
	protected void pauseCurrentWebViews() {
		for (PageBundle pageBundle : activePages) {
			pageBundle.webView.onPause();
		}
	}

	
	/**
	 * Resumes all web views.
	 */
	protected void resumeCurrentWebViews() {
		for (PageBundle pageBundle : activePages) {
			pageBundle.webView.onResume();
		}
	}

	
	/**
	 * Tears down all the web views.
	 * 
	 * @param container
	 *            Container that the views are in.
	 */
	protected void destroyCurrentWebViews(ViewGroup container) {
		for (PageBundle pageBundle : activePages) {
			container.removeView(pageBundle.layout);
			pageBundle.webView.destroy();
		}
		// Cleared after the loop, since removing inside the for-each would throw
		// ConcurrentModificationException.
		activePages.clear();
	}

	/**
	 * Instantiates a web view for the page at the given position.
	 * 
	 * @param container
	 *            Container that the views are in.
	 * @param verticalIndex
	 *            Index of the page in the vertical span.
	 * @return The view that was created.
	 */
	@SuppressWarnings("deprecation")
	@Override
	@SuppressLint({ "AddJavascriptInterface", "SetJavaScriptEnabled" })
	public Object instantiateItem(ViewGroup container, int verticalIndex) {
		// Each position gets its own client and web view; nothing is shared between pages except
		// the overlay.
		PageWebViewClient pageWebViewClient = new PageWebViewClient(parentActivity, physicalIssue.getIssue());
		DigitalWebView pageWebView = new DigitalWebView(parentActivity);
		pageWebView.setBackgroundColor(Color.TRANSPARENT);
		pageWebView.setWebViewClient(pageWebViewClient);
		pageWebView.setWebChromeClient(parentActivity.fullscreenWebChromeClient);
		pageWebView.getSettings().setLoadWithOverviewMode(true);
		pageWebView.getSettings().setUseWideViewPort(true);
		pageWebView.getSettings().setJavaScriptEnabled(true);
		pageWebView.getSettings().setBuiltInZoomControls(true);
		pageWebView.getSettings().setDisplayZoomControls(false);
		// Page script reaches this adapter through the "app" object, bound to this vertical index.
		pageWebView.addJavascriptInterface(new WebAppInterface(this, verticalIndex, pageWebView, pageWebViewClient), "app");
		pageWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		pageWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		pageWebView.setVerticalFadingEdgeEnabled(false);
		pageWebView.setHorizontalFadingEdgeEnabled(false);
		
		/////////////////////////////////////////////////////////////////////////////////////
		// the layout holds a preview image behind the web view
		FrameLayout layout = new FrameLayout(parentActivity);

		ImageView previewImage = new ImageView(parentActivity);
		// The page is found by span coordinates, and its issue index picks the thumbnail file.
		Page page = physicalIssue.getPhysicalPage(horizontalIndex, verticalIndex);
		String thumbnailImageFileName = physicalIssue.getIssue().getThumbnailFiles().get(page.getIndex());
		Bitmap originalBitmap = BitmapFactory.decodeFile(Uri.parse("file://" + physicalIssue.getIssue().getFile(thumbnailImageFileName).getPath()).getPath());
		PageBundle pageBundle = new PageBundle(layout, pageWebView, pageWebViewClient, verticalIndex, page.getIndex());
		// Registered before any alignment runs, so the loops in setPrimaryItem and the spread
		// listener include it.
		activePages.add(pageBundle);

		// crop the preview image to the proportions of the area the page web view occupies
		int width = getVisiblePageWidthInActualPixels(pageBundle);
		int height = getVisiblePageHeightInActualPixels(pageBundle);

		double webViewAspectRatio = (double) width / (double) height;
		double bitmapAspectRatio = (double) originalBitmap.getWidth() / (double) originalBitmap.getHeight();
		// all cropping keeps the top-left corner
		if (bitmapAspectRatio < webViewAspectRatio) {
			// A bitmap narrower than the view area keeps its width and loses height; e.g. a
			// 400x800 bitmap (0.5) for a 1080x1920 area (0.5625) becomes 400x711.
			originalBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), (int) ((double)originalBitmap.getWidth() / webViewAspectRatio));
		} else if (bitmapAspectRatio > webViewAspectRatio && bitmapAspectRatio > 2){
			// Wider bitmaps are cut only above an aspect of 2; e.g. 1200x500 (2.4) for a 0.5625
			// area becomes 281x500, while 600x800 (0.75) stays whole.
			originalBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, (int) ((double)originalBitmap.getHeight() * webViewAspectRatio), originalBitmap.getHeight());
		}
		previewImage.setImageBitmap(originalBitmap);
		previewImage.invalidate();
		previewImage.requestLayout();
		layout.addView(previewImage);

		// Only the first instantiated page creates the overlay and holds it in its layout.
		if(overlay == null){
			overlay = new View(parentActivity);
			overlay.setBackgroundColor(Color.BLACK); // dim background a little bit
			overlay.setAlpha(0.5f); // transparency
			layout.addView(overlay);
			overlay.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT ));
		}

		// Every client gets the same overlay but its own preview image.
		pageWebViewClient.setOverlay(overlay);
		pageWebViewClient.setPreview(previewImage);

		// web view
		pageWebView.setVisibility(View.INVISIBLE);
		layout.addView(pageWebView);
		
		// The web view takes the visible page size and is pinned to the right, so translations and
		// scrolls below measure from the right edge.
		FrameLayout.LayoutParams layoutParameters = new FrameLayout.LayoutParams(
				getVisiblePageWidthInActualPixels(pageBundle),
				getVisiblePageHeightInActualPixels(pageBundle));
		layoutParameters.gravity = Gravity.RIGHT;
		pageWebView.setLayoutParams(layoutParameters);

		// The preview matches the visible page unless the design width is smaller; e.g. visible
		// 1080x1500 with design width 768 gives ratio 0.711 and a 768x1066 preview.
		int previewWidth = getVisiblePageWidthInActualPixels(pageBundle);
		int previewHeight = getVisiblePageHeightInActualPixels(pageBundle);
		double pageWidthRatio = physicalIssue.getIssue().getDesignWidth() / (double) previewWidth;
		if(pageWidthRatio < 1){
			previewWidth = physicalIssue.getIssue().getDesignWidth();
			previewHeight = (int) (previewHeight * pageWidthRatio);
		}
		FrameLayout.LayoutParams previewParams = new FrameLayout.LayoutParams(previewWidth, previewHeight);
		previewParams.gravity = Gravity.CENTER;
		previewImage.setLayoutParams(previewParams);

		//////////////////////////////////////////////////////////////////////////////////////
		
		if (isSpread(pageBundle)) {
			// Spread pages get a listener that keeps the other pages aligned while they scroll;
			// single pages are shifted left by half the spare screen width.
			ensureSpreadKeptInPlace(pageBundle);
		} else {
			placePageInCenter(pageBundle);
		}
		
		loadPage(pageBundle);
		// bringToFront below reorders only within the overlay's own parent, the layout of the page
		// that created it.
		container.addView(layout);
		//ensures overlay is at the very front
		overlay.bringToFront();
		// The bundle is the pager's key object; isViewFromObject matches it to its layout.
		return pageBundle;
	}

	
	@Override
	public void destroyItem(ViewGroup container, @SuppressWarnings("unused") int verticalIndex, Object object) {
		PageBundle pageBundle = (PageBundle) object;
		container.removeView(pageBundle.layout);
		pageBundle.webView.destroy();
		activePages.remove(pageBundle);
	}
	
	/**
	 * Looks up where this page now sits in the span; -1 becomes POSITION_NONE so the pager
	 * destroys it, otherwise the new position is stored, e.g. a page moved from 2 to 1 gets
	 * verticalIndex 1 and returns 1.
	 */
	@Override
	public int getItemPosition(Object object) {
		PageBundle pageBundle = (PageBundle) object;
		int itemPosition = physicalIssue.getIndexInPhysicalSpan(horizontalIndex, pageBundle.pageIndex);
		if (itemPosition == -1) {
			itemPosition = POSITION_NONE;
		} else if (pageBundle.verticalIndex == POSITION_NONE) {
			itemPosition = POSITION_UNCHANGED;
		} else {
			pageBundle.verticalIndex = itemPosition;
		}
		return itemPosition;
	}
	

	@Override
	public boolean isViewFromObject(View view, Object object) {
		PageBundle pageBundle = (PageBundle) object;
		return view == pageBundle.layout;
	}

	
	@Override
	public int getCount() {
		// Height of the span at this adapter's horizontal index, so setHorizontalIndex changes the
		// count.
		return physicalIssue.getPhysicalSpanHeight(horizontalIndex);
	}

	
	@Override
	public void setPrimaryItem(ViewGroup container, int verticalIndex, Object object) {
		super.setPrimaryItem(container, verticalIndex, object);
		
		PageBundle pageBundle = (PageBundle) object;
		
		// The pager calls this repeatedly for the same item; work happens only when the primary
		// bundle changes.
		if (pageBundle != currentPageBundle) {
			if (shown) {
				if (currentPageBundle != null) {
					setPageAsHidden(currentPageBundle);
				}
				setPageAsShown(pageBundle);
			}
			
			currentPageBundle = pageBundle;
			
			if (isSpread(pageBundle)) {
				// Align all pages to the current spread's right edge.
				for (PageBundle activePageBundle : activePages) {
					// All pages follow the new spread's present scroll offset.
					movePageToMatchCurrentSpreadPageRightEdge(activePageBundle, pageBundle.webView.getScrollX());
				}
			} else {
				// Center all pages wrt current page.
				for (PageBundle activePageBundle : activePages) {
					// Each page takes the current page's centring margin, animated only for the
					// current page; spreads among them also jump to their right edge.
					movePageToMatchCurrentPageMargin(activePageBundle);
					
					if (isSpread(activePageBundle)) {
						scrollPageToRightEdge(activePageBundle);
					}
				}
			}
		}
	}


	public void reloadPage(int verticalIndex) {
		PageBundle pageBundle = getPageBundle(verticalIndex);
		// No-op when no active bundle sits at that index.
		if (pageBundle != null) {
			loadPage(pageBundle);
		}
	}
	
	
	@SuppressLint("SetJavaScriptEnabled")
	private void loadPage(PageBundle pageBundle) {
		pageBundle.webView.setBackgroundColor(Color.TRANSPARENT);

		// The page is resolved through the bundle's current verticalIndex, not its stored
		// pageIndex.
		Page page = getPageFromIssue(pageBundle);
		String fileName = null;

		// A file name is chosen only when the issue has resources for the page; otherwise the web
		// view is left as it is and only a log line records it.
		if(physicalIssue.getIssue().hasResourcesForPage(page)) {
			fileName = physicalIssue.getIssue().getPortraitPageFiles().get(page.getIndex());
		}

         if (fileName != null) {
             if (fileName.endsWith(".xhtml") || fileName.endsWith(".html")) {
                 File file = physicalIssue.getIssue().getFile(fileName);
                 String fileUrl = "file://" + file.getPath();
                 Log.i(this.getClass().getName(), "Now Loading '" + fileUrl + "'");

                 // Contents are loaded as data with the file URL as base, so relative links and
                 // resources still resolve against the file's folder.
                 final String pageContents = getScaledPageContents(pageBundle, file);

                 if(fileName.endsWith(".xhtml")) {
                     pageBundle.webView.loadDataWithBaseURL(fileUrl, pageContents, "application/xhtml+xml", "UTF-8", null);
                 }else if(fileName.endsWith(".html")){
                     pageBundle.webView.loadDataWithBaseURL(fileUrl, pageContents, "text/html", "UTF-8", null);
                 }

             } else {
                 // Any extension other than .xhtml or .html throws instead of loading.
                 throw new RuntimeException("Page was not a supported type. (Must be xhtml or html)");
             }
         } else {
             Log.i(this.getClass().getName(), "Page not ready yet");
         }
     }

	
	private void ensureSpreadKeptInPlace(final PageBundle pageBundle) {
		// Only spread pages install this listener.
		pageBundle.webView.setListener(new DigitalWebView.Listener() {
			@Override
			public void pageScrolled(int currentHorizontalScrollOrigin,
					@SuppressWarnings("unused") int currentVerticalScrollOrigin, 
					int oldHorizontalScrollOrigin,
					@SuppressWarnings("unused") int oldVerticalScrollOrigin) {
				// Only the current spread drives realignment, and only on horizontal movement.
				if (pageBundle == currentPageBundle
						&& currentHorizontalScrollOrigin != oldHorizontalScrollOrigin) {
					for (PageBundle activePageBundle : activePages) {
						movePageToMatchCurrentSpreadPageRightEdge(activePageBundle, currentHorizontalScrollOrigin);
					}
				}
			}

			@Override
			public void pageRefreshed() {
				// A refreshed spread that is not current aligns to the current spread's scroll, or
				// shows its own right edge when the current page is single.
				if (pageBundle != currentPageBundle) {
					if (isSpread(currentPageBundle)) {
						movePageToMatchCurrentSpreadPageRightEdge(pageBundle, currentPageBundle.webView.getScrollX()); 
					} else {
						scrollPageToRightEdge(pageBundle);
					}
				}
			}
		});
	}

	
	@Override
	public WidgetBox[] getCurrentWidgetBoxes() {
		// Null when nothing is stored for the current vertical index.
		return pageWidgetBoxes.get(currentPageBundle.verticalIndex);
	}
	
	
	@Override
	public JumpPolygon[] getCurrentJumpPolygons() {
		return pageJumpPolygons.get(currentPageBundle.verticalIndex);
	}


	public void hidden() {
		shown = false;
		if (currentPageBundle != null) {
			setPageAsHidden(currentPageBundle);
		}
	}

	
	public void shown() {
		shown = true;
		if (currentPageBundle != null) {
			setPageAsShown(currentPageBundle);
		}
	}

	
	public boolean isScrollLocked() {
		// Locked when the current page is a spread scrolled fully to its left edge.
		return isSpread(currentPageBundle) && currentPageBundle.webView.getScrollX() == 0;
	}
	
	
	@SuppressLint("NewApi")
	public void goToPage(String targetId) {
		parentActivity.goToPage(targetId);
	}

	
	private void setPageAsHidden(PageBundle pageBundle) {
		Log.d(this.getClass().getName(),
				"Hiding web view in horizonal spanIndex " + horizontalIndex + ", vertical spanIndex " + pageBundle.verticalIndex);
		pageBundle.webViewClient.hidden();
	}

	
	private void setPageAsShown(PageBundle pageBundle) {
		Log.d(this.getClass().getName(), "Showing web view in horizonal spanIndex " + horizontalIndex + ", vertical spanIndex " + pageBundle.verticalIndex);
		pageBundle.webViewClient.shown();
	}

	
	private String getScaledPageContents(PageBundle pageBundle, File file) {
		// Below KitKat a non-spread page gets its web view initial scale as a percentage (scale
		// 0.75 gives 75) and the text is unchanged; otherwise, only pages with one of the two
		// "portrait scaled" html tags have the exact strings "initial-scale=1.0" and
		// "minimum-scale=0.3" replaced, and all other text is returned unchanged.
		final String pageContents = FileBatchIO.readText(file);

		final double scale = calculateScale();

		// Below API 19 (for non-spread pages) the web view's initial scale is set;
		// otherwise the initial and minimum scale values in the page are replaced
		// with the calculated one so the page fits the screen.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && !isSpread(pageBundle)){
			pageBundle.webView.setInitialScale((int)(scale*100));
		} else if (pageContents.contains("<html xmlns=\"http://www.w3.org/1999/xhtml\" class=\"portrait scaled\">")){
			return pageContents
					.replace("initial-scale=1.0", "initial-scale=" + scale)
					.replace("minimum-scale=0.3", "minimum-scale=" + scale);
		} else if (pageContents.contains("<html class=\"portrait scaled\">")){

			return pageContents
					.replace("initial-scale=1.0", "initial-scale=" + scale)
					.replace("minimum-scale=0.3", "minimum-scale=" + scale);
		}
		return pageContents;
	}

	
	/**
	 * Fits the design width into the window in dp, capped at 1; e.g. a 360x640 dp window (0.5625)
	 * with designed aspect 0.75 and design width 768 gives 360/768 = 0.469, while aspect 0.5 gives
	 * 640*0.5/768 = 0.417.
	 */
	protected double calculateScale() {
		final double designedAspect = physicalIssue.getIssue().getModelPageAspectRatio();
		final double windowWidth = getWindowWidthInDensityIndependentPixels();
		final double windowHeight = getWindowHeightInDensityIndependentPixels();
		final double displayAspect = windowWidth / windowHeight;
		double scale;
		if (designedAspect >= displayAspect) {
			scale = windowWidth / physicalIssue.getIssue().getDesignWidth();
			if (scale > 1.0)
				scale = 1.0;
		} else {
			scale = (windowHeight * designedAspect) / physicalIssue.getIssue().getDesignWidth();
			if (scale > 1.0)
				scale = 1.0;
		}
		return scale;
	}
	
	
	private Page getPageFromIssue(PageBundle pageBundle) {
		return physicalIssue.getPhysicalPage(horizontalIndex, pageBundle.verticalIndex);
	}
	
	
	private boolean isSpread(PageBundle pageBundle) {
		return getPageFromIssue(pageBundle).isSpread();
	}
	

	private void movePageToMatchOtherPageMargin(PageBundle pageBundle, PageBundle otherPageBundle, boolean animated) {
		// Integer division happens before the float conversion; with a 1080 display and a 900
		// visible page the margin is 90, and moving the right-pinned view left by it centres the
		// page.
		float currentMargin = (DisplayUtil.getWidth(display) - getVisiblePageWidthInActualPixels(otherPageBundle)) / 2;
		translateView(pageBundle, -currentMargin, animated);
	}
	

	private void placePageInCenter(PageBundle pageBundle) {
		movePageToMatchOtherPageMargin(pageBundle, pageBundle, false);
	}

	
	private void movePageToMatchCurrentPageMargin(PageBundle pageBundle) {
		// Only the current page animates; others jump at once.
		movePageToMatchOtherPageMargin(pageBundle, currentPageBundle, pageBundle == currentPageBundle);
	}
	

	private void movePageToMatchCurrentSpreadPageRightEdge(PageBundle pageBundle, int spreadHorizontalOffset) {
		// Spread at 2160 px scrolled 500 on a 1080 display: a 900 px page gets 2160-500-1080 = 580
		// and moves right so its edge meets the spread's, while the spread itself gets -500,
		// scrolls to 500 and keeps translation 0.
		int translationOffset = getPageWidthInActualPixels(currentPageBundle) - spreadHorizontalOffset
				- Math.max(getPageWidthInActualPixels(pageBundle), DisplayUtil.getWidth(display));
		
		if (translationOffset <= 0) {
			pageBundle.webView.scrollTo(translationOffset * -1, 0);
			translationOffset = 0;
		}
		
		translateView(pageBundle, translationOffset, pageBundle == currentPageBundle);
	}

	
	private void scrollPageToRightEdge(PageBundle pageBundle) {
		// A 2160 px spread on a 1080 display scrolls to 1080, showing its right half.
		int scrollOffset = getPageWidthInActualPixels(pageBundle) - DisplayUtil.getWidth(display);
		pageBundle.webView.scrollTo(scrollOffset, 0);
	}
	
	
	private void translateView(PageBundle pageBundle, float translationX, boolean animated) {
		// Compared with the view's present translation, which may be mid-animation.
		if (pageBundle.webView.getTranslationX() != translationX) {
			if (animated) {
				pageBundle.webView.animate().translationX(translationX).setDuration(TRANSLATION_ANIMATION_DURATION);
			} else {
				pageBundle.webView.setTranslationX(translationX);
			}
		}
	}

	
	private int getVisiblePageWidthInActualPixels(PageBundle pageBundle) {
		// Capped at the display size, so a spread never lays out wider than the screen.
		return Math.min(getPageWidthInActualPixels(pageBundle), DisplayUtil.getWidth(display));
	}
	
	
	private int getVisiblePageHeightInActualPixels(PageBundle pageBundle) {
		return Math.min(getPageHeightInActualPixels(pageBundle), DisplayUtil.getHeight(display));
	}

	
	/**
	 * When the model page is at least as wide-proportioned as the display, width scales with
	 * display width by the page's share of the model width, e.g. a page twice the model width on
	 * 1080 px gives 2160; otherwise height scales and width follows from the page's aspect ratio.
	 */
	private int getPageWidthInActualPixels(PageBundle pageBundle) {
		Page page = getPageFromIssue(pageBundle);
		double designedAspect = physicalIssue.getIssue().getModelPageAspectRatio();
		double displayAspect = (double) DisplayUtil.getWidth(display) / (double) DisplayUtil.getHeight(display);
		if (designedAspect >= displayAspect) {
			return (int) (DisplayUtil.getWidth(display) * ((double) page.getWidth() / (double) physicalIssue.getIssue().getModelPageWidth()));
		} else {
			return (int) (DisplayUtil.getHeight(display) * ((double) page.getHeight() / (double) physicalIssue.getIssue().getModelPageHeight()) * page.getAspectRatio());
		}
	}
	
	
	private int getPageHeightInActualPixels(PageBundle pageBundle) {
		Page page = getPageFromIssue(pageBundle);
		double designedAspect = physicalIssue.getIssue().getModelPageAspectRatio();
		final double displayAspect = (double)DisplayUtil.getWidth(display) / (double)DisplayUtil.getHeight(display);

		if (designedAspect >= displayAspect) {
			// Same branches as the width, here dividing by the page's aspect ratio; e.g. width
			// 1080 with aspect 0.75 gives height 1440.
			return (int) ((DisplayUtil.getWidth(display) * ((double) page.getWidth() / (double) physicalIssue.getIssue().getModelPageWidth())) / page.getAspectRatio());
		} else {
			return (int) (DisplayUtil.getHeight(display) * ((double) page.getHeight() / (double) physicalIssue.getIssue().getModelPageHeight()));
		}
	}
	
	
	private int getWindowWidthInDensityIndependentPixels() {
		// Pixels divided by density and truncated, e.g. 1080 at density 3 gives 360.
		float density = this.parentActivity.getResources().getDisplayMetrics().density;
		return (int) (DisplayUtil.getWidth(display) / density);
	}
	
	
	private int getWindowHeightInDensityIndependentPixels() {
		float density = this.parentActivity.getResources().getDisplayMetrics().density;
		return(int) (DisplayUtil.getHeight(display) / density);
	}

}
