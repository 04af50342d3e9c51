package com.android.dxtop.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.dxtop.launcher.database.DatabaseApp;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/** The app drawers as a user drives them: open, launch, sort, categories. */
@RunWith(RobolectricTestRunner.class)
public class DrawersTest {
    static final String CALC = "com.android.calculator2/com.android.calculator2.Calculator";

    /** A new process: the model loads afresh, and the window is in touch mode as a finger leaves it. */
    @Before
    public void freshProcess() {
        Launcher.sModel = new LauncherModel();
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A finger down at the view's centre, held for hold ms, then moved to the point "to" (if any) and lifted. */
    static void touch(Launcher launcher, View v, long hold, int[] to) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        View root = launcher.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(hold);
        if (to != null) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, to[0], to[1], 0));
            x = to[0];
            y = to[1];
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, y, 0));
        idle(1000);
    }

    static void tap(Launcher launcher, View v) {
        touch(launcher, v, 0, null);
    }

    /** Selects the apps drawer's handle (the dial bar lies over it) and lets the drawer slide open. */
    static ApplicationSlidingDrawer openApps(Launcher launcher) {
        launcher.findViewById(R.id.all_apps).performClick();
        idle(1000);
        return launcher.getApplicationsDrawer();
    }

    static AlertDialog chooseFromMenu(Launcher launcher, int menuItem, int which) {
        shadowOf(launcher).clickMenuItem(menuItem);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
        idle(100);
        return dialog;
    }

    static View childWithText(View view, CharSequence text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = childWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void drawerOpensListsAppsAndLaunchesTheTappedOne() {
        Launcher launcher = HomeScreen.start(null).get();
        tap(launcher, launcher.findViewById(R.id.middle_dial_button));
        ApplicationSlidingDrawer drawer = launcher.getDialDrawer();
        assertTrue(drawer.isOpened());
        AppsGridView grid = (AppsGridView) launcher.findViewById(R.id.dial_bar_content_grid);
        for (String app : HomeScreen.APPS) {
            assertTrue(app, childWithText(grid, ComponentName.unflattenFromString(app).getClassName()) != null);
        }
        View calculator = childWithText(grid, "com.android.calculator2.Calculator");
        tap(launcher, calculator);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(CALC, started.getComponent().flattenToString());
        assertFalse(drawer.isOpened());
    }

    @Test
    public void sortDialogSwitchesToListByDate() throws Exception {
        HomeScreen.installApps();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).getInternalMutablePackageInfo("com.android.music").firstInstallTime = 2000;
        shadowOf(pm).getInternalMutablePackageInfo("com.android.camera").firstInstallTime = 1000;
        Launcher launcher = HomeScreen.start(null).get();
        chooseFromMenu(launcher, R.string.menu_all_apps_view, 2);
        openApps(launcher);
        ListView list = (ListView) launcher.findViewById(R.id.content_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, launcher.findViewById(R.id.content_grid).getVisibility());
        assertEquals("com.android.music", ((AppInfo) list.getItemAtPosition(0)).packageName);
        assertEquals("com.android.camera", ((AppInfo) list.getItemAtPosition(1)).packageName);
    }

    static AppsCategoryExpandableListView categories(String app, String category) {
        HomeScreen.installApps();
        DatabaseApp db = new DatabaseApp(RuntimeEnvironment.getApplication());
        db.setCategory(app, category);
        db.close();
        Launcher launcher = HomeScreen.start(null).get();
        chooseFromMenu(launcher, R.string.menu_all_apps_view, 1);
        openApps(launcher);
        return launcher.getApplicationsCategory();
    }

    @Test
    public void appDroppedOnCategoryHeaderMovesThere() {
        AppsCategoryExpandableListView list = categories(CALC, "Tools");
        Launcher launcher = Launcher.thisInstance;
        View header = childWithText(list, "Tools");
        View camera = childWithText(list, "com.android.camera.Camera");
        int[] to = new int[2];
        header.getLocationInWindow(to);
        to[0] += header.getWidth() / 2;
        to[1] += header.getHeight() / 2;
        touch(launcher, camera, 1000, to);
        DatabaseApp db = new DatabaseApp(launcher);
        assertEquals("Tools", db.getCategories().get("com.android.camera/com.android.camera.Camera"));
        db.close();
        assertEquals(2, Launcher.sModel.getCategoryAdapter().entryMap.get("Tools").size());
    }

    @Test
    public void renamingCategoryRenamesItsHeader() {
        AppsCategoryExpandableListView list = categories(CALC, "Tools");
        childWithText(list, "Tools").performLongClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.getListView().performItemClick(null, 0, 0);
        idle(100);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.shortcut_name)).setText("Maths");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1000);
        assertTrue(childWithText(list, "Maths") != null);
        assertTrue(childWithText(list, "Tools") == null);
    }
}
