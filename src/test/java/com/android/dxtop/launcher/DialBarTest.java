/*
 * Checks the dial bar below the home screen by driving it with touches. A tap on the left button
 * runs the action stored in the launcher's preferences, touch with true opens a dialog that
 * rewrites that preference, and the middle button toggles the dial drawer. The tests rely on the
 * settings and browser activities installed in start. The last test also sets the browser homepage
 * through the options screen and checks that the left button opens it.
 */
package com.android.dxtop.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The dial bar's buttons, their dialog and the browser homepage option, as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class DialBarTest extends HomeUser {
    /** The settings app answers ACTION_SETTINGS, the browser web pages; no mail app is installed. */
    @Override
    public void start() {
        // These are installed before super.start(). No activity answers the mail action, which the
        // first test relies on.
        install("com.android.settings/.Settings", new IntentFilter(Settings.ACTION_SETTINGS));
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("http");
        install("com.android.browser/.BrowserActivity", web);
        super.start();
    }

    View button(int id) {
        return launcher.findViewById(id);
    }

    void setLeft(String action) {
        // The action is written straight to the preferences with commit, so the next tap reads it.
        launcher.mPreferences.edit().putString(DialBarLayout.LEFT_DIAL_BUTTON_ACTION, action).commit();
    }

    @Test
    public void leftButtonStartsItsShortcutOnlyWhenItResolves() {
        setLeft(DialBarLayout.SETTINGS);
        touch(button(R.id.left_dial_button), false);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(launcher).getNextStartedActivity().getAction());

        setLeft(DialBarLayout.GMAIL);
        touch(button(R.id.left_dial_button), false);
        // The mail action resolves to nothing, so tapping starts no activity.
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void dockIconsAboveTheBarTakeTaps() {
        // The browser's icon is found in the dock's cell layout by its activity class name.
        touch(find(launcher.getDockspace().getCellLayout(), "com.android.browser.BrowserActivity"), false);
        assertEquals("com.android.browser", shadowOf(launcher).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void middleButtonOpensAndClosesTheDialDrawer() {
        touch(button(R.id.middle_dial_button), false);
        assertTrue(launcher.getDialDrawer().isOpened());

        touch(button(R.id.middle_dial_button), false);
        assertFalse(launcher.getDialDrawer().isOpened());
    }

    @Test
    public void buttonsDialogStoresTheNewActionAndTheBarUsesIt() {
        touch(button(R.id.left_dial_button), true);
        String[] names = launcher.getResources().getStringArray(R.array.dial_bar_left_right_button_list_names);
        // The ninth entry clears the stored action, and the second stores ADD.
        choose(names[8]);
        assertNull(launcher.mPreferences.getString(DialBarLayout.LEFT_DIAL_BUTTON_ACTION, null));
        choose(names[1]);
        assertEquals(DialBarLayout.ADD, launcher.mPreferences.getString(DialBarLayout.LEFT_DIAL_BUTTON_ACTION, null));
        // The workspace is left unlocked once a choice is made in the dialog.
        assertFalse(launcher.getWorkspace().isLocked());

        touch(button(R.id.left_dial_button), false);
        // With ADD stored, a tap opens the dialog titled with the add-item menu text.
        assertEquals(launcher.getString(R.string.menu_item_add_item),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void emptyBrowserHomepageFallsBackToTheDefault() {
        OptionsActivityV2 options = Robolectric.buildActivity(OptionsActivityV2.class).setup().get();
        View root = options.getWindow().getDecorView();
        // Opens the dial bar options section and then the browser homepage row, which shows a text
        // dialog.
        assertTrue(row(root, options.getString(R.string.dial_bar_options)).performClick());
        assertTrue(row(root, options.getString(R.string.dial_bar_option_browser_title)).performClick());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_text_box)).setText("");
        // An empty homepage is saved as the default homepage string, not as an empty one.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        String home = launcher.getString(R.string.dial_bar_default_browser_homepage);
        assertEquals(home, prefs().getString("browser_homepage", null));

        setLeft(DialBarLayout.BROWSER);
        touch(button(R.id.left_dial_button), false);
        // The browser shortcut then starts an intent whose data is that default homepage.
        assertEquals(home, String.valueOf(shadowOf(launcher).getNextStartedActivity().getData()));
    }
}
