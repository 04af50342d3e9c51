package com.android.dxtop.launcher;

import android.view.View;

/**
 * Starts drags and notifies a listener when they start and end.
 */
public interface DragController {

	/**
	 * Values for the dragAction argument of startDrag and onDragStart.
	 */
	public static final int DRAG_ACTION_MOVE = 0;

	public static final int DRAG_ACTION_COPY = 1;

	public void setDragListener(DragListener l);

	public void removeDragListener();

	/**
	 * dragAction is DRAG_ACTION_MOVE or DRAG_ACTION_COPY.
	 */
	public void startDrag(View v, DragSource source, Object dragInfo,
			int dragAction);

	public interface DragListener {

		void onDragStart(View v, DragSource source, Object info, int dragAction);

		void onDragEnd();
	}

}
