/*
 * Shows the photo frame widget. skin sets the themed frame as the background, and the photo itself
 * is loaded from the view's Widget tag when the view is first attached.
 */
package com.android.dxtop.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The built-in photo frame widget: the chosen photo inside the themed frame. The photo is the one its
 * Widget stored in the database.
 */
public class PhotoFrame extends ImageView {

	public PhotoFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	void skin(ThemeManager themeManager) {
		setBackgroundDrawable(themeManager.getDrawable("picture_frame", R.drawable.picture_frame));
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The photo loads only while no image is set, so attaching the view again does not decode
		// it again. The tag must hold the Widget before the first attach.
		if (getDrawable() == null) {
			setImageBitmap(((Widget) getTag()).getPhoto());
		}
	}
}
