/*
 * Makes folders and live folders through HomeUser's add menu, drags and dialogs, then checks each
 * result in the views on the current screen, in the model's info objects and in the favorites rows
 * of the launcher's provider. Many tests reload before checking, so what they test is what the
 * database keeps rather than state left in the running activity. Live folders get their rows from
 * RowsProvider, which Robolectric registers under the authority that the folder's content uri
 * names.
 */
package com.android.dxtop.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.LiveFolders;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 6: folders and live folders, as a user makes and uses them on a home screen. */
@RunWith(RobolectricTestRunner.class)
public class FoldersTest extends HomeUser {
    /** A tap on the folder icon: the content of the folder it opens. */
    AbsListView open(Class<?> icon) {
        find(icon).performClick();
        // Lets work posted by the click run before the open folder is read.
        idle();
        // The same lookup serves both FolderIcon and LiveFolderIcon, as the tests open both
        // through it.
        return (AbsListView) launcher.getWorkspace().getOpenFolder().findViewById(R.id.content);
    }

    /** A new folder on the current screen with the screen's first app dropped in it. */
    UserFolderInfo folderWithApp() {
        // Add entry 3 makes a new folder, which find(FolderIcon.class) then returns.
        add(3);
        FolderIcon icon = (FolderIcon) find(FolderIcon.class);
        // The first BubbleTextView on the screen is the app that goes into the folder.
        drag(find(BubbleTextView.class), icon);
        // The icon's tag is the folder's model object, whose contents and id the tests check
        // against the database.
        return (UserFolderInfo) icon.getTag();
    }

    @Test
    public void aNewFolderOpensAndCloses() {
        add(3);
        View icon = find(FolderIcon.class);
        icon.performClick();
        Folder folder = launcher.getWorkspace().getOpenFolder();
        assertNotNull(folder);
        // Tapping the open folder's title closes it, so the workspace no longer reports an open
        // folder.
        folder.findViewById(R.id.title).performClick();
        assertNull(launcher.getWorkspace().getOpenFolder());
    }

    @Test
    public void anAppDroppedOnAFolderIsInsideAfterAReload() {
        View app = find(BubbleTextView.class);
        // The title is read before the move, while the app still sits loose on the screen.
        CharSequence title = ((ItemInfo) app.getTag()).title;
        folderWithApp();
        reload();
        // After the restart the app is no longer loose on the screen, only in the folder.
        assertFalse(screenText().contains(title));
        AbsListView content = open(FolderIcon.class);
        assertEquals(1, content.getCount());
        assertEquals(title, ((AppInfo) content.getItemAtPosition(0)).title);
    }

    @Test
    public void anAppAddedToAFolderInItsEditDialogMovesInside() {
        View app = find(BubbleTextView.class);
        ItemInfo info = (ItemInfo) app.getTag();
        add(3);
        touch(app, true); // a long press released without a move: the edit dialog
        // The edit dialog's add-to-folder entry leads to a list of folders, where the new folder
        // appears under the default folder name.
        choose(launcher.getString(R.string.edit_shortcut_add_to_folder));
        choose(launcher.getString(R.string.folder_name));
        assertFalse(screenText().contains(info.title));
        // The item has left the model's desktop items before any reload; the reload then shows the
        // database agrees.
        assertFalse(Launcher.getModel().getDesktopItems().contains(info));
        reload();
        assertFalse(screenText().contains(info.title));
        AbsListView content = open(FolderIcon.class);
        assertEquals(1, content.getCount());
        assertEquals(info.title, ((AppInfo) content.getItemAtPosition(0)).title);
    }

    @Test
    public void anItemDraggedOutOfAFolderLeavesIt() {
        CharSequence title = ((ItemInfo) find(BubbleTextView.class).getTag()).title;
        UserFolderInfo folder = folderWithApp();
        AbsListView content = open(FolderIcon.class);
        // Picking up a row from the folder closes the folder at once, so the drop lands on the
        // workspace behind it.
        pickUp(content.getChildAt(0));
        assertNull(launcher.getWorkspace().getOpenFolder());
        dropAt(centre(launcher.getWorkspace().getChildAt(launcher.getWorkspace().getCurrentScreen())));
        assertTrue(folder.contents.isEmpty());
        // No favorites row names the folder's id as its container any more.
        assertEquals(0, rows("container=?", String.valueOf(folder.id)));
        reload();
        // After the restart the folder is still empty and the app is back loose on the screen.
        assertEquals(0, open(FolderIcon.class).getCount());
        assertTrue(screenText().contains(title));
    }

    @Test
    public void deletingAFolderDeletesItsContents() {
        UserFolderInfo folder = folderWithApp();
        // The count includes the folder's row and the row of the app inside it.
        int before = rows(null);
        delete(find(FolderIcon.class));
        assertNull(find(FolderIcon.class));
        assertEquals(0, rows("container=?", String.valueOf(folder.id)));
        // Exactly two rows go: the folder's own and its one app's.
        assertEquals(before - 2, rows(null));
    }

    /** A live folder's provider: two rows. */
    public static class RowsProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The id, name and description columns are what the live folder reads; each row's id
            // is appended to the base intent's uri when that row is clicked.
            MatrixCursor c = new MatrixCursor(new String[] { "_id", LiveFolders.NAME, LiveFolders.DESCRIPTION });
            c.addRow(new Object[] { 1, "First row", "one" });
            c.addRow(new Object[] { 2, "Second row", "two" });
            // Returns the same two rows whatever uri, projection, selection or sort is asked for.
            return c;
        }

        /**
         * Only query is used by the test; the other operations change nothing.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void aLiveFolderListsItsProvidersRows() {
        // The authority registered here is the one the content uris below name, so the live
        // folder's query reaches this provider.
        Robolectric.setupContentProvider(RowsProvider.class, "dxtop.test.rows");
        // Add entry 4 starts an activity to pick a live folder; sending back this intent stands
        // for the user choosing the Rows creator.
        add(4);
        shadowOf(launcher).receiveResult(shadowOf(launcher).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent(LiveFolders.ACTION_CREATE_LIVE_FOLDER).setClassName("dxtop.test", "dxtop.test.Rows"));
        // The launcher then starts the chosen creator by its class name.
        Intent create = shadowOf(launcher).getNextStartedActivity();
        assertEquals("dxtop.test.Rows", create.getComponent().getClassName());
        // The creator's reply gives the folder's name, the uri to list, the base intent for
        // clicked rows and list display mode.
        shadowOf(launcher).receiveResult(create, Activity.RESULT_OK, new Intent()
                .setData(Uri.parse("content://dxtop.test.rows/items"))
                .putExtra(LiveFolders.EXTRA_LIVE_FOLDER_NAME, "Rows")
                .putExtra(LiveFolders.EXTRA_LIVE_FOLDER_BASE_INTENT,
                        new Intent(Intent.ACTION_VIEW, Uri.parse("content://dxtop.test.rows/items")))
                .putExtra(LiveFolders.EXTRA_LIVE_FOLDER_DISPLAY_MODE, LiveFolders.DISPLAY_MODE_LIST));
        idle();
        AbsListView content = open(LiveFolderIcon.class);
        assertEquals(2, content.getCount());
        View row = content.getChildAt(1);
        assertEquals("Second row", ((TextView) row.findViewById(R.id.name)).getText().toString());
        content.performItemClick(row, 1, content.getItemIdAtPosition(1));
        assertEquals("content://dxtop.test.rows/items/2",
                shadowOf(launcher).getNextStartedActivity().getDataString());
    }

    @Test
    public void aFolderTakesOnlyAppsAndShortcuts() {
        add(3);
        // Add entry 5 and then dialog entry 0 put an AnalogClock on the screen beside the new
        // folder.
        add(5);
        choose(0);
        FolderIcon icon = (FolderIcon) find(FolderIcon.class);
        drag(find(AnalogClock.class), icon);
        // The clock is still on the screen after the drop, and neither the folder's contents nor
        // the database gained anything.
        assertNotNull(find(AnalogClock.class));
        assertTrue(((UserFolderInfo) icon.getTag()).contents.isEmpty());
        assertEquals(0, rows("container=?", String.valueOf(((ItemInfo) icon.getTag()).id)));
    }
}
