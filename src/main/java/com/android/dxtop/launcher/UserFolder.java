/*
 * Shows a user folder's contents in a grid and acts as both drag source and drop target,
 * registered with the drag layer while attached. A long press starts a drag of an item, the first
 * move of that drag closes the folder, and a successful drop elsewhere removes the item from the
 * folder's list. Items dropped in pass through accepts and are stored by addItem. These helpers
 * are static and take the folder info, so they work without an open folder.
 */
package com.android.dxtop.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

/**
 * An open user folder: its apps and shortcuts in a grid. A tap launches one, a long press drags it out,
 * and apps dropped on it go in.
 */
public class UserFolder extends Folder implements DragSource, DropTarget, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	/**
	 * The item being dragged out: set on a long press and cleared when the drop ends.
	 */
	private AppInfo mDragItem;

	public UserFolder(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	static UserFolder fromXml(Launcher launcher) {
		UserFolder folder = (UserFolder) LayoutInflater.from(launcher).inflate(R.layout.user_folder, null);
		folder.mLauncher = launcher;
		// Inflation cannot set the launcher or the dragger, so both are set here.
		folder.mDragger = launcher.mDragLayer;
		return folder;
	}

	@Override
	void bind(FolderInfo info) {
		super.bind(info);
		// The adapter shows the folder info's contents list itself, so every change to that list
		// needs notifyDataSetChanged.
		mContent.setAdapter(new ApplicationsAdapter(getContext(), ((UserFolderInfo) info).contents, false, false, true));
		mContent.setOnItemClickListener(this);
		mContent.setOnItemLongClickListener(this);
	}

	/**
	 * Apps and shortcuts that are not in the folder yet may go in.
	 */
	static boolean accepts(UserFolderInfo folder, Object dragInfo) {
		// dragInfo must be an ItemInfo. An item already in contents, by its contains test, is
		// refused, so nothing is added twice.
		final ItemInfo item = (ItemInfo) dragInfo;
		return (item.itemType == LauncherSettings.Favorites.ITEM_TYPE_APPLICATION
				|| item.itemType == LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT) && !folder.contents.contains(item);
	}

	/**
	 * A drop on the folder or its icon. A release that never moved opens the edit dialog, as on the workspace.
	 */
	static boolean acceptDrop(Launcher launcher, UserFolderInfo folder, DragSource source, View v, Object info,
			boolean drop) {
		// False means the release did not move, so the item goes to the edit dialog and nothing is
		// added.
		if (!drop) {
			launcher.showEditDialog(source, (ItemInfo) info, v);
			return false;
		}
		return accepts(folder, info);
	}

	/**
	 * Puts the dragged app in the folder and stores it there. One from all apps is copied.
	 */
	static void addItem(Launcher launcher, UserFolderInfo folder, Object dragInfo) {
		AppInfo item = (AppInfo) dragInfo;
		// A NO_ID container means the item is not stored in any container. Items from the desktop
		// or from another folder go in as the same object, so their existing row is moved rather
		// than copied.
		if (item.container == ItemInfo.NO_ID) {
			item = new AppInfo(item);
		}
		folder.add(item);
		// Stored with the folder's id as container, and screen and cells all 0.
		LauncherModel.addOrMoveItemInDatabase(launcher, item, folder.id, 0, 0, 0);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registered only while attached, so a closed folder takes no drops.
		mLauncher.mDragLayer.addDropTarget(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		mLauncher.mDragLayer.removeDropTarget(this);
		super.onDetachedFromWindow();
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		final AppInfo app = (AppInfo) parent.getItemAtPosition(position);
		mLauncher.animateLaunch(v);
		mLauncher.startFromDrawerSafely(app.intent);
	}

	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
		// Outside touch mode, for instance with a trackball, a long press does not start a drag.
		if (!v.isInTouchMode()) {
			return false;
		}
		mDragItem = (AppInfo) parent.getItemAtPosition(position);
		mDragger.startDrag(v, this, mDragItem, DragController.DRAG_ACTION_COPY);
		return true;
	}

	public void setDragger(DragController dragger) {
		mDragger = dragger;
	}

	/**
	 * An item dropped elsewhere has left the folder; its new place has stored it.
	 */
	public void onDropCompleted(View target, boolean success) {
		// A failed drop leaves the item in the folder. The drag item is cleared either way.
		if (success) {
			((UserFolderInfo) mInfo).remove(mDragItem);
			notifyDataSetChanged();
		}
		mDragItem = null;
	}

	public boolean acceptDrop(DragSource source, View v, int x, int y, int xOffset, int yOffset, Object info,
			List<View> cells, boolean drop) {
		return acceptDrop(mLauncher, (UserFolderInfo) mInfo, source, v, info, drop);
	}

	public void onDrop(DragSource source, View v, int x, int y, int xOffset, int yOffset, Object info,
			List<View> cells, boolean drop) {
		// The item is added and the grid is refreshed to show it.
		addItem(mLauncher, (UserFolderInfo) mInfo, info);
		notifyDataSetChanged();
	}

	/**
	 * The first move of a drag out of the folder closes it, so the drop can reach the screen below.
	 */
	public void onDragMoved(DragSource source, View v, int x, int y, int xOffset, int yOffset, Object info,
			List<View> cells) {
		// Only drags that started in this folder close it.
		if (source == this) {
			mLauncher.closeFolder(this);
		}
	}

	/**
	 * The folder gives no feedback while an item hovers; only drops and its own drags matter.
	 */
	public void onDragStart(DragSource source, View v, int x, int y, int xOffset, int yOffset, Object info,
			List<View> cells) {
	}

	public void onDragEnter(DragSource source, View v, int x, int y, int xOffset, int yOffset, Object info,
			List<View> cells) {
	}

	public void onDragOver(DragSource source, View v, int x, int y, int xOffset, int yOffset, Object info,
			List<View> cells) {
	}

	public void onDragExit(DragSource source, View v, int x, int y, int xOffset, int yOffset, Object info,
			List<View> cells, boolean accepted) {
	}
}
