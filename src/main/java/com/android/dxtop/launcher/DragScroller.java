package com.android.dxtop.launcher;

/**
 * A view that can be scrolled in each direction while something is dragged.
 */
public interface DragScroller {
	public void scrollLeft();

	public void scrollRight();

	public void scrollUp();

	public void scrollDown();
}
