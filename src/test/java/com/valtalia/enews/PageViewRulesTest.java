/*
 * PhysicalIssue lays the digital issue's pages out as spans of pages, one span per horizontal
 * position, and adds interstitial pages such as ad1 as the reader swipes. swipeTo and jumpTo
 * return a Change telling whether the layout was rebuilt and which logical position was reached,
 * and they move the Issue's current page. JumpPolygon decides whether a page click falls inside a
 * clickable shape and which page it leads to. The Issue is read straight from the stub site,
 * without the server or the app running.
 */
package com.valtalia.enews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.valtalia.enews.activities.pageview.digital.PhysicalIssue;
import com.valtalia.enews.activities.pageview.digital.workarounds.jump.JumpPolygon;
import com.valtalia.enews.activities.pageview.digital.workarounds.jump.PageClickEvent;
import com.valtalia.enews.model.Issue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the page views rest on: interstitial layout and page jumps. */
@RunWith(RobolectricTestRunner.class)
public class PageViewRulesTest {

    /**
     * Reads the issue from the cciobjects.json under the stub site, without downloading it.
     */
    static Issue digital() throws Exception {
        return new Issue("digital", new File(Portal.SITE, "issues/digital/OPS/cciobjects.json"));
    }

    @Test
    public void swipingInjectsInterstitialsAtTheFrequencyTheNextRealPageRemovesThemAndTheyComeAgain() throws Exception {
        Issue issue = digital();
        PhysicalIssue physical = new PhysicalIssue(issue);
        // Before any swipe the issue has three spans and no interstitials.
        assertEquals(3, physical.getPhysicalSpanCount());

        // Swiping to span 1 adds the interstitials: five spans, ad1 alone at span 1, ad1 below d2
        // in span 2, and d4 at span 4.
        PhysicalIssue.Change change = physical.swipeTo(1, 0, PhysicalIssue.Axis.horizontal);
        assertTrue(change.physicalUpdate);
        assertEquals(1, change.logicalCoordinates.horizontal);
        assertEquals(5, physical.getPhysicalSpanCount());
        assertEquals("ad1", physical.getPhysicalPage(1, 0).getId());
        assertEquals("d2", physical.getPhysicalPage(2, 0).getId());
        assertEquals("ad1", physical.getPhysicalPage(2, 1).getId());
        assertEquals("d4", physical.getPhysicalPage(4, 0).getId());
        // Page index 2 sits at vertical 2 of span 2, under the ad1 at vertical 1, and physical
        // span 4 maps back to logical span 2.
        assertEquals(2, physical.getPhysicalCoordinatesForPageIndex(2).horizontal);
        assertEquals(2, physical.getPhysicalCoordinatesForPageIndex(2).vertical);
        assertEquals(2, physical.getLogicalHorizontalIndex(4));
        // A page index can appear at several physical positions; index 3 appears at three.
        assertEquals(3, physical.getAllPhysicalCoordinatesForPageIndex(3).size());

        // Span 3 gives no logical coordinates, and the current page stays at index 1.
        assertNull(physical.swipeTo(3, 0, PhysicalIssue.Axis.horizontal).logicalCoordinates);
        assertEquals(1, issue.getCurrentPage().getIndex());
        // Reaching d4, a real page, removes the interstitials again, giving three spans and
        // current page index 4.
        change = physical.swipeTo(4, 0, PhysicalIssue.Axis.horizontal);
        assertTrue(change.physicalUpdate);
        assertEquals(2, change.logicalCoordinates.horizontal);
        assertEquals(3, physical.getPhysicalSpanCount());
        assertEquals(4, issue.getCurrentPage().getIndex());

        // Swiping back to span 1 adds the interstitials once more.
        physical.swipeTo(1, 0, PhysicalIssue.Axis.horizontal);
        assertEquals(5, physical.getPhysicalSpanCount());
    }

    @Test
    public void jumpingWhileInterstitialsAreUnseenPlacesThemAroundTheNewPage() throws Exception {
        PhysicalIssue physical = new PhysicalIssue(digital());
        physical.swipeTo(1, 0, PhysicalIssue.Axis.horizontal);

        // Jumping while ad1 is unseen rebuilds around page 0: d1, ad1, d2, d4, four spans in all.
        PhysicalIssue.Change change = physical.jumpTo(0, 0);
        assertTrue(change.physicalUpdate);
        assertEquals(4, physical.getPhysicalSpanCount());
        assertEquals("d1", physical.getPhysicalPage(0, 0).getId());
        assertEquals("ad1", physical.getPhysicalPage(1, 0).getId());
        assertEquals("d2", physical.getPhysicalPage(2, 0).getId());
        assertEquals("d4", physical.getPhysicalPage(3, 0).getId());
    }

    @Test
    public void theCenterSpanOpensOnItsLastRealPageBelowAnInterstitial() throws Exception {
        PhysicalIssue physical = new PhysicalIssue(digital());
        // A vertical swipe to position 1 of span 1.
        physical.swipeTo(1, 1, PhysicalIssue.Axis.vertical);
        assertEquals("ad1", physical.getPhysicalPage(2, 1).getId());
        // Span 2 holds ad1 at vertical 1, while its last real page is d3.
        assertEquals("d3", physical.getPhysicalPage(2, physical.getLastValidIndexInPhysicalSpan(2)).getId());
    }

    @Test
    public void aClickJumpsOnlyInsideThePolygonAndToItsTarget() {
        Gson gson = new Gson();
        // The polygon is a right triangle in a 200 by 100 viewBox with its right angle at the top
        // left.
        JumpPolygon triangle = gson.fromJson("{\"target\":\"top.CCI.Navigation.jumpToPageById('d3');\","
                + "\"viewBox\":\"0 0 200 100\",\"points\":\"0,0 200,0 0,100\"}", JumpPolygon.class);
        triangle.init();
        // The target id is the argument of the jumpToPageById call.
        assertEquals("d3", triangle.getJumpTargetId());
        // The results fit a click mapped from the 400 by 400 view onto the viewBox: 100,100
        // becomes 50,25 and 50/200 + 25/100 = 0.5 is at most 1, so it is inside.
        assertTrue(triangle.motionEventInsideBounds(gson.fromJson("{x:100,y:100,width:400,height:400}", PageClickEvent.class)));
        // 300,300 becomes 150,75, giving 0.75 + 0.75 = 1.5, beyond the slanted edge.
        assertFalse(triangle.motionEventInsideBounds(gson.fromJson("{x:300,y:300,width:400,height:400}", PageClickEvent.class)));
        // 250,250 becomes 125,62.5, giving 1.25, so it is also outside.
        assertFalse(triangle.motionEventInsideBounds(gson.fromJson("{x:250,y:250,width:400,height:400}", PageClickEvent.class)));
    }
}
