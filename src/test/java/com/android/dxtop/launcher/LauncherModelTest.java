/*
 * Checks the launcher's data layer: desktop items written and deleted through LauncherModel's
 * static database methods come back in the right places after reload(), and the drawers list what
 * the package manager reports. Hidden apps and categories are stored and must survive a reload
 * too. Launcher.mHideShowState is static and one test changes it, so an @After method puts it back
 * to 1 before the next test runs. drawerApp() hands out cached drawer entries in the same form a
 * drag from the drawer would.
 */
package com.android.dxtop.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher's data: desktop items in LauncherProvider, the drawers' apps from the package manager. */
@RunWith(RobolectricTestRunner.class)
public class LauncherModelTest extends HomeUser {
    /**
     * Two apps from the package manager that several tests use.
     */
    static final ComponentName CAMERA = new ComponentName("com.android.camera", "com.android.camera.Camera");
    static final ComponentName EMAIL = new ComponentName("com.android.email", "com.android.email.activity.Welcome");

    /**
     * The hidden-apps test sets the static state to -1, and without this reset the next test's
     * drawer would list only hidden apps.
     */
    @After
    public void visibleApps() {
        Launcher.mHideShowState = 1;
    }

    /**
     * The drawer's class names in adapter order, read through the model's applications adapter.
     */
    static List<String> drawer() {
        List<String> names = new ArrayList<String>();
        ApplicationsAdapter adapter = Launcher.getModel().getApplicationsAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(adapter.getItem(i).intent.getComponent().getClassName());
        }
        return names;
    }

    /** A drawer app, as a drag from the drawer hands it over (container -1). */
    static AppInfo drawerApp(ComponentName name) {
        // Cached entries still have container NO_ID; the check guards tests that expect to pass a
        // drawer copy.
        AppInfo app = Launcher.getModel().getAppFromCache(name);
        assertEquals(ItemInfo.NO_ID, app.container);
        return app;
    }

    @Test
    public void itemsAreFoundWhereTheDatabaseSays() {
        // A folder on the left screen holding a copy of the camera, the email app in the dock.
        UserFolderInfo folder = new UserFolderInfo();
        folder.title = "Games";
        // Container -100 is the desktop, as the first value read back by stored() confirms; the
        // folder goes to cell (1,1) of the left screen.
        LauncherModel.addOrMoveItemInDatabase(launcher, folder, -100L, Workspace.SCREEN_LEFT, 1, 1);
        UserFolder.addItem(launcher, folder, drawerApp(CAMERA));
        // The copy constructor keeps the cached drawer entry from being given the dock position
        // and a row id.
        AppInfo email = new AppInfo(drawerApp(EMAIL));
        LauncherModel.addOrMoveItemInDatabase(launcher, email, -100L, Dockspace.DOCK_SCREEN, 2, 0);
        // stored() gives the row's container, screen, cellX and cellY in that order.
        assertArrayEquals(new long[] { -100, Dockspace.DOCK_SCREEN, 2, 0 }, stored(email.id));
        // The calculator moves to the right screen; the settings leave the dock.
        AppInfo calculator = (AppInfo) find(screen(Workspace.SCREEN_TOP), CALCULATOR).getTag();
        LauncherModel.addOrMoveItemInDatabase(launcher, calculator, -100L, Workspace.SCREEN_RIGHT, 3, 0);
        View settings = find(launcher.getDockspace().getCellLayout(), "com.android.settings.Settings");
        LauncherModel.deleteItemFromDatabase(launcher, (ItemInfo) settings.getTag());

        // A reload reads everything back from the database, so the checks below see only what was
        // stored.
        reload();
        CellLayout left = screen(Workspace.SCREEN_LEFT);
        assertEquals(1, left.getChildCount());
        assertTrue(left.getChildAt(0) instanceof FolderIcon);
        UserFolderInfo loaded = (UserFolderInfo) left.getChildAt(0).getTag();
        assertEquals("Games", loaded.title);
        assertEquals(1, loaded.contents.size());
        assertEquals(CAMERA, loaded.contents.get(0).intent.getComponent());
        // Each folder item's container is the folder's own row id.
        assertEquals(loaded.id, loaded.contents.get(0).container);
        assertShown(launcher.getDockspace().getCellLayout(), EMAIL.getClassName(), 2, 0);
        assertNull(find(launcher.getDockspace().getCellLayout(), "com.android.settings.Settings"));
        assertNull(find(screen(Workspace.SCREEN_TOP), CALCULATOR));
        assertShown(screen(Workspace.SCREEN_RIGHT), CALCULATOR, 3, 0);

        // Emptying the folder deletes its apps' rows.
        LauncherModel.deleteUserFolderContentsFromDatabase(launcher, loaded);
        assertNull(stored(loaded.contents.get(0).id));
        assertEquals(-100L, stored(loaded.id)[0]);
    }

    @Test
    public void appsComeFromThePackageManagerWithHiddenAppsApart() {
        List<String> all = drawer();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Every activity that answers MAIN/LAUNCHER is in the drawer, including this app's own
        // AppLauncherActivity.
        assertEquals(launcher.getPackageManager().queryIntentActivities(main, 0).size(), all.size());
        assertTrue(all.contains(CAMERA.getClassName()) && all.contains(AppLauncherActivity.class.getName()));

        // Hiding takes the app out of the drawer at once, one fewer than before.
        Launcher.getModel().setHidden(launcher, drawerApp(CAMERA), true);
        assertFalse(drawer().contains(CAMERA.getClassName()));
        assertEquals(all.size() - 1, drawer().size());

        // Hidden apps stay apart after a restart; the hidden list shows only them.
        reload();
        assertFalse(drawer().contains(CAMERA.getClassName()));
        // State -1 selects the hidden list; the loader runs again so the adapter is rebuilt for
        // that state.
        Launcher.mHideShowState = -1;
        Launcher.getModel().startApplicationsLoader(launcher);
        assertEquals(List.of(CAMERA.getClassName()), drawer());
    }

    @Test
    public void aCategorySurvivesAReload() {
        // The category is stored with the app, so after reload the adapter maps "Photo" to the
        // reloaded cached entry.
        Launcher.getModel().setCategory(drawerApp(CAMERA), "Photo");
        reload();
        CategoryAdapter categories = Launcher.getModel().getCategoryAdapter();
        assertEquals(List.of(Launcher.getModel().getAppFromCache(CAMERA)), categories.entryMap.get("Photo"));
        // Back to no category, also after a reload.
        Launcher.getModel().setCategory(Launcher.getModel().getAppFromCache(CAMERA), "");
        reload();
        assertNull(Launcher.getModel().getCategoryAdapter().entryMap.get("Photo"));
    }
}
