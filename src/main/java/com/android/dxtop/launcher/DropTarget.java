package com.android.dxtop.launcher;

import android.view.View;

import java.util.List;

/**
 * Each callback gets the drag source, the dragged view, the point x/y in the target's coordinates, the
 * touch offset inside the dragged view (xOffset/yOffset), the drag info, and the views under the point.
 */
public interface DropTarget {
	void onDragStart(DragSource source, View v, int x, int y,
			int xOffset, int yOffset, Object info, List<View> cells);
	
	void onDragEnter(DragSource source, View v, int x, int y,
			int xOffset, int yOffset,Object info, List<View> cells);

	void onDragOver(DragSource source, View v, int x, int y,
			int xOffset, int yOffset,Object info, List<View> cells);

	void onDragExit(DragSource source, View v, int x, int y,
			int xOffset, int yOffset,Object info, List<View> cells, boolean accepted);

	void onDragMoved(DragSource source, View v, int x, int y,
			int xOffset, int yOffset, Object info, List<View> cells);

	/**
	 * The flag is true for a real drop; false for a release that never moved, which opens the edit dialog.
	 */
	boolean acceptDrop(DragSource source, View v, int x, int y,
			int xOffset, int yOffset,Object info, List<View> cells, boolean drop);

	void onDrop(DragSource source, View v, int x, int y,
			int xOffset, int yOffset, Object info, List<View> cells, boolean drop);

}
