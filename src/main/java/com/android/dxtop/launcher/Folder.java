package com.android.dxtop.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An open folder: a title over the list or grid of its content, placed in a CellLayout over the whole
 * home grid. A tap on the title closes it.
 */
public class Folder extends LinearLayout implements View.OnClickListener {
	protected AbsListView mContent;
	protected TextView mTitle;
	protected Launcher mLauncher;
	protected DragController mDragger;
	protected FolderInfo mInfo;

	public Folder(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mContent = (AbsListView) findViewById(R.id.content);
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setOnClickListener(this);
	}

	public void onClick(View v) {
		mLauncher.closeFolder(this);
	}

	/**
	 * Opens the folder of the icon, or closes it when it is open already.
	 */
	static void toggle(Launcher launcher, FolderInfo info) {
		if (info.opened) {
			Folder folder = launcher.getWorkspace().getFolderForTag(info);
			if (folder != null) {
				launcher.closeFolder(folder);
				return;
			}
		}
		launcher.openFolder(info);
	}

	void bind(FolderInfo info) {
		mInfo = info;
		mTitle.setText(info.title);
		mTitle.setTextColor(mLauncher.getCustomColor(ThemeManager.COLOR_FOLDER_TITLE));
	}

	FolderInfo getInfo() {
		return mInfo;
	}

	void onOpen() {
		mContent.requestFocus();
	}

	void onClose() {
	}

	void notifyDataSetChanged() {
		((BaseAdapter) mContent.getAdapter()).notifyDataSetChanged();
	}

	boolean isScrolledToTop() {
		return !mContent.canScrollVertically(-1);
	}

	boolean isScrolledToBottom() {
		return !mContent.canScrollVertically(1);
	}
}
