/*
 * A fragment that shows one horizontal span of a PhysicalIssue as a vertical pager of pages.
 * AndroidAnnotations injects the pager and then calls setup, which builds the adapter from the
 * issue and index given to init, so init must come first. Swipes made by the user while the
 * fragment is shown go to PhysicalIssue.swipeTo. The results are passed on to PageViewActivity.
 * Position changes made in code set skipOnPageSelected so they are not treated as swipes. A jump
 * asked for before the pager exists is stored and replayed in setup.
 */
package com.valtalia.enews.activities.pageview.digital.span;

import android.app.Fragment;
import android.support.v4.view.ViewPager;

import com.valtalia.enews.R;
import com.valtalia.enews.activities.pageview.digital.PageViewActivity;
import com.valtalia.enews.activities.pageview.digital.PhysicalIssue;
import com.valtalia.enews.activities.pageview.digital.workarounds.jump.JumpPolygon;
import com.valtalia.enews.activities.pageview.digital.workarounds.widgetbox.WidgetBox;
import com.valtalia.enews.activities.pageview.digital.workarounds.widgetbox.WidgetBoxContainer;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment( R.layout.pagespan )
public class SpanFragment extends Fragment implements WidgetBoxContainer {

    @ViewById( R.id.pager )
    protected VerticalViewPagerWithWidgets pager;

    private PageViewActivity parentActivity;
    /**
     * -1 means no stored jump; any other value is a vertical index that updatePager received while
     * the pager was still null.
     */
    private int pendingUpdatePagerVerticalIndex = -1;
    /**
     * While true, onPageSelected ignores selections, so moves made in code do not feed back into
     * swipeTo.
     */
    private boolean skipOnPageSelected = false;
    private PhysicalIssue physicalIssue;
    private int horizontalIndex;
    private VerticalPageViewPagerAdapter pagerAdapter = null;

    /**
     * Selections only count while shown, and setup uses this flag to pass a shown() call that came
     * before the adapter existed on to the adapter.
     */
    private boolean shown = false;

    public void init( PhysicalIssue physicalIssue, int horizontalIndex ) {
        this.physicalIssue = physicalIssue;
        this.horizontalIndex = horizontalIndex;
    }

    public void setHorizontalIndex( int horizontalIndex ) {
        this.horizontalIndex = horizontalIndex;
        // Before setup the adapter is null, and the stored index is used when the adapter is
        // built.
        if ( pagerAdapter != null ) {
            pagerAdapter.setHorizontalIndex( horizontalIndex );
        }
    }

    public int getCurrentIndex() {
        return pager.getCurrentItem();
    }

    @AfterViews
    protected void setup() {
        parentActivity = (PageViewActivity) getActivity();
        pagerAdapter = new VerticalPageViewPagerAdapter( physicalIssue, horizontalIndex, parentActivity );
        pager.setAdapter( pagerAdapter );
        // Keeps one page on each side of the current one alive in the pager.
        pager.setOffscreenPageLimit( 1 );
        pager.setOnPageChangeListener( new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels ) {

            }

            @Override
            public void onPageSelected( final int verticalIndex ) {
                if ( !skipOnPageSelected && shown ) {
                    // The Change reports whether the set of physical pages changed, which needs an
                    // activity-wide refresh, and which logical page is now current, if any.
                    PhysicalIssue.Change change = physicalIssue.swipeTo( horizontalIndex, verticalIndex, PhysicalIssue.Axis.vertical );
                    if ( change.physicalUpdate ) {
                        parentActivity.notifyPagesChanged();
                    }
                    if ( change.logicalCoordinates != null ) {
                        parentActivity.logicalPageSelected( change.logicalCoordinates.vertical );
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged( int state ) {

            }
        } );

        // With no stored jump, the pager opens on the last valid index of this span.
        if ( pendingUpdatePagerVerticalIndex == -1 ) {
            skipOnPageSelected = true;
            pager.setCurrentItem( physicalIssue.getLastValidIndexInPhysicalSpan( horizontalIndex ) );
            skipOnPageSelected = false;
        } else {
            updatePager( pendingUpdatePagerVerticalIndex );
        }
        if ( shown ) {
            pagerAdapter.shown();
        }
    }

    public void notifyPagesChanged() {
        if ( pagerAdapter != null ) {
            skipOnPageSelected = true;
            // Rebuilding the pages can move the current item, and the flag keeps that move from
            // looking like a swipe.
            pagerAdapter.notifyDataSetChanged();
            skipOnPageSelected = false;
        }
    }

    public void updatePager( final int verticalIndex ) {
        if ( pager != null ) {
            PhysicalIssue.Change change = physicalIssue.jumpTo( horizontalIndex, verticalIndex );

            if ( change.physicalUpdate ) {
                parentActivity.notifyPagesChanged();
            }

            int newIndex = verticalIndex;

            // The logical page that jumpTo landed on is turned into its position in this physical
            // span, which can differ from the requested verticalIndex.
            if ( change.logicalCoordinates != null ) {
                int page = physicalIssue.getIssue().getSpan( change.logicalCoordinates.horizontal ).getPage( change.logicalCoordinates.vertical ).getIndex();
                newIndex = physicalIssue.getIndexInPhysicalSpan( horizontalIndex, page );
            }
            // Nothing happens when the pager is already on the target. Otherwise the activity is
            // told directly, because the suppressed onPageSelected will not do it.
            if ( newIndex != pager.getCurrentItem() ) {
                skipOnPageSelected = true;
                pager.setCurrentItem( newIndex );
                skipOnPageSelected = false;
                if ( change.logicalCoordinates != null ) {
                    parentActivity.logicalPageSelected( change.logicalCoordinates.vertical );
                }
            }
        } else {
            // The views are not injected yet, so setup will apply this index.
            pendingUpdatePagerVerticalIndex = verticalIndex;
        }
    }

    public void reloadPage( int index ) {
        pagerAdapter.reloadPage( index );
    }

    @Override
    public void onPause() {
        pagerAdapter.pauseCurrentWebViews();
        super.onPause();
    }

    @Override
    public void onResume() {
        pagerAdapter.resumeCurrentWebViews();
        super.onResume();
    }

    // The generated subclass clears the pager once the view is destroyed, so the web views go first.
    @Override
    public void onDestroyView() {
        // Web views are destroyed while the pager is still set, since they are reached through it.
        pagerAdapter.destroyCurrentWebViews( pager );
        super.onDestroyView();
    }

    @Override
    public WidgetBox[] getCurrentWidgetBoxes() {
        return pagerAdapter.getCurrentWidgetBoxes();
    }

    @Override
    public JumpPolygon[] getCurrentJumpPolygons() {
        return pagerAdapter.getCurrentJumpPolygons();
    }

    public void hidden() {
        shown = false;
        // Unlike shown(), this assumes setup has already created the adapter.
        pagerAdapter.hidden();
    }

    public void shown() {
        shown = true;
        if ( pagerAdapter != null ) {
            pagerAdapter.shown();
        }
    }

}
