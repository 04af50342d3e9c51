/*
 * Drives the launcher's options screens under Robolectric and checks what each action leaves in
 * the shared preferences and in the launcher. Before every test, openSettings clicks the Settings
 * menu item, takes the intent the launcher started for a result, and builds OptionsActivityV2 from
 * it. That intent is kept so a test can hand the launcher a result for that same request. Rows are
 * found by their visible title, and dialogs by whatever Robolectric reports as the latest one.
 */
package com.android.dxtop.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The options screens as the launcher's Settings menu opens them, and what the launcher makes of them. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest extends HomeUser {
    /**
     * The very intent the launcher started for a result; receiveResult is given this same one so
     * Robolectric can match it to the pending request.
     */
    Intent settings;
    OptionsActivityV2 options;

    @Before
    public void openSettings() {
        shadowOf(launcher).clickMenuItem(R.string.menu_settings);
        settings = shadowOf(launcher).getNextStartedActivityForResult().intent;
        // setup runs the activity through create, start and resume, so the rows exist before any
        // lookup.
        options = Robolectric.buildActivity(OptionsActivityV2.class, settings).setup().get();
    }

    /** The row of the options screen whose title is the string. */
    View row(int title) {
        // Searches from the options layout's root for the resolved title text, not for an id, so
        // it follows whatever string resource the row shows.
        return row(options.findViewById(R.id.root), options.getString(title));
    }

    AlertDialog latest() {
        // The cast holds only while the newest dialog is an AlertDialog; any other kind throws
        // ClassCastException here.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void booleanRowFlipsItsPreference() {
        View dots = row(R.string.options_nav_dots_title);
        dots.performClick();
        // The opposite defaults make both asserts fail if the key is missing: the first click must
        // store true and the second must store false.
        assertTrue(prefs().getBoolean("showNavigationDots", false));
        dots.performClick();
        assertFalse(prefs().getBoolean("showNavigationDots", true));
    }

    @Test
    public void rowsAndColumnsPickedShapeTheGridAfterRestart() {
        row(R.string.options_homescreen_rows_option).performClick();
        // choose(1) picks the second entry of the dialog the row opened; for rows that entry is
        // stored as the string "5".
        choose(1);
        row(R.string.options_homescreen_columns_option).performClick();
        choose(1);
        assertEquals("5", prefs().getString("homescreen_rows", null));
        options.finish();
        // Even a cancelled result is expected to make the launcher finish itself, so the new grid
        // only shows once reload starts a new one.
        shadowOf(launcher).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(launcher.isFinishing());

        reload();
        // The new launcher must read both stored values, so screen 0 is 5 cells by 5.
        CellLayout screen = screen(0);
        assertEquals(5, screen.getCountY());
        assertEquals(5, screen.getCountX());
    }

    /** The transition dialog, in which some entries ask for an upgrade. */
    void transitions() {
        // The object is not kept; building it is expected to show the dialog that choose then
        // answers, writing under transition_selection with slide as the default.
        new DisableOptionsDialog(options, 77, R.string.options_transition_option, R.array.options_transition_entries,
                R.array.options_transition_values, R.array.lite_disabled_options_transition_entries,
                R.array.lite_disabled_options_transition_values, "transition_selection", "slide");
    }

    @Test
    public void disableOptionsDialogStoresEnabledAndPromptsForDisabled() {
        String[] values = options.getResources().getStringArray(R.array.options_transition_values);
        transitions();
        choose(1);
        assertEquals(values[1], prefs().getString("transition_selection", null));
        transitions();
        // Entry 4 is one of the disabled entries, so the value stored for entry 1 must stay and
        // the upgrade message is shown instead.
        choose(4);
        assertEquals(values[1], prefs().getString("transition_selection", null));
        assertEquals(options.getString(R.string.upgrade_message), shadowOf(latest()).getMessage().toString());
    }

    @Test
    public void longPressShowsTheRowsHelp() {
        row(R.string.options_nav_dots_title).performLongClick();
        assertEquals(options.getString(R.string.options_nav_dots_title), shadowOf(latest()).getTitle().toString());
        assertEquals(options.getString(R.string.options_nav_dots_summary), shadowOf(latest()).getMessage().toString());
    }

    @Test
    public void olderOptionsScreenOpens() {
        // The older preference-based screen is built without the settings intent; its dxtop
        // entry's title must start with the name and a version.
        OptionsActivity old = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        assertTrue(old.findPreference("options_dxtop").getTitle().toString().startsWith("dxTop v"));
    }
}
