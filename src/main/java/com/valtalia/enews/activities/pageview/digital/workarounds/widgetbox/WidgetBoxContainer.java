/*
 * Lets a holder expose the widget boxes and jump polygons of the page it currently shows.
 */
package com.valtalia.enews.activities.pageview.digital.workarounds.widgetbox;

import com.valtalia.enews.activities.pageview.digital.workarounds.jump.JumpPolygon;

public interface WidgetBoxContainer {
    WidgetBox[] getCurrentWidgetBoxes();

    JumpPolygon[] getCurrentJumpPolygons();
}
