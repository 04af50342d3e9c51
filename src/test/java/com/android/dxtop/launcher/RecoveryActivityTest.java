/*
 * Exercises the recovery screen's three buttons, plus the launcher's cleanup after a turn and the
 * memory test. open builds the activity, then polls until the launch button exists, idling the
 * main looper each round so that work posted after the log is read can add the buttons. started
 * reduces a started intent to its short component string, so each test compares against a single
 * literal. The last test drives Launcher through HomeScreen and Recovery rather than through the
 * recovery screen.
 */
package com.android.dxtop.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class RecoveryActivityTest {

    /** Opens the recovery screen and waits for the log to be read and the buttons to show. */
    static RecoveryActivity open() throws InterruptedException {
        RecoveryActivity recovery = Robolectric.buildActivity(RecoveryActivity.class).setup().get();
        // At most 500 rounds of 10 ms, about five seconds; if the button never appears, open
        // returns anyway and the test fails at the click with a NullPointerException.
        for (int i = 0; i < 500 && recovery.findViewById(R.id.launch_dxtop) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return recovery;
    }

    static String started(Intent intent) {
        // Throws if the intent names no explicit component; every intent checked here names one.
        return intent.getComponent().flattenToShortString();
    }

    @Test
    public void launchDxTopOpensTheLauncher() throws Exception {
        RecoveryActivity recovery = open();
        recovery.findViewById(R.id.launch_dxtop).performClick();
        assertEquals("com.android.dxtop.launcher/.Launcher", started(shadowOf(recovery).getNextStartedActivity()));
        // Recovery finishes once it has handed over to the launcher.
        assertTrue(recovery.isFinishing());
    }

    @Test
    public void theLogGoesByMailThenTheLauncherOpens() throws Exception {
        RecoveryActivity recovery = open();
        recovery.findViewById(R.id.email_launch_dxtop).performClick();
        ShadowActivity shadow = shadowOf(recovery);
        // the latest start comes first
        assertEquals("com.android.dxtop.launcher/.Launcher", started(shadow.getNextStartedActivity()));
        Intent mail = shadow.getNextStartedActivity();
        // The mail is a plain ACTION_SEND of type message/rfc822 whose subject carries the version
        // and whose text begins with a version line.
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("logs@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Diagnostic Log 1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("dxTop Version: 1.0"));
        assertTrue(recovery.isFinishing());
    }

    @Test
    public void theStockLauncherOpensOrElseAPickedHomeActivity() throws Exception {
        RecoveryActivity recovery = open();
        recovery.findViewById(R.id.android_launcher).performClick();
        // Without a stock launcher installed, the button asks for a home activity to be picked,
        // wrapping a CATEGORY_HOME intent, and does not finish while waiting.
        ShadowActivity.IntentForResult pick = shadowOf(recovery).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.intent.getAction());
        Intent home = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(recovery.isFinishing());
        // The picked result names a class; recovery starts exactly that activity and only then
        // finishes.
        shadowOf(recovery).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent(home).setClassName("com.android.settings", "com.android.settings.FallbackHome"));
        assertEquals("com.android.settings/.FallbackHome", started(shadowOf(recovery).getNextStartedActivity()));
        assertTrue(recovery.isFinishing());

        // Once an activity is registered at this name with a MAIN filter, a fresh recovery screen
        // starts it directly instead of asking for a pick.
        ComponentName stock = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(stock);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForActivity(stock, new IntentFilter(Intent.ACTION_MAIN));
        recovery = open();
        recovery.findViewById(R.id.android_launcher).performClick();
        assertEquals("com.android.launcher/.Launcher", started(shadowOf(recovery).getNextStartedActivity()));
    }

    @Test
    public void afterATurnThePausedLauncherCleansUpAndTheLeakTestLetsAHealthyProcessLive() {
        // The launcher is paused before the turn; after the configuration change a frame of the
        // current root is drawn and the looper idled, after which controller.get() must report
        // mCleanedUp and the process must still be alive.
        ActivityController<Launcher> controller = HomeScreen.start(null).pause();
        Configuration turned = new Configuration(controller.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned);
        View root = ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        root.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().mCleanedUp);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // leakTest is given the runtime's whole maximum heap as its first argument and 0 as its
        // second; with these it must kill the process.
        Recovery.leakTest(Runtime.getRuntime().maxMemory(), 0);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
