package com.android.dxtop.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** The launcher menu, the add dialog, the edit dialog and the results they wait for, as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActionsTest {
    Launcher launcher;

    @Before
    public void start() {
        // A finger on the screen puts the window in touch mode, as on a device.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        // The model is static: a new one, as in a new process, so no test sees another's desktop.
        Launcher.sModel = new LauncherModel();
        launcher = HomeScreen.start(null).get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row of the newest dialog's list that reads the string. */
    static void choose(int label) {
        choose(ShadowAlertDialog.getLatestAlertDialog().getContext().getString(label));
    }

    static void choose(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter adapter = dialog.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (text.contentEquals(((TextView) adapter.getView(i, null, dialog.getListView())).getText())) {
                shadowOf(dialog).clickOnItem(i);
                idle();
                return;
            }
        }
        fail("no row " + text);
    }

    /** A finger on the middle of the view, held for a long press or lifted at once. */
    static void touch(View view, boolean hold) {
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        float x = xy[0] + view.getWidth() / 2f, y = xy[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold ? 1000 : 50));
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The desktop view (screens and dock) of the item with the title, or null. */
    View onDesktop(String title) {
        List<ViewGroup> layouts = new ArrayList<ViewGroup>();
        for (int i = 0; i < launcher.getWorkspace().getChildCount(); i++) {
            layouts.add((ViewGroup) launcher.getWorkspace().getChildAt(i));
        }
        layouts.add(launcher.getDockspace().getCellLayout());
        for (ViewGroup layout : layouts) {
            for (int i = 0; i < layout.getChildCount(); i++) {
                View child = layout.getChildAt(i);
                if (child.getTag() instanceof ItemInfo && title.equals(String.valueOf(((ItemInfo) child.getTag()).title))) {
                    return child;
                }
            }
        }
        return null;
    }

    /** The titles stored in the desktop table. */
    List<String> stored() {
        List<String> titles = new ArrayList<String>();
        Cursor c = launcher.getContentResolver().query(LauncherSettings.Favorites.getContentUri(launcher),
                new String[] { LauncherSettings.Favorites.TITLE }, null, null, null);
        while (c.moveToNext()) {
            titles.add(c.getString(0));
        }
        c.close();
        return titles;
    }

    /** Opens the add dialog from the menu and picks a row. */
    void add(int row) {
        shadowOf(launcher).clickMenuItem(R.string.menu_add);
        idle();
        choose(row);
    }

    /** The picker answers the launcher's newest request. */
    Intent answer(Intent result) {
        IntentForResult request = shadowOf(launcher).getNextStartedActivityForResult();
        shadowOf(launcher).receiveResult(request.intent, Activity.RESULT_OK, result);
        idle();
        return request.intent;
    }

    @Test
    public void addMenuAddsAShortcutMadeByAnotherApp() {
        add(R.string.group_shortcuts);
        Intent pick = answer(new Intent(Intent.ACTION_CREATE_SHORTCUT)
                .setClassName("com.android.contacts", "com.android.contacts.DialtactsActivity"));
        assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.getAction());
        Intent.ShortcutIconResource icon = new Intent.ShortcutIconResource();
        icon.packageName = "com.android.contacts";
        icon.resourceName = "com.android.contacts:drawable/ic_contact";
        Intent create = answer(new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_DIAL))
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Dial Ann")
                .putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon));
        assertEquals("com.android.contacts", create.getComponent().getPackageName());

        TextView shortcut = (TextView) onDesktop("Dial Ann");
        assertNotNull(shortcut.getCompoundDrawables()[1]);
        assertTrue(stored().contains("Dial Ann"));
        shortcut.performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(launcher).getNextStartedActivity().getAction());
    }

    @Test
    public void addMenuAddsFoldersUntilTheScreenIsFull() {
        add(R.string.add_folder);
        String name = launcher.getString(R.string.folder_name);
        assertTrue(onDesktop(name) instanceof FolderIcon);
        assertTrue(stored().contains(name));

        // The top screen holds 16 cells, four of them apps.
        for (int i = 1; i < 12; i++) {
            add(R.string.add_folder);
        }
        assertEquals(12, Collections.frequency(stored(), name));
        ShadowAlertDialog.reset();
        shadowOf(launcher).clickMenuItem(R.string.menu_add);
        assertEquals(launcher.getString(R.string.dial_bar_add_button_screen_full), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void releasedShortcutRenamesInTheEditDialog() {
        touch(onDesktop("com.android.calculator2.Calculator"), true);
        choose(R.string.edit_shortcut_rename_shortcut);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.shortcut_name)).setText("Sums");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Sums", ((TextView) onDesktop("Sums")).getText().toString());
        assertTrue(stored().contains("Sums"));
    }

    @Test
    public void editDialogRemovesAnItem() {
        touch(onDesktop("com.android.calendar.LaunchActivity"), true);
        choose(R.string.edit_shortcut_remove_shortcut);
        assertNull(onDesktop("com.android.calendar.LaunchActivity"));
        assertFalse(stored().contains("com.android.calendar.LaunchActivity"));
    }

    @Test
    public void editDialogHidesADrawerApp() {
        touch(launcher.findViewById(R.id.middle_dial_button), false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppsGridView grid = (AppsGridView) launcher.findViewById(R.id.dial_bar_content_grid);
        AppInfo music = null;
        int at = 0;
        for (; at < grid.getChildCount(); at++) {
            music = (AppInfo) grid.getItemAtPosition(grid.getFirstVisiblePosition() + at);
            if (music.intent.getComponent().getPackageName().equals("com.android.music")) {
                break;
            }
        }
        touch(grid.getChildAt(at), true);
        choose(R.string.edit_shortcut_action_hide);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            assertFalse(music.intent.getComponent().equals(((AppInfo) grid.getAdapter().getItem(i)).intent.getComponent()));
        }
    }

    @Test
    public void addMenuAddsAnAppWidgetBoundByThePicker() {
        AppWidgetProviderInfo provider = new AppWidgetProviderInfo();
        provider.provider = new ComponentName("com.android.music", "com.android.music.MediaAppWidgetProvider");
        provider.minWidth = 250;
        provider.minHeight = 40;
        add(R.string.group_widgets);
        IntentForResult pick = shadowOf(launcher).peekNextStartedActivityForResult();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, pick.intent.getAction());
        int id = pick.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        shadowOf(AppWidgetManager.getInstance(launcher)).addBoundWidget(id, provider);
        answer(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));

        View widget = null;
        for (ItemInfo item : Launcher.sModel.getDesktopItems()) {
            if (item instanceof LauncherAppWidgetInfo) {
                widget = launcher.getWorkspace().getViewForTag(item);
                assertEquals(4, item.getSpanX());
            }
        }
        assertTrue(widget instanceof AppWidgetHostView);
    }

    @Test
    public void killAllKillsTheRunningAppsButTheLauncher() {
        ActivityManager am = (ActivityManager) launcher.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo own = new ActivityManager.RunningAppProcessInfo();
        own.pkgList = new String[] { launcher.getPackageName() };
        shadowOf(am).setProcesses(Collections.singletonList(own));
        shadowOf(launcher).clickMenuItem(R.string.menu_kill_all);
        assertNull(shadowOf(am).getBackgroundPackage());

        ActivityManager.RunningAppProcessInfo music = new ActivityManager.RunningAppProcessInfo();
        music.pkgList = new String[] { "com.android.music" };
        shadowOf(am).setProcesses(Collections.singletonList(music));
        shadowOf(launcher).clickMenuItem(R.string.menu_kill_all);
        assertEquals("com.android.music", shadowOf(am).getBackgroundPackage());
    }

    @Test
    public void searchKeyAndMenuFocusTheSearchWidget() {
        add(R.string.add_search);
        View search = null;
        for (ItemInfo item : Launcher.sModel.getDesktopItems()) {
            if (item.isWidget()) {
                search = launcher.getWorkspace().getViewForTag(item);
            }
        }
        assertTrue(search instanceof Search);
        search.clearFocus();
        assertFalse(search.hasFocus());
        launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
        assertTrue(search.hasFocus());

        search.clearFocus();
        assertFalse(search.hasFocus());
        shadowOf(launcher).clickMenuItem(R.string.menu_search);
        assertTrue(search.hasFocus());
    }
}
