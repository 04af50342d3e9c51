package com.android.dxtop.launcher;

import android.view.View;

import java.util.List;

/**
 * Each callback gets the drag source, the view, both x/y and pixel coordinates, the drag info, and
 * the list of cells involved.
 */
public interface DropTarget {
	void onDragStart(DragSource source, View v, int x, int y,
			int xPixCoord, int yPixCoord, Object info, List<View> cells);
	
	void onDragEnter(DragSource source, View v, int x, int y,
			int xPixCoord, int yPixCoord,Object info, List<View> cells);

	void onDragOver(DragSource source, View v, int x, int y,
			int xPixCoord, int yPixCoord,Object info, List<View> cells);

	void onDragExit(DragSource source, View v, int x, int y,
			int xPixCoord, int yPixCoord,Object info, List<View> cells, boolean accepted);

	void onDragMoved(DragSource source, View v, int x, int y,
			int xPixCoord, int yPixCoord, Object info, List<View> cells);

	/**
	 * The flag tells the target whether the given coordinates still need converting to its own
	 * coordinate system.
	 */
	boolean acceptDrop(DragSource source, View v, int x, int y,
			int xPixCoord, int yPixCoord,Object info, List<View> cells, boolean adjustForCoordinateSystemDifferences);

	void onDrop(DragSource source, View v, int x, int y,
			int xPixCoord, int yPixCoord, Object info, List<View> cells, boolean adjustForCoordinateSystemDifferences);

}
