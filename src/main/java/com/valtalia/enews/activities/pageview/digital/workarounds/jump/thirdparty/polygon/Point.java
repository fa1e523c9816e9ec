/*
 * Immutable coordinate pair, used for polygon vertices and for the point that Polygon.contains
 * tests.
 */
package com.valtalia.enews.activities.pageview.digital.workarounds.jump.thirdparty.polygon;

public class Point {
    public final float x;
    public final float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
