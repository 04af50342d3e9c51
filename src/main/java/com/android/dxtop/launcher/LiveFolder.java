/*
 * Shows an open live folder. fromXml picks the list or grid layout from the folder's display mode,
 * and bind queries the folder's content uri and hands the cursor to an adapter that uses row
 * layouts of the same kind. The cursor stays open from bind until onClose closes it. onItemClick
 * works out an intent for the tapped row and starts it through the launcher.
 */
package com.android.dxtop.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.LiveFolders;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.URISyntaxException;

/**
 * An open live folder: the rows of its content provider, as a grid or a list. A tap starts the row's intent,
 * or the folder's base intent for the row.
 */
public class LiveFolder extends Folder implements AdapterView.OnItemClickListener {
	/**
	 * Opened by bind and closed by onClose. It is null before bind, and also when the query
	 * returns null.
	 */
	private Cursor mCursor;

	public LiveFolder(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Inflation cannot set the launcher, so it is set here; the folder shows nothing until bind is
	 * called.
	 */
	static LiveFolder fromXml(Launcher launcher, FolderInfo folderInfo) {
		final int layout = ((LiveFolderInfo) folderInfo).displayMode == LiveFolders.DISPLAY_MODE_LIST
				? R.layout.live_folder_list : R.layout.live_folder_grid;
		LiveFolder folder = (LiveFolder) LayoutInflater.from(launcher).inflate(layout, null);
		folder.mLauncher = launcher;
		return folder;
	}

	@Override
	void bind(FolderInfo info) {
		super.bind(info);
		final LiveFolderInfo liveFolder = (LiveFolderInfo) info;
		// A null projection asks for every column, so the adapter can look up optional columns
		// such as the description and icons by name.
		mCursor = getContext().getContentResolver().query(liveFolder.uri, null, null, null, null);
		// The list flag comes from the same display mode test as fromXml, so the row layout always
		// matches the folder's layout.
		mContent.setAdapter(new LiveFolderAdapter(getContext(), mCursor,
				liveFolder.displayMode == LiveFolders.DISPLAY_MODE_LIST));
		mContent.setOnItemClickListener(this);
	}

	@Override
	void onClose() {
		// The query may have returned null, or bind may never have run.
		if (mCursor != null) {
			mCursor.close();
		}
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// On a CursorAdapter this is the shared cursor, moved to the tapped row.
		final Cursor c = (Cursor) parent.getItemAtPosition(position);
		final LiveFolderInfo info = (LiveFolderInfo) mInfo;
		Intent intent = null;
		// The row's own intent wins. If its text does not parse, nothing starts at all; the base
		// intent is not tried in that case.
		final int intentIndex = c.getColumnIndex(LiveFolders.INTENT);
		if (intentIndex >= 0 && !c.isNull(intentIndex)) {
			try {
				intent = Intent.parseUri(c.getString(intentIndex), 0);
			} catch (URISyntaxException e) {
			}
		} else if (info.baseIntent != null) {
			intent = new Intent(info.baseIntent);
			if (intent.getData() != null) {
				intent.setData(Uri.withAppendedPath(intent.getData(), String.valueOf(id)));
			}
		}
		// Null when the row has no intent and the folder has no base intent, or when the row's
		// intent failed to parse.
		if (intent != null) {
			mLauncher.startFromDrawerSafely(intent);
		}
	}

	/**
	 * A row's name and description, and its icon: the bitmap column, else the icon resource of the named
	 * package, else the folder's own icon.
	 */
	private class LiveFolderAdapter extends CursorAdapter {
		/**
		 * True for DISPLAY_MODE_LIST. It picks the row layout and how bindView fills it in.
		 */
		private final boolean mList;

		LiveFolderAdapter(Context context, Cursor c, boolean list) {
			super(context, c, 0);
			mList = list;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// List rows use apps_list, with name, description and icon views; grid cells use
			// application_boxed, a single TextView.
			return LayoutInflater.from(context).inflate(mList ? R.layout.apps_list : R.layout.application_boxed,
					parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The name column is required: if it is missing, getColumnIndexOrThrow throws.
			final String name = cursor.getString(cursor.getColumnIndexOrThrow(LiveFolders.NAME));
			final Drawable icon = loadIcon(context, cursor);
			if (mList) {
				final TextView nameView = (TextView) view.findViewById(R.id.name);
				final TextView description = (TextView) view.findViewById(R.id.description);
				// The description is optional. Without the column, the text is set to null and the
				// view shows nothing.
				final int descriptionIndex = cursor.getColumnIndex(LiveFolders.DESCRIPTION);
				nameView.setText(name);
				description.setText(descriptionIndex >= 0 ? cursor.getString(descriptionIndex) : null);
				description.setTextColor(context.getResources().getColor(R.color.live_folder_description_color));
				((ImageView) view.findViewById(R.id.icon)).setImageDrawable(icon);
				ThemeManager.skinLiveFolder(nameView);
			} else {
				// The grid layout's root view is itself the TextView, with the icon drawn above
				// the name.
				final TextView textView = (TextView) view;
				textView.setText(name);
				textView.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
				ThemeManager.skinGrid(textView);
			}
		}

		private Drawable loadIcon(Context context, Cursor cursor) {
			// Icon lookup order: the bitmap column first, then the package and resource pair, then
			// the folder's own icon. Each step needs its columns to exist and to be non-null.
			final int bitmapIndex = cursor.getColumnIndex(LiveFolders.ICON_BITMAP);
			if (bitmapIndex >= 0 && !cursor.isNull(bitmapIndex)) {
				final byte[] data = cursor.getBlob(bitmapIndex);
				return new BitmapDrawable(context.getResources(), BitmapFactory.decodeByteArray(data, 0, data.length));
			}
			final int packageIndex = cursor.getColumnIndex(LiveFolders.ICON_PACKAGE);
			final int resourceIndex = cursor.getColumnIndex(LiveFolders.ICON_RESOURCE);
			if (packageIndex >= 0 && resourceIndex >= 0 && !cursor.isNull(packageIndex)
					&& !cursor.isNull(resourceIndex)) {
				try {
					final Resources res = context.getPackageManager().getResourcesForApplication(
							cursor.getString(packageIndex));
					// With no type or package given, the name must be fully qualified, such as
					// package:drawable/entry. A name that is not found gives 0 and falls through
					// to the folder icon.
					final int id = res.getIdentifier(cursor.getString(resourceIndex), null, null);
					if (id != 0) {
						return res.getDrawable(id);
					}
				} catch (Exception e) {
				}
			}
			// Any failure to load the package's resources also lands here.
			return LiveFolderIcon.getIcon(mLauncher, (LiveFolderInfo) mInfo);
		}
	}
}
