/*
 * Folder item holding an ordered list of apps and shortcuts without duplicates.
 */
package com.android.dxtop.launcher;

import com.android.dxtop.launcher.LauncherSettings.Favorites;

import java.util.ArrayList;

/**
 * Represents a folder containing shortcuts or apps.
 */
class UserFolderInfo extends FolderInfo {
    /**
     * The applications and shortcuts in the folder.
     */
    ArrayList<AppInfo> contents = new ArrayList<AppInfo>();

    UserFolderInfo() {
        itemType = Favorites.ITEM_TYPE_USER_FOLDER;
    }

    /**
     * Add an app or shortcut
     */
    public void add(AppInfo item) {
        // contains compares by equals, so an item already present is ignored; the check scans the
        // whole list.
        if(!contents.contains(item)){
            contents.add(item);
        }
    }

    /**
     * Remove an app or shortcut. Does not change the DB.
     */
    public void remove(AppInfo item) {
        // Removes the first equal entry; an item that is not in the list leaves it unchanged.
        contents.remove(item);
    }
}
