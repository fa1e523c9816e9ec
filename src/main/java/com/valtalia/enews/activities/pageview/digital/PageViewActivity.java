/*
 * Shows an issue's digital page view. It builds a PhysicalIssue from the issue, sets a
 * HorizontalPageViewPagerAdapter on the pager, and maps between physical pager positions and
 * logical page indexes, both when the user swipes and when the base activity asks to show or
 * reload a page. skipOnPageSelected is raised around pager changes made in code so that they are
 * not handled as swipes. It also hides the action bar behind a touch area and shows web content
 * fullscreen in place of the pager. A row of coloured bars marks the read, current and remaining
 * spans.
 */
package com.valtalia.enews.activities.pageview.digital;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.RelativeLayout;

import com.valtalia.enews.R;
import com.valtalia.enews.activities.pageview.thumbnail.thumbnailnavigationbar.digital.DigitalThumbnailNavigationBarView;
import com.valtalia.enews.model.Issue;
import com.valtalia.enews.model.IssueOrientation;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity()
public abstract class PageViewActivity extends com.valtalia.enews.activities.pageview.PageViewActivity {

    @ViewById
    protected ViewGroup digitalLocationIndicator;

    private PhysicalIssue physicalIssue;

    private HorizontalPageViewPagerAdapter pagerAdapter;

    private boolean skipOnPageSelected = false;

    private boolean fullscreenMode = false;

    public static void start(Issue issue, Activity fromActivity, String parentActivity) {
    	PageViewActivity.start(issue, 0, fromActivity, parentActivity);
    }
    
    /**
     * Picks the landscape or portrait subclass from the issue's orientation; the shorter overload
     * passes 0 as flags.
     */
    public static void start(Issue issue, int flags, Activity fromActivity, String parentActivity) {
        if (issue.getOrientation() == IssueOrientation.LANDSCAPE) {
            LandscapePageViewActivity_.intent(fromActivity).flags(flags).issueId(issue.getId())
                    .parentActivity(parentActivity).start();
        } else {
            PortraitPageViewActivity_.intent(fromActivity).flags(flags).issueId(issue.getId())
                    .parentActivity(parentActivity).start();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
    	// Hides the article-view item when the issue has no article index; returning true keeps
    	// the menu displayed.
    	if (!issue.enabledArticleIndex()) {
    		menu.findItem(R.id.showArticleView).setVisible(false);
    	}
    	return true;
    }
    
    @Override
    public void onPause() {
        // Leaves fullscreen before pausing; onHideCustomView does nothing when no custom view is
        // showing.
        fullscreenWebChromeClient.onHideCustomView();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // While web content is fullscreen, Back closes it instead of leaving the activity.
        if (fullscreenMode) {
            fullscreenWebChromeClient.onHideCustomView();
        } else {
            super.onBackPressed();
        }
    }

    @ViewById(R.id.actionbar_gesture_detector) protected View actionBarGestureView;

    @AfterViews
    public void hideActionBar() {
        getActionBar().hide();
    }

    @AfterViews
    public void enableActionBarGestures() {
        // Any touch on the gesture area reveals the action bar and consumes the event.
        actionBarGestureView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showActionBar();
                return true;
            }
        });
    }

    /**
     * Swaps in a listener that consumes nothing, so touches pass through while the bar is showing.
     */
    private void disableActionBarGestures() {
        actionBarGestureView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
    }

    /**
     * Shows the bar for 6000 ms, then hides it and re-arms the gesture listener. Each call posts
     * its own delayed Runnable, and none is removed, so every earlier timer still runs.
     */
    public void showActionBar() {
        disableActionBarGestures();
        getActionBar().show();
        actionBarGestureView.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideActionBar();
                enableActionBarGestures();
            }
        }, 6000);
    }

    @Override
    public void toggleActionBar() {
        // Hiding the bar by hand re-arms the gesture listener at once instead of waiting for the
        // delayed Runnable.
        if (getActionBar().isShowing()) {
            getActionBar().hide();
            enableActionBarGestures();
        } else {
            showActionBar();
        }
    }

    /**
     * Both callbacks keep fullscreenMode, the pager, the gesture area and the wrapper's extra
     * child in step; onBackPressed also reads fullscreenMode.
     */
    public final WebChromeClient fullscreenWebChromeClient = new WebChromeClient() {
        private CustomViewCallback fullscreenCallback;
        private View fullscreen = null;

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            if (fullscreenMode) {
                // Already showing a custom view; reject the new one
                callback.onCustomViewHidden();
            } else {
                // Keeps the callback and the view so that onHideCustomView can remove the view and
                // report it hidden; the gesture area is hidden so that it cannot catch touches
                // meant for the fullscreen view.
                fullscreenCallback = callback;
                fullscreen = view;
                fullscreenMode = true;
                pager.setVisibility(View.GONE);
                actionBarGestureView.setVisibility(View.GONE);
                pageViewWrapper.addView(fullscreen);
            }
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            // The guard makes calls from onPause or onBackPressed harmless when no custom view is
            // showing.
            if (fullscreenMode) {
                pageViewWrapper.removeView(fullscreen);
                pager.setVisibility(View.VISIBLE);
                actionBarGestureView.setVisibility(View.VISIBLE);
                fullscreenCallback.onCustomViewHidden();
                fullscreen = null;
                fullscreenMode = false;
            }
        }
    };

    @Override
    protected void furtherSetup() {
        // The indicator stays invisible until setUpLocationIndicator decides whether to show it.
        physicalIssue = new PhysicalIssue(issue);
        digitalLocationIndicator.setVisibility(View.INVISIBLE);
        pagerAdapter = new HorizontalPageViewPagerAdapter(getFragmentManager(), physicalIssue);
        pager.setAdapter(pagerAdapter);
        // Keeps one span alive on each side of the current one; only those positions have
        // fragments for the adapter to find.
        pager.setOffscreenPageLimit(1);
        // Turn off state saving on the pager view
        pager.setSaveEnabled(false);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Runs on every scroll frame; updateLocationIndicator does nothing unless the
                // logical location changed.
                updateLocationIndicator(position);
            }

            @Override
            public void onPageSelected(int physicalHorizontal) {
                // Only swipes reach this point with the flag clear. The swipe is reported to
                // PhysicalIssue together with the fragment's current vertical index. The returned
                // Change may require the adapter to refresh its pages, a new thumbnail to be
                // selected, or both.
                if (!skipOnPageSelected) {
                    PhysicalIssue.Change issueChange =
                            physicalIssue.swipeTo(physicalHorizontal,
                                    pagerAdapter.getCurrentIndexInSpan(physicalHorizontal),
                                    PhysicalIssue.Axis.horizontal);
                    if (issueChange.physicalUpdate) {
                        notifyPagesChanged();
                    }
                    if (issueChange.logicalCoordinates != null) {
                        logicalSpanSelected(issueChange.logicalCoordinates.horizontal);
                    }
                }
            }
        });

        setUpLocationIndicator();
    }

    @Override
    protected void updatePager(int logicalIndex) {
        PhysicalIssue.Coordinates coordinates =
                physicalIssue.getPhysicalCoordinatesForPageIndex(logicalIndex);
        // While the flag is set, onPageSelected ignores this move made in code, so the thumbnail
        // is selected here directly. The adapter sets the vertical position whether or not the
        // horizontal one changed.
        if (coordinates.horizontal != pager.getCurrentItem()) {
            // avoid external recursion
            skipOnPageSelected = true;
            pager.setCurrentItem(coordinates.horizontal);
            skipOnPageSelected = false;
            logicalSpanSelected(physicalIssue.getLogicalHorizontalIndex(coordinates.horizontal));
        }
        // When the target fragment does not exist yet, the adapter keeps these coordinates until
        // it creates that position.
        pagerAdapter.updatePager(coordinates);
        updateLocationIndicator(coordinates.horizontal);
    }

    @Override
    protected void reloadPage(int logicalIndex) {
        // One logical page can appear at several physical coordinates, and the page is reloaded at
        // each of them.
        List<PhysicalIssue.Coordinates> allCoordinates =
                physicalIssue.getAllPhysicalCoordinatesForPageIndex(logicalIndex);
        for (PhysicalIssue.Coordinates coordinates : allCoordinates) {
            pagerAdapter.reloadPage(coordinates);
        }
    }

    protected DigitalThumbnailNavigationBarView getThumbnailNavigationBar() {
        return new DigitalThumbnailNavigationBarView(issue, this);
    }

    private void logicalSpanSelected(int horizontalIndex) {
        thumbnailNavigationBarView.selectThumbnail(horizontalIndex);
    }

    public void logicalPageSelected(int verticalIndex) {
        thumbnailNavigationBarView.selectSubThumbnail(verticalIndex);
    }

    /**
     * notifyDataSetChanged can move the current item and so fire onPageSelected; the flag keeps
     * that from being handled as a swipe.
     */
    public void notifyPagesChanged() {
        // avoid external recursion
        skipOnPageSelected = true;
        pagerAdapter.notifyDataSetChanged();
        skipOnPageSelected = false;
    }

    /**
     * Starts at -1 so that the first update with bars present always paints them.
     */
    private int currentLocation = -1;
    
    /**
     * Bars before the logical location get the read colour, the matching bar the current colour,
     * and later bars the remaining colour. Example: with 4 bars and location 2, bars 0 and 1 are
     * read, bar 2 is current and bar 3 is remaining. With one bar or none, nothing is painted and
     * currentLocation is left unchanged.
     */
    public void updateLocationIndicator(int directPageIndex) {
        int location = physicalIssue.getLogicalHorizontalIndex(directPageIndex);
        if ((location != currentLocation) && (digitalLocationIndicator.getChildCount() > 1)) {
            currentLocation = location;
            for (int i = 0; i < digitalLocationIndicator.getChildCount(); i++) {
                View locationIndicatorView = digitalLocationIndicator.getChildAt(i);
                // Each tag is the bar's index, set in setUpLocationIndicator.
                int locationIndicatorLocation = (Integer) locationIndicatorView.getTag();
                if (locationIndicatorLocation < location) {
                    locationIndicatorView.setBackgroundColor(readColor);
                } else if (locationIndicatorLocation == location) {
                    locationIndicatorView.setBackgroundColor(currentColor);
                } else {
                    locationIndicatorView.setBackgroundColor(remainingColor);
                }
            }
        }
    }

    final int LEFT_MARGIN = 10;
    final int SEPARATOR = 3;
    
    /**
     * Defaults that are replaced by the colour resources when the indicator is enabled.
     */
    private int readColor = Color.RED;
    private int currentColor = Color.MAGENTA;
    private int remainingColor = Color.DKGRAY;
    
    private void setUpLocationIndicator() {
        int colCount = physicalIssue.getPhysicalSpanCount();
        String digitalLocationIndicatorEnabled = getString(R.string.digital_location_indicator_enabled);
        boolean locationIndicatorEnabled = digitalLocationIndicatorEnabled.equals("true");
         
        // The indicator is built only when the string resource reads exactly "true" and there is
        // more than one span.
        if (locationIndicatorEnabled && (colCount > 1)) {
            String color = getString(R.string.location_indicator_read_color);
            if (color != null) {
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
                readColor = Color.parseColor(color);
            }
            
            color = getString(R.string.location_indicator_current_color);
            if (color != null) {
                currentColor = Color.parseColor(color);
            }

            color = getString(R.string.location_remaining_color);
            if (color != null) {
                remainingColor = Color.parseColor(color);
            }
            
            digitalLocationIndicator.removeAllViews();

            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            
            // The screen width, less a margin on each side and one separator between each pair of
            // bars, is split evenly, and integer division drops the remainder. Example: a width of
            // 1080 with 5 spans gives 1080 - 20 - 12 = 1048, so each bar is 209 px wide.
            int availableWidth = size.x - (LEFT_MARGIN * 2) - ((colCount - 1) * SEPARATOR);
            int columnWidth = availableWidth / colCount;
             
            int leftMargin = 0;
            digitalLocationIndicator.setVisibility(View.VISIBLE);
            for (int i=0 ; i<colCount ; i++) {
                View v = new View(this);
                v.setTag(i);
                // Each bar starts dark grey until a later updateLocationIndicator call paints its
                // real colour.
                v.setBackgroundColor(Color.DKGRAY);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(columnWidth, 5);
                layoutParams.leftMargin = leftMargin;
                layoutParams.topMargin = 0;
                v.setLayoutParams(layoutParams);
                digitalLocationIndicator.addView(v);
                // The next bar starts one separator's width after this one ends; every bar is 5 px
                // tall.
                leftMargin = leftMargin + SEPARATOR + columnWidth;
            }
        } else {
            digitalLocationIndicator.setVisibility(View.INVISIBLE);
        }
    }
}
