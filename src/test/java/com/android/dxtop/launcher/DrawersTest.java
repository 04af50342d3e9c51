/*
 * Drives the launcher's sliding drawers with real touch events sent to the window, starting from
 * the fresh launcher and the tap, drag, menu and reload helpers that HomeUser gives each test.
 * Handle taps are aimed at the drawn picture of each handle, which picture() works out, not at the
 * handle view's bounds, so the tests check that the visible image takes the touch. opened() reads
 * all four drawers at once and also asserts that no more than one is open. Some tests first change
 * stored state (install times, categories, installed apps) and then call reload, so the restarted
 * launcher rebuilds its lists from that state.
 */
package com.android.dxtop.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The app drawers as a user drives them: open, launch, sort, categories. */
@RunWith(RobolectricTestRunner.class)
public class DrawersTest extends HomeUser {
    /**
     * The calculator in the full form that ComponentName.flattenToString produces, compared with
     * started intents and used as the app's key in the category database.
     */
    static final String CALC = "com.android.calculator2/com.android.calculator2.Calculator";

    /** The picture that a drawer's handle shows, in the window. */
    RectF picture(int handle) {
        ImageView image = (ImageView) launcher.findViewById(handle);
        // Starts from the drawable's own bounds, which are in drawable coordinates until the image
        // matrix maps them into the view.
        RectF picture = new RectF(image.getDrawable().getBounds());
        // mapRect applies the view's scale and offset to the rectangle in place, so a picture
        // smaller than its view lands where it is actually drawn.
        image.getImageMatrix().mapRect(picture);
        int[] xy = new int[2];
        image.getLocationInWindow(xy);
        // The image matrix works inside the padding, so the padding is added along with the window
        // location; e.g. a view at (100, 800) with left padding 10 and a mapped left of 5 gives a
        // window left of 115.
        picture.offset(xy[0] + image.getPaddingLeft(), xy[1] + image.getPaddingTop());
        return picture;
    }

    void tapPicture(int handle) {
        // Both coordinates are worked out before the touch is sent, so they come from the same
        // layout.
        touch(new float[] { picture(handle).centerX(), picture(handle).centerY() }, false);
    }

    /** A tap on the picture of the apps drawer's handle, between the dial bar and the dock: the drawer slides open. */
    void openApps() {
        tapPicture(R.id.all_apps);
        // Fails here if the tap missed, rather than in a later step that needs the open drawer.
        assertTrue(launcher.getApplicationsDrawer().isOpened());
    }

    /** The id of the one drawer that is open, or 0. */
    int opened() {
        // Stays 0 when every drawer is closed; resource ids are never 0, so 0 cannot be mistaken
        // for a drawer.
        int open = 0;
        for (int id : new int[] { R.id.drawer, R.id.drawerRecent, R.id.drawer_dial, R.id.drawer_dial_recent }) {
            if (((SlidingDrawer) launcher.findViewById(id)).isOpened()) {
                // A second open drawer fails the test here, so the id returned is the only open
                // one.
                assertEquals(0, open);
                open = id;
            }
        }
        return open;
    }

    @Test
    public void eachHandleOpensItsOwnDrawerAndClosesItInBothOrientations() {
        // The same checks run in portrait first, then again after a switch to landscape.
        for (String turn : new String[] { "port", "land" }) {
            if (turn.equals("land")) {
                // "+land" adds the landscape qualifier to the current ones; configurationChange
                // applies it to the activity, and a second of idle time lets the new layout settle
                // before any touch is aimed.
                RuntimeEnvironment.setQualifiers("+land");
                controller.configurationChange();
                idle(1000);
            }
            // Each pair is a drawer's id and the id of the image its handle shows.
            int[][] handles = { { R.id.drawer, R.id.all_apps }, { R.id.drawerRecent, R.id.all_apps_recent } };
            for (int[] handle : handles) {
                // End 0 taps one pixel inside the picture's top-left corner and end 1 one pixel
                // inside its bottom-right corner, so the whole drawn picture must open the drawer,
                // not only its middle.
                for (int end = 0; end < 2; end++) {
                    RectF at = picture(handle[1]);
                    touch(end == 0 ? new float[] { at.left + 1, at.top + 1 } : new float[] { at.right - 1, at.bottom - 1 },
                            false);
                    assertEquals(turn, handle[0], opened());
                    // A tap on the same picture closes the drawer again, leaving none open for the
                    // next pass.
                    tapPicture(handle[1]);
                    assertEquals(turn, 0, opened());
                }
            }
            // The dial drawer opens from the middle dial button and closes from the centre of its
            // own handle view, not from a picture.
            touch(launcher.findViewById(R.id.middle_dial_button), false);
            assertEquals(turn, R.id.drawer_dial, opened());
            touch(launcher.getDialDrawer().getHandle(), false);
            assertEquals(turn, 0, opened());
        }
    }

    /** With the apps drawer once opened and closed (it comes to the front), the open dial drawer keeps its taps. */
    @Test
    public void anAppInTheDialDrawersBottomRowTakesItsTap() {
        // Five launchable activities are added to the ones HomeScreen installs; reload restarts
        // the launcher so its lists take them in.
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        for (int i = 0; i < 5; i++) {
            install("org.example.app" + i + "/.Main", main);
        }
        reload();
        openApps();
        // The second tap on the picture closes the apps drawer, giving the opened-and-closed
        // condition the test is about.
        tapPicture(R.id.all_apps);
        touch(launcher.findViewById(R.id.middle_dial_button), false);
        AppsGridView grid = (AppsGridView) launcher.findViewById(R.id.dial_bar_content_grid);
        // The last child of the grid is the last visible app in its bottom row.
        View last = grid.getChildAt(grid.getChildCount() - 1);
        // The tap keeps that app's x but takes its y from where the apps handle picture is drawn;
        // the assertion after proves the point still falls within the app's row.
        float[] at = { centre(last)[0], picture(R.id.all_apps).centerY() };
        assertTrue(Math.abs(at[1] - centre(last)[1]) < last.getHeight() / 2);
        touch(at, false);
        // The launch closed the dial drawer and no other drawer opened from the same tap.
        assertEquals(0, opened());
        // The adapter position of the last visible child is the first visible position plus the
        // child count minus one, e.g. 0 + 12 - 1 = 11.
        AppInfo app = (AppInfo) grid.getItemAtPosition(grid.getFirstVisiblePosition() + grid.getChildCount() - 1);
        assertEquals(app.intent.getComponent(), shadowOf(launcher).getNextStartedActivity().getComponent());
    }

    @Test
    public void drawerOpensListsAppsAndLaunchesTheTappedOne() {
        touch(launcher.findViewById(R.id.middle_dial_button), false);
        ApplicationSlidingDrawer drawer = launcher.getDialDrawer();
        assertTrue(drawer.isOpened());
        AppsGridView grid = (AppsGridView) launcher.findViewById(R.id.dial_bar_content_grid);
        // unflattenFromString expands the leading-dot form in APPS to the full class name, which
        // is the text each tile must show.
        for (String app : HomeScreen.APPS) {
            assertTrue(app, withText(grid, ComponentName.unflattenFromString(app).getClassName()) != null);
        }
        touch(withText(grid, "com.android.calculator2.Calculator"), false);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(CALC, started.getComponent().flattenToString());
        // Launching an app also closes the drawer it came from.
        assertFalse(drawer.isOpened());
    }

    @Test
    public void appDraggedFromDrawerLandsOnTheFreeTopLeftCell() {
        openApps();
        pickUp(withText(launcher.findViewById(R.id.content_grid), "com.android.camera.Camera"));
        // Cell (0, 0) of the top screen is free; assertShown then checks that the view, the model
        // and the stored row all put the camera there.
        dropAt(cellCentre(screen(Workspace.SCREEN_TOP), 0, 0));
        assertShown(screen(Workspace.SCREEN_TOP), "com.android.camera.Camera", 0, 0);
    }

    @Test
    public void sortDialogSwitchesToListByDate() {
        PackageManager pm = launcher.getPackageManager();
        // Install times are set on the package info before reload so the restarted launcher reads
        // them; music's 2000 is later than camera's 1000.
        shadowOf(pm).getInternalMutablePackageInfo("com.android.music").firstInstallTime = 2000;
        shadowOf(pm).getInternalMutablePackageInfo("com.android.camera").firstInstallTime = 1000;
        reload();
        // Entry 2 of the view dialog is the by-date list, which the visibility checks below
        // confirm by showing the list and hiding the grid.
        menu(R.string.menu_all_apps_view, 2);
        openApps();
        ListView list = (ListView) launcher.findViewById(R.id.content_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, launcher.findViewById(R.id.content_grid).getVisibility());
        // Music, installed later, comes before camera, so the list runs newest first.
        assertEquals("com.android.music", ((AppInfo) list.getItemAtPosition(0)).packageName);
        assertEquals("com.android.camera", ((AppInfo) list.getItemAtPosition(1)).packageName);
    }

    /** The apps drawer in the categories view, after a restart with the app in the category. */
    AppsCategoryExpandableListView categories(String app, String category) {
        // The category goes straight into the app database and the database is closed before
        // reload, so the launcher starts with the app already in it.
        DatabaseApp db = new DatabaseApp(launcher);
        db.setCategory(app, category);
        db.close();
        reload();
        // Entry 1 of the view dialog shows the apps drawer as categories.
        menu(R.string.menu_all_apps_view, 1);
        openApps();
        return launcher.getApplicationsCategory();
    }

    @Test
    public void appDroppedOnCategoryHeaderMovesThere() {
        AppsCategoryExpandableListView list = categories(CALC, "Tools");
        // At first only the calculator is in Tools; the header's centre is measured before the
        // drag begins.
        float[] header = centre(withText(list, "Tools"));
        pickUp(withText(list, "com.android.camera.Camera"));
        dropAt(header);
        DatabaseApp db = new DatabaseApp(launcher);
        // The camera's category is stored under its flattened component name.
        assertEquals("Tools", db.getCategories().get("com.android.camera/com.android.camera.Camera"));
        db.close();
        // The model's Tools group now holds two apps, the calculator and the camera.
        assertEquals(2, Launcher.sModel.getCategoryAdapter().entryMap.get("Tools").size());
    }

    @Test
    public void renamingCategoryRenamesItsHeader() {
        AppsCategoryExpandableListView list = categories(CALC, "Tools");
        // A long press on the header opens a dialog whose entry 0 leads to the rename dialog with
        // its name field.
        withText(list, "Tools").performLongClick();
        choose(0);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.shortcut_name)).setText("Maths");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A second of idle time lets the rename reach the list before the headers are searched.
        idle(1000);
        assertTrue(withText(list, "Maths") != null);
        // The old header is gone, not merely joined by the new one.
        assertTrue(withText(list, "Tools") == null);
    }
}
