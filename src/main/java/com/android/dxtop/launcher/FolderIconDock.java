package com.android.dxtop.launcher;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * A user folder's icon in the dock: the image alone. A tap opens the folder (Launcher.onClick); an app dropped on it
 * goes in.
 */
public class FolderIconDock extends DockImageView implements DropTarget {
	private UserFolderInfo mInfo;
	private Launcher mLauncher;
	private Drawable mCloseIcon;
	private Drawable mOpenIcon;

	public FolderIconDock(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	static FolderIconDock fromXml(int resId, Launcher launcher, ViewGroup group, UserFolderInfo folderInfo) {
		final Drawable closeIcon = launcher.getDrawable("ic_launcher_folder", R.drawable.ic_launcher_folder);
		FolderIconDock icon = (FolderIconDock) launcher.createItemView(resId, group, folderInfo, closeIcon);
		icon.mCloseIcon = closeIcon;
		icon.mOpenIcon = launcher.getDrawable("ic_launcher_folder_open", R.drawable.ic_launcher_folder_open);
		icon.mInfo = folderInfo;
		icon.mLauncher = launcher;
		return icon;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mLauncher.mDragLayer.addDropTarget(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		mLauncher.mDragLayer.removeDropTarget(this);
		super.onDetachedFromWindow();
	}

	public boolean acceptDrop(DragSource source, View v, int x, int y, int xOffset, int yOffset, Object info,
			List<View> cells, boolean drop) {
		return UserFolder.acceptDrop(mLauncher, mInfo, source, v, info, drop);
	}

	public void onDrop(DragSource source, View v, int x, int y, int xOffset, int yOffset, Object info,
			List<View> cells, boolean drop) {
		UserFolder.addItem(mLauncher, mInfo, info);
	}

	public void onDragEnter(DragSource source, View v, int x, int y, int xOffset, int yOffset, Object info,
			List<View> cells) {
		if (UserFolder.accepts(mInfo, info)) {
			setImageDrawable(mOpenIcon);
		}
	}

	public void onDragExit(DragSource source, View v, int x, int y, int xOffset, int yOffset, Object info,
			List<View> cells, boolean accepted) {
		setImageDrawable(mCloseIcon);
	}

	public void onDragStart(DragSource source, View v, int x, int y, int xOffset, int yOffset, Object info,
			List<View> cells) {
	}

	public void onDragOver(DragSource source, View v, int x, int y, int xOffset, int yOffset, Object info,
			List<View> cells) {
	}

	public void onDragMoved(DragSource source, View v, int x, int y, int xOffset, int yOffset, Object info,
			List<View> cells) {
	}
}
