package com.android.dxtop.launcher;

import static com.android.dxtop.launcher.DragDropTest.CALCULATOR;
import static com.android.dxtop.launcher.DragDropTest.cellCentre;
import static com.android.dxtop.launcher.DragDropTest.drag;
import static com.android.dxtop.launcher.DragDropTest.find;
import static com.android.dxtop.launcher.DragDropTest.screen;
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
import android.view.View;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;

/** The launcher's start: from HOME, again after a restart, from the boot receiver and from the app icon. */
@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {
    @Before
    public void freshProcess() {
        Launcher.sModel = new LauncherModel();
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
    }

    /** Checks that the app of that class shows in the layout at the cell, as stored. */
    static void assertShown(CellLayout layout, String className, int cellX, int cellY) {
        View view = find(layout, className);
        assertNotNull(className, view);
        DragDropTest.assertAt(view, cellX, cellY);
    }

    /** The default workspace: four apps in the bottom row of the top screen, four in the dock. */
    static void assertDefaultWorkspace(Launcher launcher) {
        CellLayout top = screen(launcher, Workspace.SCREEN_TOP);
        CellLayout dock = launcher.getDockspace().getCellLayout();
        assertEquals(4, top.getChildCount());
        assertShown(top, CALCULATOR, 0, 3);
        assertShown(top, "com.android.deskclock.DeskClock", 1, 3);
        assertShown(top, "com.android.calendar.LaunchActivity", 2, 3);
        assertShown(top, "com.android.music.MusicBrowserActivity", 3, 3);
        assertEquals(4, dock.getChildCount());
        assertShown(dock, "com.android.contacts.DialtactsActivity", 0, 0);
        assertShown(dock, "com.android.browser.BrowserActivity", 1, 0);
        assertShown(dock, "com.android.mms.ui.ConversationList", 3, 0);
        assertShown(dock, "com.android.settings.Settings", 4, 0);
        assertTrue(find(dock, "com.android.settings.Settings") instanceof DockImageView);
        for (int screen : new int[] { Workspace.SCREEN_LEFT, Workspace.SCREEN_RIGHT, Workspace.SCREEN_BOTTOM }) {
            assertEquals(0, screen(launcher, screen).getChildCount());
        }
    }

    @Test
    public void startsFromHomeWithTheDefaultWorkspace() {
        Launcher launcher = HomeScreen.start(null).get();
        assertTrue(launcher.isDesktopLoaded());
        assertEquals(Workspace.SCREEN_TOP, launcher.getWorkspace().getCurrentScreen());
        assertDefaultWorkspace(launcher);
        assertFalse(launcher.mDesktopLocked);
    }

    @Test
    public void restartShowsWhatWasSaved() {
        ActivityController<Launcher> controller = HomeScreen.start(null);
        Launcher launcher = controller.get();
        CellLayout top = screen(launcher, Workspace.SCREEN_TOP);
        drag(launcher, cellCentre(top, 0, 3), cellCentre(top, 2, 1));
        DragDropTest.dragToDeleteZone(launcher, cellCentre(top, 1, 3));
        controller.pause().stop().destroy();

        // A new process reads the database: the default workspace is not loaded again.
        Launcher.sModel = new LauncherModel();
        launcher = HomeScreen.start(null).get();
        top = screen(launcher, Workspace.SCREEN_TOP);
        assertEquals(3, top.getChildCount());
        assertShown(top, CALCULATOR, 2, 1);
        assertNull(find(top, "com.android.deskclock.DeskClock"));
        assertEquals(4, launcher.getDockspace().getCellLayout().getChildCount());
    }

    static Intent launcherIntent(Intent started) {
        assertEquals(Launcher.class.getName(), started.getComponent().getClassName());
        assertTrue(started.hasCategory(Intent.CATEGORY_HOME));
        return started;
    }

    @Test
    public void bootReceiverStartsTheLauncher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enableLock", true).commit();
        // The platform's part: the boot broadcast goes to the receivers the manifest names for it.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName());
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(boot, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, boot);
        Launcher launcher = HomeScreen.start(launcherIntent(shadowOf(app).getNextStartedActivity())).get();
        assertDefaultWorkspace(launcher);
        // A boot with the lock option on shows the lock over the desktop.
        assertTrue(launcher.mDesktopLocked);
        assertNotNull(launcher.findViewById(R.id.slide));
    }

    /** The platform's startActivityIfNeeded, which the host leaves undone: it starts the activity. */
    @Implements(Activity.class)
    public static class StartIfNeeded extends ShadowActivity {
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
        ResolveInfo icon = app.getPackageManager().resolveActivity(main, 0);
        main.setClassName(app, icon.activityInfo.name);
        Activity activity = Robolectric.buildActivity(
                Class.forName(icon.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        assertTrue(activity instanceof AppLauncherActivity);
        assertTrue(activity.isFinishing());
        assertDefaultWorkspace(HomeScreen.start(launcherIntent(shadowOf(activity).getNextStartedActivity())).get());
    }
}
