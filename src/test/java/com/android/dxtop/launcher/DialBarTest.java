package com.android.dxtop.launcher;

import static com.android.dxtop.launcher.LauncherActionsTest.choose;
import static com.android.dxtop.launcher.LauncherActionsTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/** The dial bar's buttons, their dialog and the browser homepage option, as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class DialBarTest {
    Launcher launcher;

    @Before
    public void start() {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        Launcher.sModel = new LauncherModel();
        // The settings app answers ACTION_SETTINGS, the browser web pages; no mail app is installed.
        answer("com.android.settings/.Settings", new IntentFilter(Settings.ACTION_SETTINGS));
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("http");
        answer("com.android.browser/.BrowserActivity", web);
        launcher = HomeScreen.start(null).get();
    }

    static void answer(String activity, IntentFilter filter) {
        ComponentName component = ComponentName.unflattenFromString(activity);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** Taps the shown options row whose name reads the text. */
    static boolean tapRow(View view, String text) {
        View name = view.findViewById(R.id.name);
        if (view.isClickable() && view.isShown() && name instanceof TextView
                && text.contentEquals(((TextView) name).getText())) {
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tapRow(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    View button(int id) {
        return launcher.findViewById(id);
    }

    void setLeft(String action) {
        launcher.mPreferences.edit().putString(DialBarLayout.LEFT_DIAL_BUTTON_ACTION, action).commit();
    }

    @Test
    public void leftButtonStartsItsShortcutOnlyWhenItResolves() {
        setLeft(DialBarLayout.SETTINGS);
        touch(button(R.id.left_dial_button), false);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(launcher).getNextStartedActivity().getAction());

        setLeft(DialBarLayout.GMAIL);
        touch(button(R.id.left_dial_button), false);
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void dockIconsAboveTheBarTakeTaps() {
        ViewGroup dock = launcher.getDockspace().getCellLayout();
        for (int i = 0; i < dock.getChildCount(); i++) {
            if (String.valueOf(((ItemInfo) dock.getChildAt(i).getTag()).title).contains("Browser")) {
                touch(dock.getChildAt(i), false);
            }
        }
        assertEquals("com.android.browser", shadowOf(launcher).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void middleButtonOpensAndClosesTheDialDrawer() {
        touch(button(R.id.middle_dial_button), false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(launcher.getDialDrawer().isOpened());

        touch(button(R.id.middle_dial_button), false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(launcher.getDialDrawer().isOpened());
    }

    @Test
    public void buttonsDialogStoresTheNewActionAndTheBarUsesIt() {
        touch(button(R.id.left_dial_button), true);
        String[] names = launcher.getResources().getStringArray(R.array.dial_bar_left_right_button_list_names);
        choose(names[8]);
        assertNull(launcher.mPreferences.getString(DialBarLayout.LEFT_DIAL_BUTTON_ACTION, null));
        choose(names[1]);
        assertEquals(DialBarLayout.ADD, launcher.mPreferences.getString(DialBarLayout.LEFT_DIAL_BUTTON_ACTION, null));
        assertFalse(launcher.getWorkspace().isLocked());

        touch(button(R.id.left_dial_button), false);
        assertEquals(launcher.getString(R.string.menu_item_add_item),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void emptyBrowserHomepageFallsBackToTheDefault() {
        OptionsActivityV2 options = Robolectric.buildActivity(OptionsActivityV2.class).setup().get();
        View root = options.getWindow().getDecorView();
        assertTrue(tapRow(root, options.getString(R.string.dial_bar_options)));
        assertTrue(tapRow(root, options.getString(R.string.dial_bar_option_browser_title)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_text_box)).setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LauncherActionsTest.idle();
        String home = launcher.getString(R.string.dial_bar_default_browser_homepage);
        assertEquals(home, PreferenceManager.getDefaultSharedPreferences(options).getString("browser_homepage", null));

        setLeft(DialBarLayout.BROWSER);
        touch(button(R.id.left_dial_button), false);
        assertEquals(home, String.valueOf(shadowOf(launcher).getNextStartedActivity().getData()));
    }
}
