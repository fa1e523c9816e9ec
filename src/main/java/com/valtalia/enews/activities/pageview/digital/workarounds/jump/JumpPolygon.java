/*
 * Holds one clickable jump region whose fields are filled from JSON by Gson and then prepared by
 * init, which must run before either public method is used. init cuts the target id out of the
 * target string, parses the integer "x,y" pairs, reads the viewBox size and builds a polygon
 * normalised to the 0–1 range. Clicks are normalised the same way, by page width and height, so
 * both sides compare in one unit square.
 */
package com.valtalia.enews.activities.pageview.digital.workarounds.jump;

import com.valtalia.enews.activities.pageview.digital.workarounds.jump.thirdparty.polygon.Point;
import com.valtalia.enews.activities.pageview.digital.workarounds.jump.thirdparty.polygon.Polygon;

import java.util.ArrayList;
import java.util.List;

public class JumpPolygon {
    String points;
    long viewBoxWidth;
    long viewBoxHeight;
    String viewBox;
    String target;
    private String jumpTargetId;
    private Polygon polygon;
    private List<Long> xCoordinates = new ArrayList<Long>();
    private List<Long> yCoordinates = new ArrayList<Long>();

    public void init() {
        // the target id follows a fixed-length script prefix and ends before "');"
        jumpTargetId = target.substring(35, target.indexOf("');"));
        parseCoordinates();
        parseSVGViewBoxDimensions();
        buildPolygon();
    }

    private void buildPolygon() {
        Polygon.Builder polygonBuilder = Polygon.Builder();

        for (int i = 0; i < xCoordinates.size(); i++) {
            // Dividing by the viewBox size normalises each vertex; for example the point 300,200
            // in viewBox "0 0 600 800" becomes (0.5, 0.25).
            polygonBuilder.addVertex(new Point((float) xCoordinates.get(i) / viewBoxWidth, (float) yCoordinates.get(i) / viewBoxHeight));
        }

        polygon = polygonBuilder.build();
    }

    private void parseSVGViewBoxDimensions() {
        // Takes the third and fourth space-separated tokens as width and height; the origin tokens
        // are ignored.
        viewBoxWidth = Long.parseLong(viewBox.split(" ")[2]);
        viewBoxHeight = Long.parseLong(viewBox.split(" ")[3]);
    }

    private void parseCoordinates() {
        // Expects integer pairs separated by single spaces, such as "10,20 30,40"; decimal
        // coordinates make parseLong throw.
        String[] xyCombinations = points.split(" ");

        for (String xyCombo : xyCombinations) {
            String[] xAndY = xyCombo.split(",");
            xCoordinates.add(Long.parseLong(xAndY[0]));
            yCoordinates.add(Long.parseLong(xAndY[1]));
        }
    }

    public String getJumpTargetId() {
        return jumpTargetId;
    }

    public boolean motionEventInsideBounds(PageClickEvent pageClickEvent) {
        // A click at x 150 on a page 300 wide gives 0.5, matching the vertex normalisation in
        // buildPolygon.
        double rescaledX = pageClickEvent.x / pageClickEvent.width;
        double rescaledY = pageClickEvent.y / pageClickEvent.height;

        return polygon.contains(new Point((float) rescaledX, (float) rescaledY));
    }
}
