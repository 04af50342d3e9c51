/*
 * Drives the launcher's menu, add dialog and edit dialog the way a user would, then checks the
 * desktop views, the stored rows and the intents the launcher starts. answer() stands in for any
 * activity the launcher started for a result: it takes the newest request, replies with RESULT_OK
 * and returns the request so a test can check what was asked. Each test starts from the launcher
 * and default desktop that HomeUser sets up, so counts such as the four apps on the top screen
 * rely on that start state.
 */
package com.android.dxtop.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The launcher menu, the add dialog, the edit dialog and the results they wait for, as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActionsTest extends HomeUser {
    /** The picker answers the launcher's newest request. */
    Intent answer(Intent result) {
        // Takes the request off the queue, so each call answers the next one, and a second call
        // answers whatever the launcher asked after handling the first.
        IntentForResult request = shadowOf(launcher).getNextStartedActivityForResult();
        shadowOf(launcher).receiveResult(request.intent, Activity.RESULT_OK, result);
        // Lets the launcher's result handling and any work it posts run before the caller looks at
        // the desktop.
        idle();
        return request.intent;
    }

    @Test
    public void addMenuAddsAShortcutMadeByAnotherApp() {
        add(1);
        // The shortcut entry first asks a picker which app should make the shortcut; the answer
        // names the contacts activity.
        Intent pick = answer(new Intent(Intent.ACTION_CREATE_SHORTCUT)
                .setClassName("com.android.contacts", "com.android.contacts.DialtactsActivity"));
        assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.getAction());
        Intent.ShortcutIconResource icon = new Intent.ShortcutIconResource();
        icon.packageName = "com.android.contacts";
        icon.resourceName = "com.android.contacts:drawable/ic_contact";
        // The second answer is what the chosen app returns: the intent to launch, its title and an
        // icon given as a resource in the contacts package.
        Intent create = answer(new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_DIAL))
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Dial Ann")
                .putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon));
        // The second request went to the component picked in the first answer, so the launcher
        // forwarded the choice.
        assertEquals("com.android.contacts", create.getComponent().getPackageName());

        TextView shortcut = (TextView) onDesktop("Dial Ann");
        // Index 1 of getCompoundDrawables is the top drawable, so the icon was resolved and placed
        // above the label.
        assertNotNull(shortcut.getCompoundDrawables()[1]);
        assertTrue(rows("title=?", "Dial Ann") > 0);
        // Clicking starts the stored shortcut intent, not the app that made it.
        shortcut.performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(launcher).getNextStartedActivity().getAction());
    }

    @Test
    public void addMenuAddsFoldersUntilTheScreenIsFull() {
        add(3);
        String name = launcher.getString(R.string.folder_name);
        assertTrue(onDesktop(name) instanceof FolderIcon);
        assertTrue(rows("title=?", name) > 0);

        // The top screen holds 16 cells, four of them apps.
        for (int i = 1; i < 12; i++) {
            add(3);
        }
        assertEquals(12, rows("title=?", name));
        // Clears earlier dialogs, so the null check below only passes if this click showed none.
        ShadowAlertDialog.reset();
        shadowOf(launcher).clickMenuItem(R.string.menu_add);
        assertEquals(launcher.getString(R.string.dial_bar_add_button_screen_full), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void releasedShortcutRenamesInTheEditDialog() {
        // The true touch on the calculator opens its edit dialog, whose rename entry is chosen
        // next.
        touch(onDesktop("com.android.calculator2.Calculator"), true);
        choose(launcher.getString(R.string.edit_shortcut_rename_shortcut));
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.shortcut_name)).setText("Sums");
        // The positive button saves the typed name; idle lets the view and the row take it before
        // the checks.
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Sums", ((TextView) onDesktop("Sums")).getText().toString());
        assertTrue(rows("title=?", "Sums") > 0);
    }

    @Test
    public void editDialogRemovesAnItem() {
        touch(onDesktop("com.android.calendar.LaunchActivity"), true);
        choose(launcher.getString(R.string.edit_shortcut_remove_shortcut));
        // Both the view and the database row are gone, not just the view.
        assertNull(onDesktop("com.android.calendar.LaunchActivity"));
        assertEquals(0, rows("title=?", "com.android.calendar.LaunchActivity"));
    }

    @Test
    public void editDialogOfADrawerAppHidesItAndOffersNoIconChange() {
        // The middle dial button opens the apps drawer grid.
        touch(launcher.findViewById(R.id.middle_dial_button), false);
        AppsGridView grid = (AppsGridView) launcher.findViewById(R.id.dial_bar_content_grid);
        AppInfo music = null;
        int at = 0;
        // Only the visible children are scanned, because getChildAt takes a child index while
        // getItemAtPosition takes an adapter position offset by the first visible one.
        for (; at < grid.getChildCount(); at++) {
            music = (AppInfo) grid.getItemAtPosition(grid.getFirstVisiblePosition() + at);
            if (music.intent.getComponent().getPackageName().equals("com.android.music")) {
                break;
            }
        }
        touch(grid.getChildAt(at), true);
        // Builds each entry's row with no view to reuse and reads its text, checking that the
        // change-icon entry is absent for a drawer app.
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            assertNotEquals(launcher.getString(R.string.edit_shortcut_change_icon),
                    ((TextView) entries.getAdapter().getView(i, null, entries)).getText().toString());
        }
        choose(launcher.getString(R.string.edit_shortcut_action_hide));
        // After hiding, no adapter item carries the music component.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            assertFalse(music.intent.getComponent().equals(((AppInfo) grid.getAdapter().getItem(i)).intent.getComponent()));
        }
    }

    @Test
    public void addMenuAddsAnAppWidgetBoundByThePicker() {
        AppWidgetProviderInfo provider = new AppWidgetProviderInfo();
        provider.provider = new ComponentName("com.android.music", "com.android.music.MediaAppWidgetProvider");
        // With these minimum sizes the widget is expected to span 4 columns, as the span check
        // below confirms.
        provider.minWidth = 250;
        provider.minHeight = 40;
        add(2);
        // Peeks rather than takes, so answer() below still finds this request.
        IntentForResult pick = shadowOf(launcher).peekNextStartedActivityForResult();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, pick.intent.getAction());
        // The launcher allocates the widget id before asking the picker and sends it in the
        // request; -1 only appears if the extra is absent.
        int id = pick.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        // Binds the provider to that id as a real picker would before it answers.
        shadowOf(AppWidgetManager.getInstance(launcher)).addBoundWidget(id, provider);
        answer(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));

        View widget = null;
        // The widget is found through the model's desktop items and then mapped to its view by
        // tag.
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
        // With only the launcher's own process running, kill all must leave it alone, so no
        // package is recorded as killed.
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
        // A process of another package is killed, and the shadow records its package.
        assertEquals("com.android.music", shadowOf(am).getBackgroundPackage());
    }

    @Test
    public void searchKeyAndMenuFocusTheSearchWidget() {
        // Entry 6 of the add menu adds the search widget, which is then found as the desktop's
        // widget item.
        add(6);
        View search = null;
        for (ItemInfo item : Launcher.sModel.getDesktopItems()) {
            if (item.isWidget()) {
                search = launcher.getWorkspace().getViewForTag(item);
            }
        }
        assertTrue(search instanceof Search);
        search.clearFocus();
        assertFalse(search.hasFocus());
        // The search key moves focus into the widget; the search menu entry below does the same.
        launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
        assertTrue(search.hasFocus());

        search.clearFocus();
        assertFalse(search.hasFocus());
        shadowOf(launcher).clickMenuItem(R.string.menu_search);
        assertTrue(search.hasFocus());
    }
}
