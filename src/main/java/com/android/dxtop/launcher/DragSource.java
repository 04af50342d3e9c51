package com.android.dxtop.launcher;

import android.view.View;

/**
 * Interface defining an object that is the source of drags.
 */
public interface DragSource {

	/**
	 * success is false when the drop on target did not complete.
	 */
	void onDropCompleted(View target, boolean success);

	void setDragger(DragController dragger);

}
