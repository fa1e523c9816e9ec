/*
 * Keeps vertices in insertion order and tests points by counting edge crossings; the last vertex
 * joins back to the first.
 */
package com.valtalia.enews.activities.pageview.digital.workarounds.jump.thirdparty.polygon;

import java.util.ArrayList;
import java.util.List;

/**
 * A closed polygon built vertex by vertex: Polygon.Builder().addVertex(p)...build().
 */
public class Polygon {
    private final List<Point> vertices;

    private Polygon(List<Point> vertices) {
        this.vertices = vertices;
    }

    public static Builder Builder() {
        return new Builder();
    }

    public static class Builder {
        private final List<Point> vertices = new ArrayList<Point>();

        public Builder addVertex(Point point) {
            vertices.add(point);
            return this;
        }

        /**
         * Passes the builder's own list, not a copy, so vertices added to the same builder
         * afterwards also change the built polygon.
         */
        public Polygon build() {
            return new Polygon(vertices);
        }
    }

    /**
     * Even-odd rule: a ray from the point to the right crosses the edges an odd number of times
     * when the point is inside.
     */
    public boolean contains(Point point) {
        boolean inside = false;
        // j trails i and starts at the last vertex, so the closing edge is checked first; with no
        // vertices the loop never runs and the result is false.
        for (int i = 0, j = vertices.size() - 1; i < vertices.size(); j = i++) {
            Point a = vertices.get(i);
            Point b = vertices.get(j);
            // Only edges that straddle the point's y pass, which keeps b.y - a.y nonzero; the
            // second test asks whether the crossing lies right of the point. Square
            // (0,0),(10,0),(10,10),(0,10) with point (5,5): crossings at x=0 and x=10, only x=10
            // is to the right, one flip, true.
            if ((a.y > point.y) != (b.y > point.y)
                    && point.x < (b.x - a.x) * (point.y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }
}
