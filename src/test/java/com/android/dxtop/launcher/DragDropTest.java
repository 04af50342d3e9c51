package com.android.dxtop.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.android.dxtop.launcher.LauncherSettings.Favorites;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

/** Drags on the home screen, driven by touch events as a finger makes them, and the screens' moves. */
@RunWith(RobolectricTestRunner.class)
public class DragDropTest {
    static final String CALCULATOR = "com.android.calculator2.Calculator";

    /** A new process: the model is loaded afresh, and the window is in touch mode as a finger leaves it. */
    @Before
    public void freshProcess() {
        Launcher.sModel = new LauncherModel();
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void touch(Launcher launcher, int action, int[] at) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, at[0], at[1], 0);
        launcher.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** The window point at the centre of a cell. */
    static int[] cellCentre(CellLayout layout, int cellX, int cellY) {
        int[] at = new int[2];
        int[] cell = new int[2];
        layout.getLocationInWindow(at);
        layout.cellToPoint(cellX, cellY, cell);
        return new int[] { at[0] + cell[0] + layout.mCellWidth / 2, at[1] + cell[1] + layout.mCellHeight / 2 };
    }

    static int[] centre(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new int[] { at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2 };
    }

    /** Long-presses at from, moves the finger to to in steps, and lifts it. */
    static void drag(Launcher launcher, int[] from, int[] to) {
        touch(launcher, MotionEvent.ACTION_DOWN, from);
        idle(1000);
        for (int step = 1; step <= 5; step++) {
            touch(launcher, MotionEvent.ACTION_MOVE,
                    new int[] { from[0] + (to[0] - from[0]) * step / 5, from[1] + (to[1] - from[1]) * step / 5 });
            idle(40);
        }
        touch(launcher, MotionEvent.ACTION_UP, to);
        idle(100);
    }

    static CellLayout screen(Launcher launcher, int screen) {
        return (CellLayout) launcher.getWorkspace().getChildAt(screen);
    }

    /** The view of the app with that activity class in the layout, or null. */
    static View find(CellLayout layout, String className) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            Object tag = layout.getChildAt(i).getTag();
            if (tag instanceof AppInfo && className.equals(((AppInfo) tag).intent.getComponent().getClassName())) {
                return layout.getChildAt(i);
            }
        }
        return null;
    }

    /** The stored container, screen, cellX and cellY of the row, or null when it has none. */
    static long[] row(Context context, long id) {
        Cursor c = context.getContentResolver().query(Favorites.getContentUri(context, id), null, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            return new long[] { c.getLong(c.getColumnIndexOrThrow(Favorites.CONTAINER)),
                    c.getLong(c.getColumnIndexOrThrow(Favorites.SCREEN)),
                    c.getLong(c.getColumnIndexOrThrow(Favorites.CELLX)),
                    c.getLong(c.getColumnIndexOrThrow(Favorites.CELLY)) };
        } finally {
            c.close();
        }
    }

    static void assertAt(View view, int cellX, int cellY) {
        CellLayout.LayoutParams lp = (CellLayout.LayoutParams) view.getLayoutParams();
        ItemInfo info = (ItemInfo) view.getTag();
        assertEquals("view cellX", cellX, lp.cellX);
        assertEquals("view cellY", cellY, lp.cellY);
        assertEquals("model cellX", cellX, info.cellX);
        assertEquals("model cellY", cellY, info.cellY);
        long[] row = row(view.getContext(), info.id);
        assertEquals("stored", -100 + "," + info.screen + "," + cellX + "," + cellY,
                row[0] + "," + row[1] + "," + row[2] + "," + row[3]);
    }

    @Test
    public void dragFromCellToCell() {
        Launcher launcher = HomeScreen.start(null).get();
        CellLayout top = screen(launcher, Workspace.SCREEN_TOP);
        drag(launcher, cellCentre(top, 0, 3), cellCentre(top, 2, 1));
        View view = find(top, CALCULATOR);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertAt(view, 2, 1);
        assertEquals(Workspace.SCREEN_TOP, ((ItemInfo) view.getTag()).screen);
    }

    @Test
    public void dragFromScreenToDock() {
        Launcher launcher = HomeScreen.start(null).get();
        CellLayout top = screen(launcher, Workspace.SCREEN_TOP);
        CellLayout dock = launcher.getDockspace().getCellLayout();
        drag(launcher, cellCentre(top, 0, 3), cellCentre(dock, 2, 0));
        assertNull(find(top, CALCULATOR));
        View view = find(dock, CALCULATOR);
        assertTrue(view instanceof DockImageView);
        assertEquals(Dockspace.DOCK_SCREEN, ((ItemInfo) view.getTag()).screen);
        assertAt(view, 2, 0);
        assertTrue(Launcher.getModel().getDesktopItems().contains(view.getTag()));
    }

    /** Long-presses at from and drags the item onto the delete zone, which shows once the item moves. */
    static void dragToDeleteZone(Launcher launcher, int[] from) {
        View deleteZone = launcher.findViewById(R.id.delete_zone);
        touch(launcher, MotionEvent.ACTION_DOWN, from);
        idle(1000);
        touch(launcher, MotionEvent.ACTION_MOVE, new int[] { from[0] + 40, from[1] - 40 });
        idle(100);
        assertEquals(View.VISIBLE, deleteZone.getVisibility());
        int[] to = centre(deleteZone);
        touch(launcher, MotionEvent.ACTION_MOVE, to);
        idle(40);
        touch(launcher, MotionEvent.ACTION_UP, to);
        idle(100);
        assertEquals(View.GONE, deleteZone.getVisibility());
    }

    @Test
    public void dragOntoDeleteZone() {
        Launcher launcher = HomeScreen.start(null).get();
        CellLayout top = screen(launcher, Workspace.SCREEN_TOP);
        ItemInfo info = (ItemInfo) find(top, CALCULATOR).getTag();
        dragToDeleteZone(launcher, cellCentre(top, 0, 3));
        assertNull(find(top, CALCULATOR));
        assertNull(row(launcher, info.id));
        assertFalse(Launcher.getModel().getDesktopItems().contains(info));
    }

    /** A quick swipe to the left on empty space of the screen, then the slide's end. */
    static void flingLeft(Launcher launcher, int y) {
        touch(launcher, MotionEvent.ACTION_DOWN, new int[] { 300, y });
        for (int x = 260; x >= 140; x -= 40) {
            idle(10);
            touch(launcher, MotionEvent.ACTION_MOVE, new int[] { x, y });
        }
        touch(launcher, MotionEvent.ACTION_UP, new int[] { 140, y });
        idle(3000);
        launcher.getWorkspace().computeScroll();
        launcher.getWorkspace().computeScroll();
    }

    @Test
    public void flingMovesOneScreen() {
        Launcher launcher = HomeScreen.start(null).get();
        Workspace workspace = launcher.getWorkspace();
        int y = cellCentre(screen(launcher, Workspace.SCREEN_TOP), 0, 1)[1];
        flingLeft(launcher, y);
        assertEquals(Workspace.SCREEN_RIGHT, workspace.getCurrentScreen());
        View right = workspace.getChildAt(Workspace.SCREEN_RIGHT);
        assertEquals(right.getLeft() + "," + right.getTop(), workspace.getScrollX() + "," + workspace.getScrollY());
        // No screen lies right of the right screen.
        flingLeft(launcher, y);
        assertEquals(Workspace.SCREEN_RIGHT, workspace.getCurrentScreen());
    }

    @Test
    public void screenIndexPastTheLastIsClamped() {
        Workspace workspace = HomeScreen.start(null).get().getWorkspace();
        workspace.setCurrentScreen(workspace.getChildCount());
        assertEquals(workspace.getChildCount() - 1, workspace.getCurrentScreen());
        workspace.setCurrentScreen(-3);
        assertEquals(0, workspace.getCurrentScreen());
    }
}
