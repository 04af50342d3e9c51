/*
 * Root layout that watches for a mismatch between the launcher's stored orientation and the
 * current one, both in `dispatchDraw` and `onSizeChanged`. On a mismatch it hides the main views
 * and posts one `Rebuild` runnable, and `rebuild.pending` blocks further posts until that runnable
 * runs. The runnable then either cleans up and runs a leak test when the launcher is paused, or
 * rebuilds the launcher. Below SDK 5 it shows the cached wallpaper as its own background while the
 * workspace is hidden, and clears it once no rebuild is pending.
 */
package com.android.dxtop.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import dalvik.system.VMRuntime;

public class RootView extends LinearLayout {

	boolean setBackgroundWallpaper = false;
	Rebuild rebuild = new Rebuild();

	public RootView(Context context) {
		super(context);
	}

	public RootView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	// Hides the current views and schedules a rebuild; returns false if one is already pending
	private boolean rebuild() {
		// Only one rebuild can be queued; a second call before `Rebuild.run` returns false and
		// does nothing.
		if(!rebuild.pending) {
			System.gc();
			VMRuntime.getRuntime().gcSoftReferences();
			VMRuntime.getRuntime().runFinalizationSync(); 
			if (Launcher.SDK_VERSION < 5) {
				View aView = findViewById(R.id.workspace);
				if (aView != null) {
					if (aView instanceof Workspace) {
						Workspace v = ((Workspace) aView);
						int numChildren = v.getChildCount();
						for (int i = 0; i < numChildren; i++) {
							v.getChildAt(i).setVisibility(View.INVISIBLE);
						}

						// Hides the dock screen child by index as well, after the loop over all
						// children.
						v.getChildAt(Dockspace.DOCK_SCREEN).setVisibility(View.INVISIBLE);

						v.setVisibility(View.INVISIBLE);
						Bitmap wallpaper = Launcher.sWallpaper;
						if (wallpaper != null) {
							// Marks the temporary wallpaper background so `dispatchDraw` can reset
							// it to transparent after the rebuild.
							setBackgroundWallpaper = true;
							BitmapDrawable wallpaperDrawable = new BitmapDrawable(wallpaper);
							if (wallpaper.getHeight() >= v.getWidth() && wallpaper.getWidth() >= v.getHeight()) {
								wallpaperDrawable.setGravity(Gravity.CENTER);
							} else {
								wallpaperDrawable.setGravity(Gravity.FILL);
							}
							setBackgroundDrawable(wallpaperDrawable);
						}
					}
				}

				aView = findViewById(R.id.dockspace);
				if (aView != null) {
					if (aView instanceof Dockspace) {
						Dockspace v = ((Dockspace) aView);
						v.setVisibility(View.INVISIBLE);
					}
				}

			} else {
				// On SDK 5 and above only the drag layer is hidden.
				View aView = findViewById(R.id.drag_layer);
				if (aView != null) {
					aView.setVisibility(View.INVISIBLE);
				}
			}
			
			rebuild.pending = true;
			post(rebuild);
			return true;
		}

		return false;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {

		if (Launcher.thisInstance.landscapeOrientation != Launcher.isLandscape()) {
			// When a rebuild was just scheduled, child drawing is skipped for this frame.
			if(rebuild()) {
				Log.i("dxTop", "The OC draw");
				return;
			}
		}
		if(setBackgroundWallpaper && !rebuild.pending) {
			setBackgroundWallpaper = false;
			setBackgroundColor(Color.TRANSPARENT);
		}
		super.dispatchDraw(canvas);

	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// The first layout, when the old size is zero, never triggers a rebuild.
		if (oldw == 0 || oldh == 0) {
			return;
		}

		// Rebuilds when the stored orientation disagrees with `isLandscape()` or with this view's
		// shape; e.g. stored landscape with w=480, h=800 gives w>h false, so a rebuild runs.
		if (!(Launcher.thisInstance.landscapeOrientation == Launcher.isLandscape() && Launcher.thisInstance.landscapeOrientation == (w > h))) {
			if(rebuild()) {
				Log.i("dxTop", "The OC size");
				return;
			}
		} else {
			invalidate();
		}

	}
	
	private class Rebuild implements Runnable {

		boolean pending = false;

		@Override
		public void run() {
			// Cleared first so a later change can schedule a new rebuild even when this run
			// returns early.
			pending = false;
			if (Launcher.thisInstance.mCleanedUp) {
				return;
			}
			if (Launcher.isPaused) {
				Launcher.thisInstance.cleanup();
				Recovery.leakTest(Launcher.BUFFER_VM_MEMORY - Launcher.BUFFER_ALLOC_MEMORY_ADJUST,
						Launcher.BUFFER_ALLOC_MEMORY - Launcher.BUFFER_ALLOC_MEMORY_ADJUST);
			} else {
				Launcher.thisInstance.rebuild();
			}
		}
	}
}
