package com.android.dxtop.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Dock icon view that fades in icons once they are loaded
 *
 */
public class DockImageView extends ImageView {
	
	public DockImageView(Context context) {
		super(context);
	}

	public DockImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DockImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	boolean notDrawn = true;
	
	@Override
	protected void onDraw(Canvas canvas) {
		boolean drawSuper = true;
		// If the icon has not loaded yet, nothing is drawn and the reloader is asked to check
		// again.
		if (getDrawable() instanceof IconReloaderDrawable) {
			IconReloaderDrawable reloader = (IconReloaderDrawable)getDrawable();
			if (reloader != null) {
				drawSuper = reloader.icon != null;
				if (!drawSuper) {
					reloader.checkIcon(true);
	            } else if (reloader.drawLoaded != 0) {
	            	// An icon loaded within the last 500 ms, on a view that drew nothing last
	            	// time, fades in instead of appearing at once. drawLoaded is reset so the fade
	            	// runs only once.
	            	if (notDrawn && (System.currentTimeMillis() - reloader.drawLoaded) < 500) {
	            		AnimatorHelper.getFadeInAnimation(this, true);
	            		drawSuper = false;
	            	}
	            	reloader.drawLoaded = 0;
	            }
			}
		}
		if (drawSuper) {
			super.onDraw(canvas);
		}
		
		// keep track of the last drawn. Do not animate an image that has been redrawn before
		// so that we don't see it flicker as the icons get loaded
		notDrawn = !drawSuper;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Focusable so the d-pad can move between dock icons.
		setFocusable(true);
	}

	/**
	 * Refresh the drawing cache when the view is focused
	 * 
	 * @see android.widget.ImageView#onFocusChanged(boolean, int,
	 *      android.graphics.Rect)
	 */
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		// Rebuilds the cache so the cached bitmap shows the new focus state.
		if (isDrawingCacheEnabled()) {
			destroyDrawingCache();
			buildDrawingCache();
		}

	}
}
