/*
 * Builds a live folder's home-screen view through Launcher.createItemView. Its getIcon also
 * supplies the image for the dock view and the fallback icon for the open folder's rows.
 */
package com.android.dxtop.launcher;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * A live folder's icon on a home screen. A tap opens the folder (Launcher.onClick).
 */
public class LiveFolderIcon extends BubbleTextView {
	public LiveFolderIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	static LiveFolderIcon fromXml(int resId, Launcher launcher, ViewGroup group, LiveFolderInfo folderInfo) {
		return (LiveFolderIcon) launcher.createItemView(resId, group, folderInfo, getIcon(launcher, folderInfo));
	}

	/**
	 * The provider's icon, or the themed live folder icon.
	 */
	static Drawable getIcon(Launcher launcher, LiveFolderInfo folderInfo) {
		// The icon stored on the folder info comes first. Otherwise the theme is asked for a
		// drawable with this name, and the built-in resource is used when the theme has none.
		if (folderInfo.icon != null) {
			return folderInfo.icon;
		}
		return launcher.getDrawable("ic_launcher_folder_live", R.drawable.ic_launcher_folder_live);
	}
}
