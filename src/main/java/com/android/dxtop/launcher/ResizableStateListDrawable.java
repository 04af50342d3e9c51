/*
 * A `StateListDrawable` that, when drawn, scales the chosen state's image from its top-left corner
 * to `minWidth` by `minHeight`. It draws nothing while either value is negative, as both are by
 * default. A value of zero leaves that axis unscaled.
 */
package com.android.dxtop.launcher;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public class ResizableStateListDrawable extends StateListDrawable {

	float minWidth = -1;
	float minHeight = -1;

	@Override
	public void addState(int[] stateSet, Drawable drawable) {
		super.addState(stateSet, drawable);
	}

	@Override
	public void draw(Canvas c) {
		
		if (minWidth < 0 || minHeight < 0) {
			return;
		}
		
		float scaleX = 1f;
		float scaleY = 1f;
		
		if (minWidth != 0) {
			// E.g. an intrinsic width of 48 with `minWidth` 72 gives `scaleX` 1.5.
			scaleX = minWidth / (float) getIntrinsicWidth();
		}
		
		if (minHeight != 0) {
			scaleY = minHeight/ (float) getIntrinsicHeight();
		}
		
		c.save();
		c.scale(scaleX, scaleY, 0, 0);
		super.draw(c);
		c.restore();

	}

}
