/*
 * Checks what four launcher menu entries do and how the screen-off lock behaves. A StatusBar
 * shadow records in a static flag that the notifications panel was opened, so the notifications
 * entry can be checked. menu() clicks an entry and lets the posted work run before the test looks
 * at the result.
 */
package com.android.dxtop.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.StatusBarManager;
import android.content.Intent;
import android.view.WindowManager;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatusBarManager;
import org.robolectric.shadows.ShadowToast;

/** Job 10: the launcher menu's wallpaper, notifications, clean up and settings; the desktop lock. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MenuTest.StatusBar.class)
public class MenuTest extends HomeUser {

    /** The status bar: it notes that it was pulled down. */
    @Implements(StatusBarManager.class)
    public static class StatusBar extends ShadowStatusBarManager {
        /**
         * Static so the test can read it without an instance of the shadow.
         */
        static boolean expanded;

        @Implementation
        protected void expandNotificationsPanel() {
            expanded = true;
        }
    }

    void menu(int item) {
        shadowOf(launcher).clickMenuItem(item);
        idle();
    }

    @Test
    public void menuPicksAWallpaperPullsDownNotificationsAndCleansUp() {
        menu(R.string.menu_wallpaper);
        Intent chooser = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The wallpaper entry opens a chooser wrapping SET_WALLPAPER.
        assertEquals(Intent.ACTION_SET_WALLPAPER, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        menu(R.string.menu_notifications);
        assertTrue(StatusBar.expanded);

        menu(R.string.menu_cleanup_all);
        // Clean up reports its end with a toast.
        assertEquals(launcher.getString(R.string.menu_cleanup_done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsHideTheStatusBarOnReturn() {
        menu(R.string.menu_settings);
        // Settings are started for a result so the launcher can apply changed options when the
        // user comes back.
        Intent settings = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(OptionsActivityV2.class.getName(), settings.getComponent().getClassName());
        prefs().edit().putBoolean("hideStatusBar", true).commit();
        // Even a cancelled result makes the launcher read the options again, so hideStatusBar
        // turns on the fullscreen flag.
        shadowOf(launcher).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue((launcher.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void screenOffLocksTheDesktopUntilSlidOpen() {
        prefs().edit().putBoolean("enableLock", true).commit();
        // Screen-off locks the desktop only because enableLock is on.
        launcher.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        SeekBar slide = (SeekBar) launcher.findViewById(R.id.slide);
        assertNotNull(slide);
        touch(onDesktop(CALCULATOR), false);
        // While locked, touching an app starts nothing.
        assertNull(shadowOf(launcher).getNextStartedActivity());

        // Sliding to the end removes the slider, and touches start apps again.
        slide.setProgress(slide.getMax());
        assertNull(launcher.findViewById(R.id.slide));
        touch(onDesktop(CALCULATOR), false);
        assertNotNull(shadowOf(launcher).getNextStartedActivity());
    }
}
