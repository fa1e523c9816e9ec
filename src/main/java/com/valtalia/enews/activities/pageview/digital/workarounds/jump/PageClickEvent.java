/*
 * Plain holder with no accessors; its field names match the keys of the click JSON, such as
 * {"x":80,"y":90,"width":100,"height":100}.
 */
package com.valtalia.enews.activities.pageview.digital.workarounds.jump;

/**
 * A click on the page container as the page script reports it: the position in the container and
 * the container's size, in CSS pixels.
 */
public class PageClickEvent {
    double x;
    double y;
    double width;
    double height;
}
