package com.android.dxtop.launcher;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedList;

/**
 * Stands for an item's icon until a background thread has loaded it (AppInfo.buildIcon). Draws
 * nothing until then; the views showing it call checkIcon while icon is null and fade the icon in
 * when drawLoaded is recent.
 */
class IconReloaderDrawable extends Drawable {
	private static final LinkedList<IconReloaderDrawable> sQueue = new LinkedList<IconReloaderDrawable>();
	private static final Handler sHandler = new Handler(Looper.getMainLooper());
	private static Thread sLoader;

	private final AppInfo mInfo;
	private boolean mQueued;

	/** The loaded icon, null until loaded. */
	Drawable icon;

	/** When the icon was loaded (ms), 0 once the views have seen it. */
	long drawLoaded;

	IconReloaderDrawable(AppInfo info) {
		mInfo = info;
	}

	void releaseIcon(boolean invalidate) {
		icon = null;
		if (invalidate) {
			invalidateSelf();
		}
	}

	/**
	 * Loads the icon if it is missing; first puts it at the head of the queue.
	 */
	void checkIcon(boolean first) {
		if (icon == null) {
			queueForLoad(first, true);
		}
	}

	/**
	 * Queues the icon for loading (at the head when first), and starts the loader when start.
	 */
	void queueForLoad(boolean first, boolean start) {
		synchronized (sQueue) {
			if (!mQueued || first) {
				sQueue.remove(this);
				if (first) {
					sQueue.addFirst(this);
				} else {
					sQueue.addLast(this);
				}
				mQueued = true;
			}
		}
		if (start) {
			loadIcons();
		}
	}

	/**
	 * Starts the loader thread unless it runs already; it stops when the queue is empty.
	 */
	static void loadIcons() {
		synchronized (sQueue) {
			if (sLoader != null || sQueue.isEmpty()) {
				return;
			}
			sLoader = new Thread("dxIconLoader") {
				@Override
				public void run() {
					while (true) {
						IconReloaderDrawable drawable;
						synchronized (sQueue) {
							if (sQueue.isEmpty()) {
								sLoader = null;
								return;
							}
							drawable = sQueue.removeFirst();
						}
						drawable.load();
					}
				}
			};
			sLoader.start();
		}
	}

	private void load() {
		Drawable loaded = null;
		Launcher launcher = Launcher.thisInstance;
		try {
			if (launcher != null) {
				loaded = mInfo.buildIcon(launcher);
			}
		} catch (Exception e) {
			Log.w("dxIcon", "Icon not loaded: " + mInfo, e);
		}
		if (loaded instanceof IconReloaderDrawable) {
			loaded = ((IconReloaderDrawable) loaded).icon;
		}
		if (loaded == null && launcher != null) {
			loaded = Utilities.createIconThumbnail(launcher.getPackageManager().getDefaultActivityIcon());
		}
		final Drawable result = loaded;
		sHandler.post(new Runnable() {
			public void run() {
				mQueued = false;
				if (result instanceof IconBitmapDrawable && ((IconBitmapDrawable) result).defaultApp) {
					mInfo.icon = result; // the package is away: ExternalAppsReceiver.reload loads it again
				}
				if (result != null) {
					icon = result;
					drawLoaded = System.currentTimeMillis();
					invalidateSelf();
				}
			}
		});
	}

	@Override
	public void draw(Canvas canvas) {
		Drawable d = icon;
		if (d != null) {
			d.setBounds(getBounds());
			d.draw(canvas);
		}
	}

	@Override
	public int getIntrinsicWidth() {
		Drawable d = icon;
		return d != null ? d.getIntrinsicWidth() : Utilities.getIconSize();
	}

	@Override
	public int getIntrinsicHeight() {
		Drawable d = icon;
		return d != null ? d.getIntrinsicHeight() : Utilities.getIconSize();
	}

	@Override
	public void setAlpha(int alpha) {
		if (icon != null) {
			icon.setAlpha(alpha);
		}
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		if (icon != null) {
			icon.setColorFilter(cf);
		}
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
