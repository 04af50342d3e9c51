package com.android.dxtop.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * What a user does on the home screen, for the tests: the add menu, taps, long presses and drags through the
 * window, and a restart of the launcher.
 */
abstract class HomeUser {
    ActivityController<Launcher> controller;
    Launcher launcher;

    /** A fresh model, as in a new process; touch mode, so long presses may start drags. */
    @Before
    public void start() {
        Launcher.sModel = new LauncherModel();
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        controller = HomeScreen.start(null);
        launcher = controller.get();
    }

    /** Picks the add menu's entry at that position. */
    void add(int position) {
        shadowOf(launcher).clickMenuItem(R.string.menu_add);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        launcher.getWindow().getDecorView().dispatchTouchEvent(e);
        idle();
    }

    static float[] centre(View v) {
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        return new float[] { xy[0] + v.getWidth() / 2f, xy[1] + v.getHeight() / 2f };
    }

    /** A long press on the view and a move away from it: the drag is on. */
    void pickUp(View v) {
        float[] at = centre(v);
        touch(MotionEvent.ACTION_DOWN, at[0], at[1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2));
        touch(MotionEvent.ACTION_MOVE, at[0] + 40, at[1] - 40);
    }

    /** A move over the point and a release there. */
    void dropAt(float[] at) {
        touch(MotionEvent.ACTION_MOVE, at[0], at[1]);
        touch(MotionEvent.ACTION_UP, at[0], at[1]);
    }

    void drag(View from, View to) {
        pickUp(from);
        dropAt(centre(to));
    }

    /** Starts the launcher again as a new process would, from what the database holds. */
    void reload() {
        controller.pause().stop().destroy();
        start();
    }

    int rows(String selection, String... args) {
        Cursor c = launcher.getContentResolver().query(LauncherSettings.Favorites.getContentUri(launcher), null,
                selection, args, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    String screenText() {
        return HomeScreen.describe(launcher.getWorkspace().getChildAt(launcher.getWorkspace().getCurrentScreen()), "");
    }

    /** The view of the first item of that type on the current screen. */
    View find(Class<?> type) {
        ViewGroup screen = (ViewGroup) launcher.getWorkspace().getChildAt(launcher.getWorkspace().getCurrentScreen());
        for (int i = 0; i < screen.getChildCount(); i++) {
            if (type.isInstance(screen.getChildAt(i))) {
                return screen.getChildAt(i);
            }
        }
        return null;
    }
}
