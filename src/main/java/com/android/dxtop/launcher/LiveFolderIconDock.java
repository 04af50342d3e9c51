/*
 * Builds the dock's view for a live folder through Launcher.createItemView, using the same icon as
 * the home-screen view.
 */
package com.android.dxtop.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * A live folder's icon in the dock: the image alone. A tap opens the folder (Launcher.onClick).
 */
public class LiveFolderIconDock extends DockImageView {
	public LiveFolderIconDock(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	static LiveFolderIconDock fromXml(int resId, Launcher launcher, ViewGroup group, LiveFolderInfo folderInfo) {
		// The cast holds only if resId inflates a LiveFolderIconDock.
		return (LiveFolderIconDock) launcher.createItemView(resId, group, folderInfo,
				LiveFolderIcon.getIcon(launcher, folderInfo));
	}
}
