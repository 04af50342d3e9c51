package com.android.dxtop.launcher;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A bitmap icon at the screen's density.
 */
class IconBitmapDrawable extends BitmapDrawable {
	/** The platform's default icon stands in for an icon that could not be loaded. */
	boolean defaultApp;

	IconBitmapDrawable(Bitmap bitmap) {
		super(Resources.getSystem(), bitmap);
	}
}
