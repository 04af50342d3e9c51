/*
 * Grid of apps that behaves like AppsGridView, except that when inflated from a layout it uses
 * five columns in portrait and six in landscape.
 */
package com.android.dxtop.launcher;

import android.content.Context;
import android.util.AttributeSet;

public class AppsRecentGridView extends AppsGridView {

	public AppsRecentGridView(Context context) {
		super(context);
	}

	public AppsRecentGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setNumColumns(!Launcher.isLandscape(this) ? 5 : 6);
	}

	public AppsRecentGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
