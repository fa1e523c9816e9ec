/*
 * Maps the page positions a pager shows (physical) onto an issue's logical spans and injects
 * interstitial pages into that layout. Each span is a vertical list of pages, and spans run
 * horizontally. swipeTo and jumpTo are the entry points: each makes the target page current in the
 * issue, returns its logical coordinates in a Change, and flags when the physical layout changed.
 * An injection adds a one-page span on each side of the current span, plus a copy of the current
 * span with the interstitial above and/or below the current page. The index helpers translate
 * through those shifts until the interstitials are removed.
 */
package com.valtalia.enews.activities.pageview.digital;

import com.valtalia.enews.model.Issue;
import com.valtalia.enews.model.Page;
import com.valtalia.enews.model.PageSpan;

import java.util.ArrayList;
import java.util.List;

// Class that handles horizontal and vertical interstitials for a logical issue
public class PhysicalIssue {
    private Issue issue;
	/**
	 * Real pages left before injection. It starts at the issue's frequency, drops once for each
	 * real page reached by swiping, and is reset only when an interstitial is landed on.
	 */
	private int interstitialCountdown;
	/**
	 * The state moves to UNVIEWED on injection and to VIEWED once an interstitial is current. It
	 * returns to NO when a swipe reaches a real page, or on a jump made from VIEWED.
	 */
	private InterstitialsState interstitialsState = InterstitialsState.NO_INTERSTITIALS;

	/**
	 * Physical rows of the interstitials above and below the current page inside the center copy.
	 * Integer.MAX_VALUE marks an absent slot, so the >= tests in the index helpers never match it.
	 */
	private int[] interstitialCenterSpanVerticalIndex = new int[] {Integer.MAX_VALUE, Integer.MAX_VALUE};
	/**
	 * Shared by both side spans; it holds only the interstitial page.
	 */
	private PageSpan interstitialLeftRightSpan = new PageSpan();
	/**
	 * A copy of the current logical span with the interstitial inserted. The issue's own span is
	 * not modified.
	 */
	private PageSpan interstitialCenterSpan = new PageSpan();
	/**
	 * Physical index of the center span. It is the logical index plus one when a left side span
	 * exists, and equals the logical index again after removal.
	 */
	private int interstitialCenterSpanIndex;
	/**
	 * Each side count is 0 or 1, and both are added to the logical span count to give the physical
	 * span count.
	 */
	private int leftInterstitialAddToPhysicalCount = 0;
	private int rightInterstitialAddToPhysicalCount = 0;

    // The last vertical index set as current (non-interstitial page) in each logical span.
    private List<Integer> lastValidIndexInSpans = new ArrayList<Integer>();

	public enum Axis {horizontal, vertical};

	/**
	 * The span count is read once here, giving one stored vertical index per logical span, each
	 * starting at 0.
	 */
	public PhysicalIssue(Issue issue) {
		this.issue = issue;
		interstitialCountdown = issue.getInterstitialsFrequency();
        for (int i = 0; i < issue.getSpans().size(); i++) {
            lastValidIndexInSpans.add(0);
        }
	}


	public Issue getIssue() {
		return issue;
	}
	
	/**
	 * logicalCoordinates is null when the target is an interstitial. physicalUpdate is true when
	 * spans were added, removed or rebuilt, so the physical layout must be read again.
	 */
	public class Change {
		public boolean physicalUpdate;
		public Coordinates logicalCoordinates;
		
		public Change(Coordinates logicalCoordinates, boolean update) {
			this.logicalCoordinates = logicalCoordinates;
			this.physicalUpdate = update;
		}
	}

    public class Coordinates {
        public int horizontal;
        public int vertical;

        public Coordinates(int horizontal, int vertical) {
            this.horizontal = horizontal;
            this.vertical = vertical;
        }
    }

    // Sets the current page in logical space; returns null for an interstitial page
	private Coordinates setCurrentPage(int physicalHorizontalIndex, int physicalVerticalIndex) {
		// This is resolved against the layout as it stands before any injection or removal that
		// this move triggers, because the caller's indexes come from that layout.
		Page currentPage = getPhysicalSpan(physicalHorizontalIndex).getPage(physicalVerticalIndex);
        Coordinates logicalCoordinates;
        if (!issue.isInterstitialPage(currentPage)) {
            issue.setCurrentPage(currentPage);
            logicalCoordinates = getLogicalCoordinates(physicalHorizontalIndex, physicalVerticalIndex);
            lastValidIndexInSpans.set(logicalCoordinates.horizontal, logicalCoordinates.vertical);
        }
        else
            logicalCoordinates = null;
        return logicalCoordinates;
	}
	
	/**
	 * On a real page, the countdown drops and interstitials may be injected, or any earlier ones
	 * are removed. On an interstitial, it is marked viewed.
	 */
	public Change swipeTo(int newPhysicalHorizontalIndex, int newPhysicalVerticalIndex, Axis axis) {
		boolean needsUpdate = false;
		
		Coordinates coords = setCurrentPage(newPhysicalHorizontalIndex, newPhysicalVerticalIndex);
		if (coords != null) {
			interstitialCountdown--;
            if (interstitialsState == InterstitialsState.NO_INTERSTITIALS) {
                // A frequency of -1 turns interstitials off. Otherwise injection happens when the
                // countdown reaches 1 or less. With frequency 5, that is after four real pages, so
                // the interstitial is the fifth page reached by swiping.
                if ((issue.getInterstitialsFrequency() != -1) && interstitialCountdown <= 1) {
                    injectInterstitials(coords.horizontal, coords.vertical);
                    needsUpdate = true;
                    interstitialsState = InterstitialsState.UNVIEWED_INTERSTITIALS;
                }
            } else {
                // This runs in the UNVIEWED or VIEWED state. The countdown is not reset here, so
                // after unviewed interstitials it stays at or below 1, and the next real page
                // swiped to injects again.
                removeHorizontalInterstitials();
                removeVerticalInterstitials();
                needsUpdate = true;
                issue.moveBackCurrentInterstitial();
                interstitialsState = InterstitialsState.NO_INTERSTITIALS;
            }
		}
		else {
			// A vertical move onto an interstitial stays inside the center span, so only the side
			// spans go, and the center copy keeps its vertical interstitials. A horizontal move
			// leaves everything in place.
			if (axis == Axis.vertical) {
				removeHorizontalInterstitials();
				needsUpdate = true;
			}
			interstitialCountdown = issue.getInterstitialsFrequency();
			interstitialsState = InterstitialsState.VIEWED_INTERSTITIAL;
		}
		return new Change(coords, needsUpdate);
	}
	
	/**
	 * Leaves the countdown untouched. Unviewed interstitials are rebuilt around the new page and
	 * viewed ones are removed; with none, the layout does not change.
	 */
	public Change jumpTo(int newPhysicalHorizontalIndex, int newPhysicalVerticalIndex) {
		boolean needsUpdate = false;
		
		Coordinates coords = setCurrentPage(newPhysicalHorizontalIndex, newPhysicalVerticalIndex);
		
		if (this.interstitialsState == InterstitialsState.UNVIEWED_INTERSTITIALS) {
            // This dereferences the coordinates from setCurrentPage, so the target must be a real
            // page in this state.
            injectInterstitials(coords.horizontal, coords.vertical);
            needsUpdate = true;
        } else if (this.interstitialsState == InterstitialsState.VIEWED_INTERSTITIAL) {	
			removeHorizontalInterstitials();
			removeVerticalInterstitials();
			needsUpdate = true;
            issue.moveBackCurrentInterstitial();
            interstitialsState = InterstitialsState.NO_INTERSTITIALS;
		}
		return new Change(coords, needsUpdate);
	}
	
	/**
	 * Rebuilds the shared side and center spans around a logical position, replacing whatever an
	 * earlier injection left in them.
	 */
	private void injectInterstitials(int newLogicalHorizontalIndex, int newLogicalVerticalIndex) {
		PageSpan centerSpan = issue.getSpans().get(newLogicalHorizontalIndex);
		Page currentPage = centerSpan.getPage(newLogicalVerticalIndex);
		Page interstitial = issue.getInterstitial(currentPage.getLayoutDesk());
		
		interstitialLeftRightSpan.clear();
		interstitialLeftRightSpan.add(interstitial);
		
		interstitialCenterSpan.clear();
		interstitialCenterSpan.addAll(issue.getSpans().get(newLogicalHorizontalIndex));
		// Only spans of two or more pages get vertical interstitials. For a four-page span with
		// the current page at 2, index[0]=2 is inserted first and pushes the page to row 3.
		// Index[1]=4 then lands just below it, giving p0,p1,I,p2,I,p3. At row 0 only the slot
		// below is used, and at the last row only the slot above.
		if (centerSpan.size() > 1) {
			if (newLogicalVerticalIndex == 0) {
				interstitialCenterSpanVerticalIndex[0] = Integer.MAX_VALUE;
				interstitialCenterSpanVerticalIndex[1] = newLogicalVerticalIndex+1;
				interstitialCenterSpan.add(interstitialCenterSpanVerticalIndex[1], interstitial);
			}
			else if (newLogicalVerticalIndex < centerSpan.size() - 1) {
				interstitialCenterSpanVerticalIndex[0] = newLogicalVerticalIndex;
				interstitialCenterSpanVerticalIndex[1] = newLogicalVerticalIndex+2;
				interstitialCenterSpan.add(interstitialCenterSpanVerticalIndex[0], interstitial);
				interstitialCenterSpan.add(interstitialCenterSpanVerticalIndex[1], interstitial);
			}
			else {
				interstitialCenterSpanVerticalIndex[0] = newLogicalVerticalIndex;
				interstitialCenterSpanVerticalIndex[1] = Integer.MAX_VALUE;
				interstitialCenterSpan.add(interstitialCenterSpanVerticalIndex[0], interstitial);
			}
		}
		else {
			// A one-page span gets no vertical interstitial, so both slots are marked absent.
			interstitialCenterSpanVerticalIndex[0] = Integer.MAX_VALUE;
			interstitialCenterSpanVerticalIndex[1] = Integer.MAX_VALUE;
		}

		interstitialCenterSpanIndex = newLogicalHorizontalIndex;
		// A left span exists only when the page is not in the first span, and it moves the center
		// one to the right. A right span exists only when the page is not in the last span. Counts
		// left by an earlier injection are cleared first.
		leftInterstitialAddToPhysicalCount = 0;
		rightInterstitialAddToPhysicalCount = 0;
		if (newLogicalHorizontalIndex != 0) {
			leftInterstitialAddToPhysicalCount = 1;
			interstitialCenterSpanIndex = interstitialCenterSpanIndex + 1;
		}
		if (newLogicalHorizontalIndex != issue.getSpans().size() - 1) {
			rightInterstitialAddToPhysicalCount = 1;
		}
	}
	
	
	// Methods that only deal with physical spans follow:
	
	public boolean isInterstitialLeftOrRightSpan(int physicalHorizontalIndex) {
		// Only a side span that exists under the current counts matches. When both counts are 0,
		// no index is a side span.
		return ((physicalHorizontalIndex == interstitialCenterSpanIndex - 1 && leftInterstitialAddToPhysicalCount == 1) ||
			    (physicalHorizontalIndex == interstitialCenterSpanIndex + 1 && rightInterstitialAddToPhysicalCount == 1));
	}
	
	/**
	 * Dropping the left span moves the center index back to the logical index, so the center copy,
	 * if still served, stays at its logical position.
	 */
	private void removeHorizontalInterstitials() {
		if (leftInterstitialAddToPhysicalCount == 1) {
			leftInterstitialAddToPhysicalCount = 0;
			interstitialCenterSpanIndex = interstitialCenterSpanIndex - 1;
		}
		rightInterstitialAddToPhysicalCount = 0;
	}
	
	/**
	 * getLogicalHorizontalIndex yields the logical index here whether or not the side spans were
	 * removed first.
	 */
	private void removeVerticalInterstitials() {
		this.interstitialCenterSpan.clear();
		this.interstitialCenterSpan.addAll(issue.getSpans().get(getLogicalHorizontalIndex(interstitialCenterSpanIndex)));
		interstitialCenterSpanVerticalIndex[0] = Integer.MAX_VALUE;
		interstitialCenterSpanVerticalIndex[1] = Integer.MAX_VALUE;
	}
	
	/**
	 * With five logical spans and an injection at logical 2, the left and right counts are 1 and
	 * the center is 3. Physical 0 and 1 map to 0 and 1, 3 maps to 2, and 5 and 6 map to 3 and 4.
	 * Physical 2 and 4 are side spans, which the assert excludes.
	 */
	public int getLogicalHorizontalIndex(int physicalHorizontalIndex) {
		assert !isInterstitialLeftOrRightSpan(physicalHorizontalIndex);
		
		if (physicalHorizontalIndex == interstitialCenterSpanIndex)
			physicalHorizontalIndex -= leftInterstitialAddToPhysicalCount;
		else if (physicalHorizontalIndex > interstitialCenterSpanIndex)
			physicalHorizontalIndex -= leftInterstitialAddToPhysicalCount + rightInterstitialAddToPhysicalCount;
		return physicalHorizontalIndex;
	}
	
	/**
	 * In the same example, logical 2 gives 3 and logical 3 gives 5 (3 > 3-1, so both counts are
	 * added). With no side spans, both branches add 0.
	 */
	private int getPhysicalHorizontalIndex(int logicalHorizontalIndex) {
		if (logicalHorizontalIndex == interstitialCenterSpanIndex - leftInterstitialAddToPhysicalCount) 
			logicalHorizontalIndex += leftInterstitialAddToPhysicalCount;
		else if (logicalHorizontalIndex > interstitialCenterSpanIndex - rightInterstitialAddToPhysicalCount)
			logicalHorizontalIndex += leftInterstitialAddToPhysicalCount + rightInterstitialAddToPhysicalCount;
		return logicalHorizontalIndex;
	}
	
	/**
	 * The side spans and the center copy are served only while a state other than NO is active. In
	 * VIEWED the side counts may already be 0, but the center copy still holds its vertical
	 * interstitials.
	 */
	private PageSpan getPhysicalSpan(int physicalHorizontalIndex) {
		if (interstitialsState != InterstitialsState.NO_INTERSTITIALS) {	
			if (isInterstitialLeftOrRightSpan(physicalHorizontalIndex))
				return interstitialLeftRightSpan;
			else if (physicalHorizontalIndex == interstitialCenterSpanIndex)
				return interstitialCenterSpan;
		}
		return issue.getSpans().get(getLogicalHorizontalIndex(physicalHorizontalIndex));
	}
	
	/**
	 * The vertical index drops by one for each interstitial slot at or above it in the center
	 * span. For p0,p1,I,p2,I,p3 with slots 2 and 4, physical 3 gives 2 and physical 5 gives 3.
	 */
	private Coordinates getLogicalCoordinates(int physicalHorizontalIndex, int physicalVerticalIndex) {		  
		int horizontalLogical = getLogicalHorizontalIndex(physicalHorizontalIndex);
		int verticalLogical = physicalVerticalIndex;

		if (interstitialsState != InterstitialsState.NO_INTERSTITIALS) {	
			if (physicalHorizontalIndex == interstitialCenterSpanIndex && 
				physicalVerticalIndex >= interstitialCenterSpanVerticalIndex[0]) 
				verticalLogical--;
			if (physicalHorizontalIndex == interstitialCenterSpanIndex && 
				physicalVerticalIndex >= interstitialCenterSpanVerticalIndex[1]) 
				verticalLogical--;
		}
		return new Coordinates(horizontalLogical, verticalLogical);
	}
	
	
	// 
	// Methods that only deal with page indexes follow:
	//
	
	public Coordinates getPhysicalCoordinatesForPageIndex(int pageIndex) {
		// Scans spans left to right, treating -1 from getIndex as absent, and returns only the
		// first span that holds the page.
		for (int physicalHorizontalIndex = 0; physicalHorizontalIndex < getPhysicalSpanCount(); physicalHorizontalIndex++) {
			PageSpan span = getPhysicalSpan(physicalHorizontalIndex);
			int physicalVerticalIndex = span.getIndex(pageIndex);
			
			if (physicalVerticalIndex != -1)
				return new Coordinates(physicalHorizontalIndex, physicalVerticalIndex);
		}
		
		throw new IllegalArgumentException("Page with spanIndex " + pageIndex + " did not appear in any span");
	}
	
	public List<Coordinates> getAllPhysicalCoordinatesForPageIndex(int pageIndex) {
		List<Coordinates> coordinates = new ArrayList<Coordinates>();
		
		// An interstitial can be listed up to four times: row 0 of each side span and each present
		// center slot. These are read from the counts and slots, not from the state.
		boolean interstitialPage = issue.isInterstitialPage(pageIndex);
		if (interstitialPage) {
			if (leftInterstitialAddToPhysicalCount == 1) 
				coordinates.add(new Coordinates(interstitialCenterSpanIndex - 1, 0));
			if (rightInterstitialAddToPhysicalCount == 1) 		
				coordinates.add(new Coordinates(interstitialCenterSpanIndex + 1, 0));
			if (interstitialCenterSpanVerticalIndex[0] != Integer.MAX_VALUE) 
				coordinates.add(new Coordinates(interstitialCenterSpanIndex, interstitialCenterSpanVerticalIndex[0]));
			if (interstitialCenterSpanVerticalIndex[1] != Integer.MAX_VALUE) 
				coordinates.add(new Coordinates(interstitialCenterSpanIndex, interstitialCenterSpanVerticalIndex[1]));
		}
		else
			coordinates.add(getPhysicalCoordinatesForPageIndex(pageIndex));
		
		return coordinates;
	}
	
	// Left and right interstitial spans get the indexes right after the logical spans
	public int getSpanIndex(int physicalHorizontalIndex) {
		// With five logical spans, the left side span gets id 5 and the right gets 6, so side ids
		// never clash with a logical index.
		if (physicalHorizontalIndex == interstitialCenterSpanIndex - 1 && leftInterstitialAddToPhysicalCount == 1) 
            return issue.getSpans().size();
        else if (physicalHorizontalIndex == interstitialCenterSpanIndex + 1 && rightInterstitialAddToPhysicalCount == 1)
		    return issue.getSpans().size() + 1;
        else
		    return getLogicalHorizontalIndex(physicalHorizontalIndex);
	}
	
	/**
	 * Reverses getSpanIndex, giving -1 for a side span id whose span does not exist now.
	 */
	public int getPhysicalHorizontalIndexFromSpanIndex(int spanIndex) {
        int physicalIndex;
		if (spanIndex == issue.getSpans().size()) {
            if (leftInterstitialAddToPhysicalCount == 1)
                physicalIndex = interstitialCenterSpanIndex - 1;
            else
                physicalIndex = -1;
        } else if (spanIndex == issue.getSpans().size() + 1) {
            if (rightInterstitialAddToPhysicalCount == 1)
                physicalIndex = interstitialCenterSpanIndex + 1;
            else
                physicalIndex = -1;
        } else
            physicalIndex = getPhysicalHorizontalIndex(spanIndex);
        return physicalIndex;
	}
	
	public Page getPhysicalPage(int physicalHorizontalIndex, int physicalVerticalIndex) {
		return getPhysicalSpan(physicalHorizontalIndex).getPage(physicalVerticalIndex);
	}
	
	// For an interstitial in the center span: -1 if it has no vertical interstitials, otherwise -2
	public int getIndexInPhysicalSpan(int physicalHorizontalIndex, int pageIndex) {
		if (physicalHorizontalIndex == interstitialCenterSpanIndex && issue.isInterstitialPage(pageIndex)) {
			if (interstitialCenterSpanVerticalIndex[0] == Integer.MAX_VALUE && interstitialCenterSpanVerticalIndex[1] == Integer.MAX_VALUE)
				return -1;
			else
				return -2;
		} else {
		    return getPhysicalSpan(physicalHorizontalIndex).getIndex(pageIndex);
		}
	}
	
	public int getPhysicalSpanCount() {
		// For example, five logical spans with both side spans present give 7.
		return issue.getSpans().size() + leftInterstitialAddToPhysicalCount + rightInterstitialAddToPhysicalCount;
	}

	public int getPhysicalSpanHeight(int physicalHorizontalIndex) {
		return getPhysicalSpan(physicalHorizontalIndex).size();
	}

    public int getLastValidIndexInPhysicalSpan(int physicalHorizontalIndex) {
        int index;
        if (isInterstitialLeftOrRightSpan(physicalHorizontalIndex)) {
            index = 0;
        } else {
            int logicalHorizontalIndex = getLogicalHorizontalIndex(physicalHorizontalIndex);
            // The logical vertical index stored by setCurrentPage, moved past each interstitial at
            // or above it in the center span. Side spans always give 0.
            index = lastValidIndexInSpans.get(logicalHorizontalIndex);
            // For p0,p1,I,p2,I,p3 with a stored index of 2, 2 >= 2 makes it 3, and 3 < 4 leaves it
            // there, so p2 is found at physical row 3.
            if (physicalHorizontalIndex == interstitialCenterSpanIndex && index >= interstitialCenterSpanVerticalIndex[0])
                index++;
            if (physicalHorizontalIndex == interstitialCenterSpanIndex && index >= interstitialCenterSpanVerticalIndex[1])
                index++;
        }
        return index;
    }

    /**
     * A swipe to a real page can go from UNVIEWED straight to NO_INTERSTITIALS without passing
     * through VIEWED_INTERSTITIAL.
     */
    private enum InterstitialsState {
        NO_INTERSTITIALS, UNVIEWED_INTERSTITIALS, VIEWED_INTERSTITIAL
    }

}
