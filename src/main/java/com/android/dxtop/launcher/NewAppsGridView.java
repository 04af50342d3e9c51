/*
 * App grid whose two-argument constructor, used when it is inflated from XML, sets six columns in
 * landscape and five otherwise.
 */
package com.android.dxtop.launcher;

import android.content.Context;
import android.util.AttributeSet;

public class NewAppsGridView extends AppsGridView {
	
	public NewAppsGridView(Context context) {
		super(context);
	}

	public NewAppsGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		boolean isLandscapeView = Launcher.isLandscape(this);
		
		setNumColumns(isLandscapeView ? 6 : 5);
	}
	
	public NewAppsGridView(Context context, AttributeSet attrs, 
			int defStyle) {
		super(context, attrs, defStyle);
	}
}
