/*
 * Covers the four ways the launcher starts: from HOME with the default workspace, again after a
 * restart with what the database saved, from the boot receiver and from the app's own icon.
 * startFrom() checks that a start intent targets Launcher with the HOME category, then stops and
 * destroys the running activity and builds a new one from that intent, replacing controller and
 * launcher for HomeUser's helpers. assertDefaultWorkspace() is the shared check that a fresh start
 * laid out the default desktop. One test swaps in a shadow so that startActivityIfNeeded really
 * records the started activity.
 */
package com.android.dxtop.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** The launcher's start: from HOME, again after a restart, from the boot receiver and from the app icon. */
@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest extends HomeUser {
    /** The default workspace: four apps in the bottom row of the top screen, four in the dock. */
    void assertDefaultWorkspace() {
        CellLayout top = screen(Workspace.SCREEN_TOP);
        CellLayout dock = launcher.getDockspace().getCellLayout();
        // Cells are (x, y); y 3 is the bottom row of the top screen.
        assertEquals(4, top.getChildCount());
        assertShown(top, CALCULATOR, 0, 3);
        assertShown(top, "com.android.deskclock.DeskClock", 1, 3);
        assertShown(top, "com.android.calendar.LaunchActivity", 2, 3);
        assertShown(top, "com.android.music.MusicBrowserActivity", 3, 3);
        // The dock uses cells 0, 1, 3 and 4; cell 2 holds none of these apps.
        assertEquals(4, dock.getChildCount());
        assertShown(dock, "com.android.contacts.DialtactsActivity", 0, 0);
        assertShown(dock, "com.android.browser.BrowserActivity", 1, 0);
        assertShown(dock, "com.android.mms.ui.ConversationList", 3, 0);
        assertShown(dock, "com.android.settings.Settings", 4, 0);
        // The settings entry in the dock is drawn by a DockImageView.
        assertTrue(find(dock, "com.android.settings.Settings") instanceof DockImageView);
        for (int screen : new int[] { Workspace.SCREEN_LEFT, Workspace.SCREEN_RIGHT, Workspace.SCREEN_BOTTOM }) {
            assertEquals(0, screen(screen).getChildCount());
        }
    }

    @Test
    public void startsFromHomeWithTheDefaultWorkspace() {
        assertTrue(launcher.isDesktopLoaded());
        assertEquals(Workspace.SCREEN_TOP, launcher.getWorkspace().getCurrentScreen());
        assertDefaultWorkspace();
        // A start from HOME leaves the desktop unlocked, unlike the boot start below.
        assertFalse(launcher.mDesktopLocked);
    }

    @Test
    public void restartShowsWhatWasSaved() {
        CellLayout top = screen(Workspace.SCREEN_TOP);
        // Moves the calculator to cell (2,1) and deletes the clock, so the reload can tell saved
        // state from the defaults.
        pickUp(find(top, CALCULATOR));
        dropAt(cellCentre(top, 2, 1));
        delete(find(top, "com.android.deskclock.DeskClock"));

        // A new process reads the database: the default workspace is not loaded again.
        reload();
        top = screen(Workspace.SCREEN_TOP);
        assertEquals(3, top.getChildCount());
        assertShown(top, CALCULATOR, 2, 1);
        assertNull(find(top, "com.android.deskclock.DeskClock"));
        // The dock was not touched and keeps its four apps.
        assertEquals(4, launcher.getDockspace().getCellLayout().getChildCount());
    }

    /** The launcher started by the intent, in a new process after the running one. */
    void startFrom(Intent started) {
        assertEquals(Launcher.class.getName(), started.getComponent().getClassName());
        assertTrue(started.hasCategory(Intent.CATEGORY_HOME));
        // The running activity is taken through pause, stop and destroy before the new one is
        // built, like a process that ends before the next starts.
        controller.pause().stop().destroy();
        controller = HomeScreen.start(started);
        launcher = controller.get();
    }

    @Test
    public void bootReceiverStartsTheLauncher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The lock option is set before the boot broadcast so the started launcher shows the lock.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enableLock", true).commit();
        // The platform's part: the boot broadcast goes to the receivers the manifest names for it.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName());
        // The manifest must declare exactly one receiver for BOOT_COMPLETED in this package.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(boot, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, boot);
        // The receiver starts the launcher through the application, so the start is read from the
        // application's shadow.
        startFrom(shadowOf(app).getNextStartedActivity());
        assertDefaultWorkspace();
        // A boot with the lock option on shows the lock over the desktop.
        assertTrue(launcher.mDesktopLocked);
        assertNotNull(launcher.findViewById(R.id.slide));
    }

    /** The platform's startActivityIfNeeded, which the host leaves undone: it starts the activity. */
    @Implements(Activity.class)
    public static class StartIfNeeded extends ShadowActivity {
        /**
         * Forwards to startActivity so the start is recorded, and reports true as if the activity
         * was started.
         */
        @Implementation
        protected boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
            realActivity.startActivity(intent);
            return true;
        }
    }

    @Test
    @Config(shadows = StartIfNeeded.class)
    public void appIconStartsTheLauncher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Resolves this package's own launcher activity, the one its icon opens.
        ResolveInfo icon = app.getPackageManager().resolveActivity(main, 0);
        main.setClassName(app, icon.activityInfo.name);
        Activity activity = Robolectric.buildActivity(
                Class.forName(icon.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        assertTrue(activity instanceof AppLauncherActivity);
        // The activity starts the launcher and finishes itself.
        assertTrue(activity.isFinishing());
        startFrom(shadowOf(activity).getNextStartedActivity());
        assertDefaultWorkspace();
    }
}
