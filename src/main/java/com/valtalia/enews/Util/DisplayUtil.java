/*
 * Reads a Display's current pixel width or height by filling a fresh Point through
 * Display.getSize.
 */
package com.valtalia.enews.Util;

import android.graphics.Point;
import android.view.Display;

public class DisplayUtil
{
	public static int getWidth(Display display)
	{
		Point dim = new Point();
		display.getSize(dim);
		return dim.x;
	}
	
	public static int getHeight(Display display)
	{
		Point dim = new Point();
		display.getSize(dim);
		return dim.y;
	}
}
