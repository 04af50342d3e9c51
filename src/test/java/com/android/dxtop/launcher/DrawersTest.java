package com.android.dxtop.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.RectF;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.dxtop.launcher.database.DatabaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The app drawers as a user drives them: open, launch, sort, categories. */
@RunWith(RobolectricTestRunner.class)
public class DrawersTest extends HomeUser {
    static final String CALC = "com.android.calculator2/com.android.calculator2.Calculator";

    /** A tap on the picture of the apps drawer's handle, between the dial bar and the dock: the drawer slides open. */
    void openApps() {
        ImageView handle = (ImageView) launcher.findViewById(R.id.all_apps);
        RectF picture = new RectF(handle.getDrawable().getBounds());
        handle.getImageMatrix().mapRect(picture);
        float[] at = centre(handle);
        int[] xy = new int[2];
        handle.getLocationInWindow(xy);
        touch(new float[] { xy[0] + handle.getPaddingLeft() + picture.centerX(), at[1] }, false);
        assertTrue(launcher.getApplicationsDrawer().isOpened());
    }

    @Test
    public void drawerOpensListsAppsAndLaunchesTheTappedOne() {
        touch(launcher.findViewById(R.id.middle_dial_button), false);
        ApplicationSlidingDrawer drawer = launcher.getDialDrawer();
        assertTrue(drawer.isOpened());
        AppsGridView grid = (AppsGridView) launcher.findViewById(R.id.dial_bar_content_grid);
        for (String app : HomeScreen.APPS) {
            assertTrue(app, withText(grid, ComponentName.unflattenFromString(app).getClassName()) != null);
        }
        touch(withText(grid, "com.android.calculator2.Calculator"), false);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(CALC, started.getComponent().flattenToString());
        assertFalse(drawer.isOpened());
    }

    @Test
    public void sortDialogSwitchesToListByDate() {
        PackageManager pm = launcher.getPackageManager();
        shadowOf(pm).getInternalMutablePackageInfo("com.android.music").firstInstallTime = 2000;
        shadowOf(pm).getInternalMutablePackageInfo("com.android.camera").firstInstallTime = 1000;
        reload();
        menu(R.string.menu_all_apps_view, 2);
        openApps();
        ListView list = (ListView) launcher.findViewById(R.id.content_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, launcher.findViewById(R.id.content_grid).getVisibility());
        assertEquals("com.android.music", ((AppInfo) list.getItemAtPosition(0)).packageName);
        assertEquals("com.android.camera", ((AppInfo) list.getItemAtPosition(1)).packageName);
    }

    /** The apps drawer in the categories view, after a restart with the app in the category. */
    AppsCategoryExpandableListView categories(String app, String category) {
        DatabaseApp db = new DatabaseApp(launcher);
        db.setCategory(app, category);
        db.close();
        reload();
        menu(R.string.menu_all_apps_view, 1);
        openApps();
        return launcher.getApplicationsCategory();
    }

    @Test
    public void appDroppedOnCategoryHeaderMovesThere() {
        AppsCategoryExpandableListView list = categories(CALC, "Tools");
        float[] header = centre(withText(list, "Tools"));
        pickUp(withText(list, "com.android.camera.Camera"));
        dropAt(header);
        DatabaseApp db = new DatabaseApp(launcher);
        assertEquals("Tools", db.getCategories().get("com.android.camera/com.android.camera.Camera"));
        db.close();
        assertEquals(2, Launcher.sModel.getCategoryAdapter().entryMap.get("Tools").size());
    }

    @Test
    public void renamingCategoryRenamesItsHeader() {
        AppsCategoryExpandableListView list = categories(CALC, "Tools");
        withText(list, "Tools").performLongClick();
        choose(0);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.shortcut_name)).setText("Maths");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1000);
        assertTrue(withText(list, "Maths") != null);
        assertTrue(withText(list, "Tools") == null);
    }
}
