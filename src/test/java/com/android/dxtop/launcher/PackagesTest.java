/*
 * Sends the package broadcasts the system would send, then checks the drawer, the desktop, the
 * dock, user folders and the database rows. broadcast wraps the package name in a package URI, as
 * the system does for the ACTION_PACKAGE actions, and idles so the launcher's handlers and
 * anything they post have run before the asserts. inDrawer reads the drawer grid's adapter, so it
 * reflects the launcher's loaded list rather than what is drawn. middle renders a drawable into a
 * bitmap and samples its centre, which lets a test tell a solid icon colour set in the package
 * manager from anything else. Native graphics mode is what makes that drawing produce real pixels.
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
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Process;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/** Job 16: apps installed, removed, changed, or on external storage coming and going, as the system says so. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PackagesTest extends HomeUser {
    /**
     * Class names of two shortcuts the tests look up: CLOCK is drawn as a TextView on a screen,
     * MMS as an ImageView.
     */
    static final String CLOCK = "com.android.deskclock.DeskClock", MMS = "com.android.mms.ui.ConversationList";

    void broadcast(String action, String pkg) {
        launcher.sendBroadcast(new Intent(action, Uri.fromParts("package", pkg, null)));
        idle();
    }

    /** Whether the apps drawer lists an app of the package. */
    boolean inDrawer(String pkg) {
        // A linear scan over AppInfo items that returns on the first match, so a package listed
        // twice counts the same as once.
        Adapter apps = ((AppsGridView) launcher.findViewById(R.id.content_grid)).getAdapter();
        for (int i = 0; i < apps.getCount(); i++) {
            if (pkg.equals(((AppInfo) apps.getItem(i)).packageName)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void appsInstalledAndRemovedComeAndLeaveEverywhere() {
        // add(3) creates a user folder and the calculator is dragged into it, so removal must
        // reach folder contents as well as the screens.
        add(3);
        drag(onDesktop(CALCULATOR), find(FolderIcon.class));
        UserFolderInfo folder = (UserFolderInfo) find(FolderIcon.class).getTag();
        assertEquals(1, folder.contents.size());

        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        // A new package with a MAIN/LAUNCHER filter, plus ACTION_PACKAGE_ADDED, must appear in the
        // drawer.
        install("org.example.notes/.Notes", main);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "org.example.notes");
        assertTrue(inDrawer("org.example.notes"));

        for (String pkg : new String[] { "com.android.calculator2", "com.android.deskclock", "com.android.mms" }) {
            // The package leaves the package manager before its broadcast, so any query the
            // launcher makes finds it gone.
            shadowOf(launcher.getPackageManager()).removePackage(pkg);
            broadcast(Intent.ACTION_PACKAGE_REMOVED, pkg);
            assertFalse(pkg, inDrawer(pkg));
        }
        assertNull(onDesktop(CLOCK));
        assertNull(onDesktop(MMS));
        assertTrue(folder.contents.isEmpty());
        // No favourites row may remain whose intent mentions any of the three packages; each LIKE
        // pattern matches anywhere in the stored intent.
        assertEquals(0, rows("intent like ? or intent like ? or intent like ?", "%calculator2%", "%deskclock%", "%mms%"));
    }

    @Test
    public void appsOnExternalStorageLeaveTheDrawerWhileAwayButKeepTheirIcons() {
        shadowOf(launcher.getPackageManager()).removePackage("com.android.deskclock");
        // Unlike the package broadcasts, this one names its packages in EXTRA_CHANGED_PACKAGE_LIST
        // instead of a URI; the app must leave the drawer but keep its desktop icon.
        launcher.sendBroadcast(new Intent(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE)
                .putExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST, new String[] { "com.android.deskclock" }));
        idle();
        assertFalse(inDrawer("com.android.deskclock"));
        assertNotNull(onDesktop(CLOCK));

        // installApps puts the stock apps back before the available broadcast, so the drawer can
        // list the clock again.
        HomeScreen.installApps();
        launcher.sendBroadcast(new Intent(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE)
                .putExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST, new String[] { "com.android.deskclock" }));
        idle();
        assertTrue(inDrawer("com.android.deskclock"));
        assertNotNull(onDesktop(CLOCK));
    }

    @Test
    public void aDockAppAwayAtStartShowsItsOwnIconWhenItsStorageComesBack() throws Exception {
        shadowOf(launcher.getPackageManager()).clearIntentFilterForActivity(ComponentName.unflattenFromString(
                "com.android.mms/" + MMS)); // else Robolectric's query trips over the removed package
        shadowOf(launcher.getPackageManager()).removePackage("com.android.mms");
        // The launcher is torn down and started again, so it loads its items while mms is absent;
        // blue is only set later, so the first assert shows the icon was not yet the app's own.
        controller.pause().stop().destroy();
        launcher = HomeScreen.launch(null).get();
        assertNotEquals(Color.BLUE, middle(((ImageView) onDesktop(MMS)).getDrawable()));

        HomeScreen.installApps();
        // Blue is set as the app's icon only after it is back, so a blue centre proves the
        // launcher reloaded the icon from the package manager.
        shadowOf(launcher.getPackageManager()).setUnbadgedApplicationIcon("com.android.mms", new ColorDrawable(Color.BLUE));
        launcher.sendBroadcast(new Intent(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE)
                .putExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST, new String[] { "com.android.mms" }));
        idle();
        assertEquals(Color.BLUE, middle(((ImageView) onDesktop(MMS)).getDrawable()));
    }

    @Test
    public void anAppUpdatedInPlaceKeepsItsIcon() {
        // An update arrives as REMOVED then ADDED, both with EXTRA_REPLACING; the shortcut must
        // survive with exactly one database row and stay in the drawer.
        for (String action : new String[] { Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_PACKAGE_ADDED }) {
            launcher.sendBroadcast(new Intent(action, Uri.fromParts("package", "com.android.deskclock", null))
                    .putExtra(Intent.EXTRA_REPLACING, true));
            idle();
        }
        assertNotNull(onDesktop(CLOCK));
        assertEquals(1, rows("intent like ?", "%deskclock%"));
        assertTrue(inDrawer("com.android.deskclock"));
    }

    /** The colour in the middle of the drawable, once the icon loader has been. */
    static int middle(Drawable icon) throws InterruptedException {
        // The sleep gives work done off the main looper time to finish, and idle then runs
        // whatever it posted back; (24, 24) is the centre of the 48 by 48 drawing.
        Thread.sleep(300);
        idle();
        Bitmap b = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, 48, 48);
        icon.draw(new Canvas(b));
        return b.getPixel(24, 24);
    }

    @Test
    public void aChangedPackageShowsItsNewIconOnTheScreenAndInTheDock() throws Exception {
        shadowOf(launcher.getPackageManager()).setUnbadgedApplicationIcon("com.android.deskclock", new ColorDrawable(Color.RED));
        shadowOf(launcher.getPackageManager()).setUnbadgedApplicationIcon("com.android.mms", new ColorDrawable(Color.BLUE));
        broadcast(Intent.ACTION_PACKAGE_CHANGED, "com.android.deskclock");
        broadcast(Intent.ACTION_PACKAGE_CHANGED, "com.android.mms");
        // The clock's icon is read as its top compound drawable (index 1), the MMS icon as the
        // ImageView's drawable.
        assertEquals(Color.RED, middle(((TextView) onDesktop(CLOCK)).getCompoundDrawables()[1]));
        assertEquals(Color.BLUE, middle(((ImageView) onDesktop(MMS)).getDrawable()));
    }

    @Test
    public void aChangedWidgetPluginRestartsTheLauncher() {
        ComponentName plugin = new ComponentName("org.example.widget", WidgetsTest.Plugin.class.getName());
        // The plugin is registered under ACTION_CREATE_DXWIDGET; add(9) starts the widget pick,
        // the result names the plugin, and the dialog's positive button completes placing it.
        install(plugin.flattenToString(), new IntentFilter(DxWidgetHandler.ACTION_CREATE_DXWIDGET));
        add(9);
        shadowOf(launcher).receiveResult(shadowOf(launcher).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent(DxWidgetHandler.ACTION_CREATE_DXWIDGET).setComponent(plugin));
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // A change to an unrelated package must leave the launcher running; only a change to the
        // placed plugin's package finishes it and kills the process.
        broadcast(Intent.ACTION_PACKAGE_CHANGED, "com.android.deskclock");
        assertFalse(launcher.isFinishing());
        broadcast(Intent.ACTION_PACKAGE_CHANGED, "org.example.widget");
        assertTrue(launcher.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
