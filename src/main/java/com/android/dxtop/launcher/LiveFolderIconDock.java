package com.android.dxtop.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A live folder's icon in the dock: the image alone. A tap opens the folder.
 */
public class LiveFolderIconDock extends DockImageView implements View.OnClickListener {
	private LiveFolderInfo mInfo;
	private Launcher mLauncher;

	public LiveFolderIconDock(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	static LiveFolderIconDock fromXml(int resId, Launcher launcher, ViewGroup group, LiveFolderInfo folderInfo) {
		LiveFolderIconDock icon = (LiveFolderIconDock) LayoutInflater.from(launcher).inflate(resId, group, false);
		icon.setImageDrawable(LiveFolderIcon.getIcon(launcher, folderInfo));
		icon.setTag(folderInfo);
		icon.setOnClickListener(icon);
		icon.mInfo = folderInfo;
		icon.mLauncher = launcher;
		return icon;
	}

	public void onClick(View v) {
		Folder.toggle(mLauncher, mInfo);
	}
}
