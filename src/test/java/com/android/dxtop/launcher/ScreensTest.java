/*
 * Presses keys through the launcher's window and renders frames, to check which screen the
 * workspace settles on, where the focus lands, how the wallpaper is panned, and that each
 * transition draws differently. key gives the window focus and dispatches a key down and up
 * through its view root, then idles. frame advances the clock, forces a scroll step and draws the
 * whole decor view to pixels. The Wallpaper shadow keeps the requested size and the last offsets
 * in static fields, which tests read after a move. A move counts as finished after frame(2000)
 * followed by frame(0).
 */
package com.android.dxtop.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadows.ShadowWallpaperManager;

/** Job 2: moving between the screens with the D-pad and the home key, and what a move draws. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ScreensTest.Wallpaper.class)
public class ScreensTest extends HomeUser {

    /** The system wallpaper: it keeps the size the launcher asks for and the offsets it sets last. */
    @Implements(WallpaperManager.class)
    public static class Wallpaper extends ShadowWallpaperManager {
        static int width, height;
        /**
         * The offsets stay at -1 until the launcher first sets them, so an assert made before any
         * call fails visibly.
         */
        static float x = -1, y = -1;

        @Implementation
        protected void suggestDesiredDimensions(int w, int h) {
            width = w;
            height = h;
        }

        @Implementation
        protected int getDesiredMinimumWidth() {
            return width;
        }

        @Implementation
        protected int getDesiredMinimumHeight() {
            return height;
        }

        @Implementation
        protected void setWallpaperOffsets(IBinder token, float xOffset, float yOffset) {
            // The token is ignored; a later call overwrites both offsets, so only the latest pair
            // is seen.
            x = xOffset;
            y = yOffset;
        }
    }

    /** A key pressed on the device: through the launcher's window, which has the focus. */
    void key(int code) {
        View decor = launcher.getWindow().getDecorView();
        ((ShadowViewRootImpl) Shadow.extract(decor.getViewRootImpl())).callWindowFocusChanged(true);
        long now = SystemClock.uptimeMillis();
        decor.getViewRootImpl().dispatchInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        decor.getViewRootImpl().dispatchInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
        idle();
    }

    /** The first press leaves touch mode (the focus lands in the dock), up enters the screen, right leaves it. */
    void dpadRight() {
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_UP);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
    }

    /** Lets a move run that long and draws a frame of the window, as the display would. */
    int[] frame(long millis) {
        idle(millis);
        // Applies the scroller's current position before drawing, as a real frame would; without
        // it the pixels could show the previous position.
        launcher.getWorkspace().computeScroll();
        return pixels(launcher.getWindow().getDecorView(), 0, 0);
    }

    /** The pixels the view draws, less the left and top margins. */
    static int[] pixels(View v, int left, int top) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        int[] p = new int[(b.getWidth() - left) * (b.getHeight() - top)];
        // The stride equals the copied width, so rows pack with no gaps: a 480-pixel-wide view
        // with left 20 yields rows of 460 pixels.
        b.getPixels(p, 0, b.getWidth() - left, left, top, b.getWidth() - left, b.getHeight() - top);
        return p;
    }

    @Test
    public void dpadAndHomeKeyMoveBetweenScreens() {
        dpadRight();
        frame(2000);
        frame(0);
        assertEquals(Workspace.SCREEN_RIGHT, launcher.getWorkspace().getCurrentScreen());
        // A HOME intent to the running launcher must bring it back to the top screen once the move
        // has run out.
        controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        frame(2000);
        frame(0);
        assertEquals(Workspace.SCREEN_TOP, launcher.getWorkspace().getCurrentScreen());
    }

    View focus() {
        return launcher.getWindow().getDecorView().findFocus();
    }

    /** The screen that takes the focus comes into view; the centre key launches what is focused. */
    @Test
    public void dpadWalksTheIconsOfTheScreensAndTheDock() {
        // The fling leaves the top screen and add(0) places a camera shortcut there; the HOME
        // intent then returns to the top before the key walk begins.
        flingLeft(cellCentre(screen(Workspace.SCREEN_TOP), 0, 1)[1]);
        add(0);
        Intent pick = shadowOf(launcher).getNextStartedActivity();
        shadowOf(launcher).receiveResult(pick, Activity.RESULT_OK, new Intent().setComponent(LauncherModelTest.CAMERA));
        controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        frame(2000);
        frame(0);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_UP);
        // Right then up enters the top screen on music; left and right step between it and
        // calendar.
        View music = onDesktop("com.android.music.MusicBrowserActivity");
        assertSame(music, focus());
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertSame(onDesktop("com.android.calendar.LaunchActivity"), focus());
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertSame(music, focus());
        // Right from music leaves the top screen for the right one, where the focused item is the
        // camera shortcut, so the centre key starts the camera.
        assertFocusOn(KeyEvent.KEYCODE_DPAD_RIGHT, Workspace.SCREEN_RIGHT, screen(Workspace.SCREEN_RIGHT));
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(LauncherModelTest.CAMERA, shadowOf(launcher).getNextStartedActivity().getComponent());
        assertFocusOn(KeyEvent.KEYCODE_DPAD_UP, Workspace.SCREEN_TOP, screen(Workspace.SCREEN_TOP));
        // Left is pressed until the focus leaves the top screen's icons; it must land on the left
        // screen itself, so the centre key starts nothing.
        while (focus().getParent() == screen(Workspace.SCREEN_TOP)) {
            key(KeyEvent.KEYCODE_DPAD_LEFT);
        }
        frame(2000);
        frame(0);
        assertEquals(Workspace.SCREEN_LEFT, launcher.getWorkspace().getCurrentScreen());
        assertSame(screen(Workspace.SCREEN_LEFT), focus());
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertFocusOn(KeyEvent.KEYCODE_DPAD_UP, Workspace.SCREEN_TOP, screen(Workspace.SCREEN_TOP));
        CellLayout dock = launcher.getDockspace().getCellLayout();
        // Down from the top screen reaches the dock without changing the current screen, and right
        // then moves to another item in the dock.
        assertFocusOn(KeyEvent.KEYCODE_DPAD_DOWN, Workspace.SCREEN_TOP, dock);
        View first = focus();
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertNotSame(first, focus());
        assertSame(dock, focus().getParent());
    }

    /** The key puts the focus on an item of the layout, and the screen shows once its move is over. */
    void assertFocusOn(int code, int screen, CellLayout layout) {
        key(code);
        frame(2000);
        frame(0);
        assertEquals(screen, launcher.getWorkspace().getCurrentScreen());
        assertSame(layout, focus().getParent());
    }

    @Test
    public void theWallpaperPansWithTheScreens() {
        frame(0);
        // On the top screen the wallpaper sits at the horizontal middle and the top; after moving
        // right it sits at the right edge and the vertical middle, and 200 ms into the move both
        // offsets lie strictly between.
        assertEquals("top", "0.5,0.0", Wallpaper.x + "," + Wallpaper.y);
        dpadRight();
        frame(200);
        assertTrue("moving", Wallpaper.x > 0.5f && Wallpaper.x < 1f && Wallpaper.y > 0f && Wallpaper.y < 0.5f);
        frame(2000);
        frame(0);
        assertEquals("right", "1.0,0.5", Wallpaper.x + "," + Wallpaper.y);
    }

    @Test
    public void eachTransitionDrawsItsOwnFramesMidMove() {
        Set<Integer> frames = new HashSet<Integer>();
        String[] transitions = launcher.getResources().getStringArray(R.array.options_transition_values);
        for (String transition : transitions) {
            // Each value is stored and the launcher reloaded so it reads the value; the frame 100
            // ms into the same move is hashed, and one distinct hash per value shows that each
            // transition draws its own frames.
            prefs().edit().putString("transition_selection", transition).commit();
            reload();
            dpadRight();
            frames.add(Arrays.hashCode(frame(100)));
        }
        assertEquals(transitions.length, frames.size());
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("dxTop")) {
            assertFalse(log.msg, log.type == Log.ERROR);
        }
    }

    @Test
    public void navDotsInTheDockFollowTheScreen() {
        prefs().edit().putBoolean("showNavigationDots", true).commit();
        reload();
        Dockspace dock = launcher.getDockspace();
        // The dots take the dock's left padding; the part right of it must match before and after
        // the move, while the whole dock, dots included, must differ.
        int dots = dock.getPaddingLeft();
        assertTrue(dots > 0);
        frame(0);
        int[] top = pixels(dock, 0, 0), dock0 = pixels(dock, dots, 0);
        dpadRight();
        frame(2000);
        frame(0);
        assertFalse(Arrays.equals(top, pixels(dock, 0, 0)));
        assertTrue(Arrays.equals(dock0, pixels(dock, dots, 0)));
    }

    @Test
    public void turningTheRunningLauncherRebuildsItOnTheSameScreenWithTheSameItems() {
        // The top screen's items are described before the turn; afterwards a new Workspace must
        // stand on the same right screen with the same top items and MMS still in the dock.
        String top = HomeScreen.describe(screen(Workspace.SCREEN_TOP), "");
        dpadRight();
        frame(2000);
        frame(0);
        Workspace before = launcher.getWorkspace();
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        frame(0);
        assertTrue(launcher.landscapeOrientation);
        assertNotSame(before, launcher.getWorkspace());
        assertEquals(Workspace.SCREEN_RIGHT, launcher.getWorkspace().getCurrentScreen());
        assertEquals(top, HomeScreen.describe(screen(Workspace.SCREEN_TOP), ""));
        assertNotNull(find(launcher.getDockspace().getCellLayout(), "com.android.mms.ui.ConversationList"));
    }
}
