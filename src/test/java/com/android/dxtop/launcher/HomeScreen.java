/*
 * Sets up the device every test starts from: it puts a fixed list of launchable apps into
 * Robolectric's package manager, then resolves and starts the HOME activity and runs its main
 * looper until loading is done. describe turns a view tree into an indented text outline, which
 * show prints for each screen, the dock and the dial bar, and which HomeUser uses to check what a
 * screen reads. show also draws the whole window with native graphics into a PNG file.
 */
package com.android.dxtop.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * The host's part of a start: installs the apps a device has, resolves HOME from the manifest, starts the launcher,
 * lets it load, prints what the home screen shows and writes target/home.png.
 * Run it with: mvn -B test -Dtest=HomeScreen
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreen {
    /**
     * Components in package/class form, most with the short leading-dot class; each becomes an
     * activity with a MAIN/LAUNCHER filter, and tests check the drawer against this list.
     */
    static final String[] APPS = {
        "com.android.calculator2/.Calculator", "com.android.deskclock/.DeskClock",
        "com.android.calendar/.LaunchActivity", "com.android.music/.MusicBrowserActivity",
        "com.android.contacts/.DialtactsActivity", "com.android.browser/.BrowserActivity",
        "com.android.mms/.ui.ConversationList", "com.android.settings/.Settings",
        "com.android.camera/.Camera", "com.android.email/.activity.Welcome",
    };

    /** Installs APPS as launchable activities in the package manager. */
    static void installApps() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        for (String app : APPS) {
            ComponentName component = ComponentName.unflattenFromString(app);
            // addActivityIfNotPresent leaves an activity already known to the package manager
            // alone, so repeated starts in one test do not add it twice.
            shadowOf(pm).addActivityIfNotPresent(component);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(pm).addIntentFilterForActivity(component, filter);
        }
    }

    /** Installs APPS, then starts the launcher. */
    static ActivityController<Launcher> start(Intent extras) {
        installApps();
        return launch(extras);
    }

    /** Starts the HOME activity as a device does at boot, in a new process, and lets it load. */
    static ActivityController<Launcher> launch(Intent extras) {
        // A fresh model replaces the static one at every start, so nothing an earlier launcher
        // loaded survives a reload; only stored data carries over.
        Launcher.sModel = new LauncherModel();
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // The launcher's class comes from resolving HOME, not from naming it, so the start depends
        // on the manifest declaring the HOME filter.
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(home, 0);
        home.setClassName(resolved.activityInfo.packageName, resolved.activityInfo.name);
        if (extras != null) {
            home.putExtras(extras);
        }
        // setup runs the activity through create, start, post-create, resume and becoming visible.
        ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class, home).setup();
        // Window focus is given by hand, as Robolectric does not deliver it with setup.
        controller.get().onWindowFocusChanged(true);
        // One second of looper time lets the loading that the start posted finish before tests
        // read the screens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return controller;
    }

    static String describe(View view, String indent) {
        StringBuilder out = new StringBuilder();
        // A view with text prints its text; a view without text but with an item tag prints the
        // item's title; any other view prints nothing but its children are still visited.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(indent).append(((TextView) view).getText()).append('\n');
        } else if (view.getTag() instanceof ItemInfo) {
            out.append(indent).append(((ItemInfo) view.getTag()).title).append('\n');
        }
        // Children of groups that are invisible or gone are left out, so the outline holds only
        // what the user can see.
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.append(describe(group.getChildAt(i), indent + "  "));
            }
        }
        return out.toString();
    }

    @Test
    public void show() throws Exception {
        Launcher launcher = start(null).get();
        Workspace workspace = launcher.getWorkspace();
        for (int i = 0; i < workspace.getChildCount(); i++) {
            System.out.println("screen " + i + ":\n" + describe(workspace.getChildAt(i), "  "));
        }
        System.out.println("dock:\n" + describe(launcher.getDockspace(), "  "));
        System.out.println("dial bar:\n" + describe(launcher.findViewById(R.id.dial_bar), "  "));
        Thread.sleep(500); // the icons load in the background, as on a device
        shadowOf(Looper.getMainLooper()).idle();
        View root = launcher.getWindow().getDecorView();
        // Math.max with 1 keeps createBitmap from getting a zero size if the decor view has not
        // been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream png = new FileOutputStream("target/home.png")) {
            // PNG is lossless, so the quality of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }
}
