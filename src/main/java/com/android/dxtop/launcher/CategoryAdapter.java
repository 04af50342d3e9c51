/*
 * Feeds an expandable list of app categories. Each group is a category name from entryMap, kept in
 * groupNames in DatabaseApp.categoryComparator order, and each child is one grid row of up to
 * `columns` apps. Two list views may be attached, the drawer list and the dial-bar list; the
 * dial-bar one takes the header click handlers and, when both are attached, the dragger of new
 * rows. The group whose name is null gets a zero-height header and is expanded again on attach and
 * after each data change. Grids handed out are remembered until cleanupChildren releases them.
 */
package com.android.dxtop.launcher;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.android.dxtop.launcher.database.DatabaseApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class CategoryAdapter extends BaseExpandableListAdapter {

	/**
	 * Maps a category name to its apps. It may hold a null key, which becomes the unnamed group
	 * with no visible header.
	 */
	HashMap<String, ArrayList<AppInfo>> entryMap;

	/**
	 * Every grid returned by getChildView, kept so cleanupChildren can release them; being a set,
	 * it lists a recycled grid only once.
	 */
	HashSet<AppsAllGridView> allGridViews = new HashSet<AppsAllGridView>();
	/**
	 * Group positions index into this array, and getChildrenCount and getChildView look each name
	 * up in entryMap, so every name here needs a list in the map.
	 */
	public String[] groupNames;

	AppsCategoryExpandableListView mListView;
	AppsCategoryExpandableListView mDialBarListView;

	/**
	 * Apps per child row: six in landscape and five in portrait at construction, changed later
	 * only by setColumns.
	 */
	private int columns = Launcher.isLandscape() ? 6 : 5;

	public CategoryAdapter(HashMap<String, ArrayList<AppInfo>> entryMap) {
		this.entryMap = entryMap;
		groupNames = entryMap.keySet().toArray(new String[0]);
		Arrays.sort(groupNames, DatabaseApp.categoryComparator);
	}

	/**
	 * Appends the app to its category's list, creating the list if needed. groupNames is not
	 * touched, so a new category appears only after groupSort.
	 */
	void add(AppInfo app) {
		ArrayList<AppInfo> list = entryMap.get(app.category);
		if (list == null) {
			list = new ArrayList<AppInfo>();
			entryMap.put(app.category, list);
		}
		list.add(app);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childrenIndex, boolean isLastChild, View convertView, ViewGroup parent) {
		AppsAllGridView grid;
		// A new row is themed and given a dragger only once; a recycled row keeps what it got when
		// it was created.
		if (convertView == null) {
			convertView = Launcher.thisInstance.mInflater.inflate(R.layout.item_row, parent, false);
			grid = (AppsAllGridView) convertView;
			grid.setSelector(Launcher.thisInstance.getGridSelector());
			grid.setBackgroundColor(ThemeManager.drawerFontColorBackground);
			grid.useMoreIcons(true, true);
			if (mListView != null)
				grid.setDragger(mListView.mDragger);
			// This runs after the drawer list's dragger is set, so when both lists are attached
			// the dial-bar dragger wins.
			if (mDialBarListView != null)
				grid.setDragger(mDialBarListView.mDragger);

		} else {
			grid = (AppsAllGridView) convertView;
		}

		convertView.setFocusable(false);

		ArrayList<AppInfo> appShortcuts = new ArrayList<AppInfo>();
		// A new adapter is built on every bind instead of reusing the one already on a recycled
		// grid.
		ApplicationsAdapter apps = new ApplicationsAdapter(Launcher.thisInstance, appShortcuts, false, false, false);
		grid.setAdapter(apps);
		List<AppInfo> values = entryMap.get(groupNames[groupPosition]);

		// each child row holds one row of the group's apps
		int listStartIndex = childrenIndex * columns;
		int listEndIndex = (childrenIndex + 1) * columns;

		// Example: with 11 apps and 5 columns, row 2 spans indices 10 to 14, but the size check
		// stops it after index 10.
		for (int i = listStartIndex; i < listEndIndex && i < values.size(); i++) {
			apps.add(values.get(i));
		}
		allGridViews.add(grid);
		return convertView;
	}

	/**
	 * Rounds up so a partial last row still counts: 11 apps with 5 columns give (11 + 4) / 5 = 3
	 * rows, and 10 apps give 2.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		int size = entryMap.get(groupNames[groupPosition]).size();
		return (size + columns - 1) / columns;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupNames[groupPosition];
	}

	@Override
	public int getGroupCount() {
		return groupNames.length;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		TextView textView;
		if (convertView == null) {
			// The cast below requires item_header's root to be a CategoryHeader. The header is
			// registered as a drop target only when it is inflated, so a recycled header is not
			// added twice.
			convertView = Launcher.thisInstance.mInflater.inflate(R.layout.item_header, parent, false);
			textView = (TextView) convertView;
			textView.setTypeface(Launcher.drawerFontFace);
			textView.setFocusable(false);
			// An app dropped on the header moves to its category.
			Launcher.thisInstance.mDragLayer.addDropTarget((CategoryHeader) convertView);
		} else {
			textView = (TextView) convertView;
		}
		// The dial-bar list takes the header clicks only when it is attached.
		AppsCategoryExpandableListView headerListener = mDialBarListView != null ? mDialBarListView : mListView;
		textView.setOnLongClickListener(headerListener);
		textView.setOnClickListener(headerListener);
		String source = (String) getGroup(groupPosition);
		textView.setText(source);
		// CategoryHeader.onLayout checks this tag: a null tag collapses the header to zero height,
		// and any name keeps it at CategoryHeader.SIZE.
		textView.setTag(source);
		if (source == null) {
			textView.setVisibility(View.GONE);
			textView.setBackgroundDrawable(null);
			textView.setPadding(0, 0, 0, 0);
			textView.setTextSize(0f);
			textView.setHeight(0);
		} else {
			textView.setVisibility(View.VISIBLE);
			textView.setPadding(0, 0, 0, 0);
			textView.setBackgroundDrawable(Launcher.thisInstance.getCategorySelector());
			// Set after the background, so these values replace any padding the selector drawable
			// applies.
			textView.setPadding(CategoryHeader.SIZE, 5, 15, 5);
			textView.setTextSize(Launcher.drawerFontSize * 1.2f);
			textView.setHeight(CategoryHeader.SIZE);
			textView.setTextColor(Launcher.thisInstance.getCustomColor(ThemeManager.COLOR_CATEGORY_TEXT));
		}
		// Requests a new layout pass so onLayout applies the height rule for the new tag, even
		// when a recycled view keeps the same size.
		textView.forceLayout();
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * After each change, the null group is expanded again in every attached list. expandGroup
	 * failures are ignored, so a stale position cannot break the notify.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();

		if (mListView != null) {
			for (int i = 0; i < getGroupCount(); i++) {
				if (getGroup(i) != null)
					continue;
				try {
					mListView.expandGroup(i);
				} catch (Exception ignore) {
				}
			}
		}
		if (mDialBarListView != null) {
			for (int i = 0; i < getGroupCount(); i++) {
				if (getGroup(i) != null)
					continue;
				try {
					mDialBarListView.expandGroup(i);
				} catch (Exception ignore) {
				}
			}
		}
	}

	@Override
	public void onGroupCollapsed (int groupPosition) {
		// the unnamed group can't be collapsed
		if (getGroup(groupPosition) == null)
			return;
		super.onGroupCollapsed(groupPosition);
	}
	
	/**
	 * Empties the map and groupNames so getGroupCount reports zero. Grids already handed out are
	 * left for cleanupChildren.
	 */
	public void clear() {
		entryMap.clear();
		groupNames = new String[0];
	}

	/**
	 * Empties each remembered grid's adapter, drops its texture, dragger and adapter, and removes
	 * its child views, then forgets all the grids. Later getChildView calls start a new set.
	 */
	public void cleanupChildren() {
		for (AppsAllGridView grid : allGridViews) {
			ApplicationsAdapter adapter = (ApplicationsAdapter) grid.getAdapter();
			adapter.clear();
			adapter.notifyDataSetChanged();
			grid.mTexture = null;
			grid.setDragger(null);
			grid.setAdapter(null);
			grid.removeAllViewsInLayout();
			if (Launcher.thisInstance.landscapeOrientation) {
			}
		}

		allGridViews.clear();
	}

	/**
	 * Unlike the notify path, this expands every group, named or not, and lets expandGroup
	 * exceptions propagate.
	 */
	public void expandAll() {
		if (mListView != null) {
			for (int i = 0; i < getGroupCount(); i++) {
				mListView.expandGroup(i);
			}
		}
		if (mDialBarListView != null) {
			for (int i = 0; i < getGroupCount(); i++) {
				mDialBarListView.expandGroup(i);
			}
		}
	}
	
	public void groupSort() {
		// drop empty categories, sort the apps of the remaining ones and rebuild the group names
		Iterator<String> it = entryMap.keySet().iterator();
		while (it.hasNext()) {
			String name = it.next();
			ArrayList<AppInfo> list = entryMap.get(name);
			if (list.size() == 0) {
				it.remove();
				continue;
			}
			Collections.sort(list, LauncherModel.mAppSorter);
		}
		groupNames = entryMap.keySet().toArray(new String[0]);
		Arrays.sort(groupNames, DatabaseApp.categoryComparator);
	}
	
	/**
	 * Removes the app from whichever category holds it. An emptied category and groupNames stay as
	 * they are until groupSort, and no change is notified here.
	 */
	public void remove(AppInfo appInfo) {
		for (ArrayList<AppInfo> list : entryMap.values()) {
			list.remove(appInfo);
		}
	}

	/**
	 * Does nothing when the old category has no list.
	 */
	public void renameCategory(String oldCategory, String newCategory) {
		ArrayList<AppInfo> list = entryMap.get(oldCategory);
		if (list != null && list != entryMap.get(newCategory)) {
			// Renaming onto another existing category merges both lists (onto itself changes
			// nothing). groupSort then re-sorts the merged list and rebuilds groupNames.
			ArrayList<AppInfo> groupChildren = entryMap.get(newCategory);
			if (groupChildren == null) {
				groupChildren = new ArrayList<AppInfo>();
				entryMap.put(newCategory, groupChildren);
			}
			entryMap.remove(oldCategory);
			groupChildren.addAll(list);
			groupSort();
			notifyDataSetChanged();
		}
	}

	/**
	 * Uses notifyDataSetInvalidated rather than notifyDataSetChanged, because every group's row
	 * count and row contents depend on columns.
	 */
	public void setColumns(int columns) {
		this.columns = columns;
		notifyDataSetInvalidated();
	}

	/**
	 * Attaching expands the unnamed group at once. After passing null, the next header bind falls
	 * back to the drawer list for clicks.
	 */
	void setDialBarListView(AppsCategoryExpandableListView dialBarListView) {
		this.mDialBarListView = dialBarListView;
		if (dialBarListView != null) {
			for (int i = 0; i < getGroupCount(); i++) {
				if (getGroup(i) != null)
					continue;
				dialBarListView.expandGroup(i);
			}
		}
	}

	/**
	 * Does for the drawer list what setDialBarListView does for the dial-bar list.
	 */
	void setListView(AppsCategoryExpandableListView listView) {
		this.mListView = listView;
		if (listView != null) {
			for (int i = 0; i < getGroupCount(); i++) {
				if (getGroup(i) != null)
					continue;
				listView.expandGroup(i);
			}
		}
	}
}
