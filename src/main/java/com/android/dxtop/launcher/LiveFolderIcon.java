package com.android.dxtop.launcher;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A live folder's icon on a home screen. A tap opens the folder.
 */
public class LiveFolderIcon extends BubbleTextView implements View.OnClickListener {
	private LiveFolderInfo mInfo;
	private Launcher mLauncher;

	public LiveFolderIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	static LiveFolderIcon fromXml(int resId, Launcher launcher, ViewGroup group, LiveFolderInfo folderInfo) {
		LiveFolderIcon icon = (LiveFolderIcon) LayoutInflater.from(launcher).inflate(resId, group, false);
		icon.setCompoundDrawablesWithIntrinsicBounds(null, getIcon(launcher, folderInfo), null, null);
		icon.setText(folderInfo.title);
		ThemeManager.skinIcon(icon);
		icon.setTag(folderInfo);
		icon.setOnClickListener(icon);
		icon.mInfo = folderInfo;
		icon.mLauncher = launcher;
		return icon;
	}

	/**
	 * The provider's icon, or the themed live folder icon.
	 */
	static Drawable getIcon(Launcher launcher, LiveFolderInfo folderInfo) {
		if (folderInfo.icon != null) {
			return folderInfo.icon;
		}
		return launcher.getDrawable("ic_launcher_folder_live", R.drawable.ic_launcher_folder_live);
	}

	public void onClick(View v) {
		Folder.toggle(mLauncher, mInfo);
	}
}
