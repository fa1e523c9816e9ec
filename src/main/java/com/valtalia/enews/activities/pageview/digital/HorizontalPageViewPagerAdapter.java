/*
 * Supplies a ViewPager with one SpanFragment per horizontal position of a PhysicalIssue.
 * instantiateItem and destroyItem queue adds and removes on one shared FragmentTransaction, and
 * finishUpdate commits it and runs it at once. Each live fragment sits in activeSpans as a
 * SpanBundle that pairs it with its current horizontal index and its fixed span index;
 * getItemPosition remaps that pair when the issue's layout changes. updatePager and reloadPage
 * find a bundle by horizontal index. An updatePager aimed at a position with no fragment is held
 * until instantiateItem creates it. setPrimaryItem tracks the visible bundle, which the widget-box
 * and jump-polygon queries read.
 */
package com.valtalia.enews.activities.pageview.digital;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.valtalia.enews.activities.pageview.digital.span.SpanFragment;
import com.valtalia.enews.activities.pageview.digital.span.SpanFragment_;
import com.valtalia.enews.activities.pageview.digital.workarounds.jump.JumpPolygon;
import com.valtalia.enews.activities.pageview.digital.workarounds.widgetbox.WidgetBox;
import com.valtalia.enews.activities.pageview.digital.workarounds.widgetbox.WidgetBoxContainer;

import java.util.ArrayList;
import java.util.List;

public class HorizontalPageViewPagerAdapter extends PagerAdapter implements WidgetBoxContainer {
    private FragmentManager fragmentManager;
    private PhysicalIssue physicalIssue;
    /**
     * Opened lazily by instantiateItem or destroyItem and shared until finishUpdate commits it, so
     * all adds and removes of one pager update are committed together.
     */
    private FragmentTransaction currentTransaction;
    private SpanBundle currentSpanBundle = null;
    /**
     * Holds at most one deferred updatePager target; a later deferral overwrites an earlier one.
     */
    private PhysicalIssue.Coordinates pendingUpdatePagerCoordinates = null;
    private List<SpanBundle> activeSpans = new ArrayList<SpanBundle>();

    public HorizontalPageViewPagerAdapter(FragmentManager fragmentManager, PhysicalIssue physicalIssue) {
        this.fragmentManager = fragmentManager;
        this.physicalIssue = physicalIssue;
    }

    /**
     * Linear search over the live bundles; returns null when no fragment exists for that position.
     */
    private SpanBundle getSpanBundle(int horizontalIndex) {
        for (SpanBundle spanBundle : activeSpans) {
            if (spanBundle.horizontalIndex == horizontalIndex) {
                return spanBundle;
            }
        }
        return null;
    }

    /**
     * Precondition: a fragment must exist for horizontalIndex, because the result of getSpanBundle
     * is dereferenced without a null check.
     */
    public int getCurrentIndexInSpan(int horizontalIndex) {
        return getSpanBundle(horizontalIndex).fragment.getCurrentIndex();
    }

    public void finishUpdate(ViewGroup container) {
        if (currentTransaction != null) {
            // commitAllowingStateLoss lets the commit go ahead even after the host's state has
            // been saved; executePendingTransactions then runs it immediately, so the fragments'
            // views exist before the pager calls isViewFromObject.
            currentTransaction.commitAllowingStateLoss();
            currentTransaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * Returns the SpanBundle as the pager's key object rather than a view, because the fragment's
     * view exists only after finishUpdate executes the transaction.
     */
    public Object instantiateItem(ViewGroup container, int horizontalIndex) {
        SpanFragment spanFragment = new SpanFragment_();
        spanFragment.init(physicalIssue, horizontalIndex);

        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }
        currentTransaction.add(container.getId(), spanFragment);

        // The span index is captured here so that getItemPosition can relocate this bundle after
        // the issue's physical layout changes.
        SpanBundle spanBundle = new SpanBundle(spanFragment, horizontalIndex, physicalIssue.getSpanIndex(horizontalIndex));
        activeSpans.add(spanBundle);

        // Replays a deferred updatePager once its target position has a fragment; the fragment has
        // only been queued for adding, so the call reaches it before its transaction is committed.
        if (pendingUpdatePagerCoordinates != null && pendingUpdatePagerCoordinates.horizontal == horizontalIndex) {
            updatePager(pendingUpdatePagerCoordinates);
            pendingUpdatePagerCoordinates = null;
        }

        return spanBundle;
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        SpanBundle spanBundle = (SpanBundle)object;
        activeSpans.remove(spanBundle);

        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }
        currentTransaction.remove(spanBundle.fragment);
    }

    /**
     * Re-derives the bundle's position from its fixed span index. A result of -1 means the span is
     * gone, and POSITION_NONE makes the pager destroy it. Otherwise the bundle and its fragment
     * both take the new index, so later lookups by horizontal index still find them. Example: if
     * span 4 moves from position 5 to position 3, both are set to 3 and 3 is returned.
     */
    public int getItemPosition(Object object) {
        SpanBundle spanBundle = (SpanBundle)object;
        spanBundle.horizontalIndex = physicalIssue.getPhysicalHorizontalIndexFromSpanIndex(spanBundle.spanIndex);
        if (spanBundle.horizontalIndex == -1) {
            return POSITION_NONE;
        } else {
            spanBundle.fragment.setHorizontalIndex(spanBundle.horizontalIndex);
            return spanBundle.horizontalIndex;
        }
    }

    public boolean isViewFromObject(View view, Object object) {
        SpanBundle spanBundle = (SpanBundle)object;
        return (view == spanBundle.fragment.getView());
    }

    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        SpanBundle spanBundle = (SpanBundle)object;
        // Notifies only when the primary item changes: the previous fragment is told it is hidden
        // before the new one is told it is shown, and on the first call there is no previous
        // fragment.
        if (spanBundle != currentSpanBundle) {
            if (currentSpanBundle != null) {
                currentSpanBundle.fragment.hidden();
            }
            currentSpanBundle = spanBundle;
            currentSpanBundle.fragment.shown();
        }
    }

    public int getCount() {
        return physicalIssue.getPhysicalSpanCount();
    }

    /**
     * The base call lets the pager re-query item positions; afterwards every fragment still in
     * activeSpans is told that its pages changed.
     */
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        for (SpanBundle spanBundle : activeSpans) {
            spanBundle.fragment.notifyPagesChanged();
        }
    }

    /**
     * Forwards the vertical index to the fragment at the horizontal position, or keeps the whole
     * coordinates until instantiateItem creates that position.
     */
    public void updatePager(PhysicalIssue.Coordinates coordinates) {
        SpanBundle spanBundle = getSpanBundle(coordinates.horizontal);
        if (spanBundle != null) {
            spanBundle.fragment.updatePager(coordinates.vertical);
        } else {
            pendingUpdatePagerCoordinates = coordinates;
        }
    }

    /**
     * Unlike updatePager, a reload for a position with no fragment is dropped rather than
     * deferred.
     */
    public void reloadPage(PhysicalIssue.Coordinates coordinates) {
        SpanBundle spanBundle = getSpanBundle(coordinates.horizontal);
        if (spanBundle != null) {
            spanBundle.fragment.reloadPage(coordinates.vertical);
        }
    }

    /* WidgetBoxContainer implementation */

    public WidgetBox[] getCurrentWidgetBoxes() {
        // Precondition: setPrimaryItem must already have run, because currentSpanBundle starts as
        // null.
        return currentSpanBundle.fragment.getCurrentWidgetBoxes();
    }

    public JumpPolygon[] getCurrentJumpPolygons() {
        return currentSpanBundle.fragment.getCurrentJumpPolygons();
    }

    /**
     * Mutable key object held by the pager: getItemPosition rewrites horizontalIndex, while
     * spanIndex stays fixed.
     */
    private class SpanBundle {
        public SpanFragment fragment;
        public int horizontalIndex;
        public int spanIndex;

        public SpanBundle(SpanFragment fragment, int horizontalIndex, int spanIndex) {
            this.fragment = fragment;
            this.horizontalIndex = horizontalIndex;
            this.spanIndex = spanIndex;
        }
    }
}
