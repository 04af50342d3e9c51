/*
 * Base class for the launcher tests: before each test it starts the launcher through HomeScreen
 * and keeps the controller and activity in two fields that every helper reads. Touches are built
 * as MotionEvents and sent to the window's decor view, so they go through the same hit testing as
 * a finger, and each event is followed by running the main looper so posted work and timeouts
 * happen before the next step. touch gives pickUp, dropAt, drag and delete; menu and add end in
 * choose on the newest dialog; reload destroys the activity and starts a new one. Finder and query
 * methods read back views, the model and favorites rows.
 */
package com.android.dxtop.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * What a user does on the home screen, for the tests: the menus and dialogs, taps, long presses and drags through
 * the window, and a restart of the launcher; and where to find what it shows and stores.
 */
abstract class HomeUser {
    static final String CALCULATOR = "com.android.calculator2.Calculator";

    /**
     * Both fields are replaced on every reload, so any view or object kept from before a reload
     * belongs to the destroyed activity.
     */
    ActivityController<Launcher> controller;
    Launcher launcher;

    /** Starts the launcher as a new process does. */
    @Before
    public void start() {
        controller = HomeScreen.start(null);
        launcher = controller.get();
    }

    /** Picks the add menu's entry at that position. */
    void add(int position) {
        menu(R.string.menu_add, position);
    }

    /** Picks the launcher menu's item, then the entry at that position of the dialog it opens. */
    void menu(int item, int which) {
        // clickMenuItem sends the item to the activity's options-menu handling; choose then
        // answers the dialog it opens, by position.
        shadowOf(launcher).clickMenuItem(item);
        choose(which);
    }

    /** Taps the entry at that position of the newest dialog's list. */
    static void choose(int which) {
        // Only the most recently shown dialog is used, even if an older one is still open.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // A fresh row view from the adapter stands in for the tapped row and the position doubles
        // as its id; 100 ms of idle time lets the click's effects run.
        list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
        idle(100);
    }

    /** Taps the entry of the newest dialog's list that reads the text. */
    static void choose(String text) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each entry's view is taken as a TextView and compared by text; the match goes
            // through choose(int) so the tap is the same, and with no match the test fails naming
            // the text.
            if (text.contentEquals(((TextView) list.getAdapter().getView(i, null, list)).getText())) {
                choose(i);
                return;
            }
        }
        fail("no entry " + text);
    }

    static void idle() {
        // Runs only the tasks that are already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idle(long millis) {
        // Moves the looper's clock forward, so delayed work such as long-press timeouts and
        // animations fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same and the meta state is 0, which is all a one-finger
        // touch needs here.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        // Sending the event to the decor view routes it through the whole window, so whatever is
        // on top at that point, a drawer or a dialog, takes it first.
        launcher.getWindow().getDecorView().dispatchTouchEvent(e);
        idle();
    }

    /** A finger on the middle of the view, lifted at once or after a long press; then what it started runs. */
    void touch(View v, boolean hold) {
        touch(centre(v), hold);
    }

    void touch(float[] at, boolean hold) {
        touch(MotionEvent.ACTION_DOWN, at[0], at[1]);
        // Holding 1000 ms outlasts the long-press timeout while 50 ms stays under it, so the same
        // call gives either a long press or a tap.
        idle(hold ? 1000 : 50);
        touch(MotionEvent.ACTION_UP, at[0], at[1]);
        // A second after the release lets the launches, dialogs and animations the touch started
        // settle.
        idle(1000);
    }

    static float[] centre(View v) {
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        // Location in the window plus half the size; e.g. a 100 by 80 view at (20, 300) gives (70,
        // 340).
        return new float[] { xy[0] + v.getWidth() / 2f, xy[1] + v.getHeight() / 2f };
    }

    /** The window point at the centre of a cell. */
    static float[] cellCentre(CellLayout layout, int cellX, int cellY) {
        int[] at = new int[2];
        int[] cell = new int[2];
        layout.getLocationInWindow(at);
        // cellToPoint gives the cell's top-left inside the layout; adding the layout's window
        // position and half a cell gives the window point, with the halves rounded down by integer
        // division.
        layout.cellToPoint(cellX, cellY, cell);
        return new float[] { at[0] + cell[0] + layout.mCellWidth / 2, at[1] + cell[1] + layout.mCellHeight / 2 };
    }

    /** A quick swipe to the left on empty space of the screen, then the slide's end. */
    void flingLeft(float y) {
        // From x 300 the finger moves to 260, 220, 180 and 140 at 10 ms steps, a quick 160-pixel
        // swipe, then three seconds let the slide run.
        touch(MotionEvent.ACTION_DOWN, 300, y);
        for (int x = 260; x >= 140; x -= 40) {
            idle(10);
            touch(MotionEvent.ACTION_MOVE, x, y);
        }
        touch(MotionEvent.ACTION_UP, 140, y);
        idle(3000);
        // The workspace's scroll step is called by hand twice so the slide's end position is
        // applied before the test reads the current screen.
        launcher.getWorkspace().computeScroll();
        launcher.getWorkspace().computeScroll();
    }

    /** A long press on the view and a move away from it: the drag is on. */
    void pickUp(View v) {
        float[] at = centre(v);
        touch(MotionEvent.ACTION_DOWN, at[0], at[1]);
        // Twice the configured long-press timeout makes the press long whatever the timeout is;
        // the move 40 pixels right and up then carries the picked-up item away from where it
        // started.
        idle(ViewConfiguration.getLongPressTimeout() * 2);
        touch(MotionEvent.ACTION_MOVE, at[0] + 40, at[1] - 40);
    }

    /** A move over the point and a release there. */
    void dropAt(float[] at) {
        // The move comes before the release so the target under the point sees the drag over it
        // before the drop.
        touch(MotionEvent.ACTION_MOVE, at[0], at[1]);
        touch(MotionEvent.ACTION_UP, at[0], at[1]);
    }

    void drag(View from, View to) {
        pickUp(from);
        dropAt(centre(to));
    }

    /** Drags the view onto the delete zone, which shows while the item moves and hides after the drop. */
    void delete(View v) {
        View zone = launcher.findViewById(R.id.delete_zone);
        pickUp(v);
        assertEquals(View.VISIBLE, zone.getVisibility());
        dropAt(centre(zone));
        assertEquals(View.GONE, zone.getVisibility());
    }

    /** Starts the launcher again as a new process would, from what the database holds. */
    void reload() {
        // The old activity goes through pause, stop and destroy before start() builds a new model
        // and activity, so only the database and preferences carry over.
        controller.pause().stop().destroy();
        start();
    }

    CellLayout screen(int screen) {
        return (CellLayout) launcher.getWorkspace().getChildAt(screen);
    }

    int rows(String selection, String... args) {
        // A null selection counts every favorites row; args fill the selection's "?" placeholders
        // in order.
        Cursor c = launcher.getContentResolver().query(LauncherSettings.Favorites.getContentUri(launcher), null,
                selection, args, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /** The stored container, screen, cellX and cellY of the item, or null when it has no row. */
    long[] stored(long id) {
        // The uri with the id addresses one row; when moveToFirst finds none the method returns
        // null.
        Cursor c = launcher.getContentResolver().query(LauncherSettings.Favorites.getContentUri(launcher, id), null,
                null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            return new long[] { c.getLong(c.getColumnIndexOrThrow(LauncherSettings.Favorites.CONTAINER)),
                    c.getLong(c.getColumnIndexOrThrow(LauncherSettings.Favorites.SCREEN)),
                    c.getLong(c.getColumnIndexOrThrow(LauncherSettings.Favorites.CELLX)),
                    c.getLong(c.getColumnIndexOrThrow(LauncherSettings.Favorites.CELLY)) };
        } finally {
            c.close();
        }
    }

    /** Checks that the item shows in the layout at the cell, and that the model and the database say so. */
    void assertShown(ViewGroup layout, String title, int cellX, int cellY) {
        View view = find(layout, title);
        assertNotNull(title, view);
        CellLayout.LayoutParams lp = (CellLayout.LayoutParams) view.getLayoutParams();
        ItemInfo info = (ItemInfo) view.getTag();
        assertEquals("view cellX", cellX, lp.cellX);
        assertEquals("view cellY", cellY, lp.cellY);
        assertEquals("model cellX", cellX, info.cellX);
        assertEquals("model cellY", cellY, info.cellY);
        long[] row = stored(info.id);
        // The container must be -100 and the screen the model's; joining the four values into one
        // string lets a failure show all of them at once.
        assertEquals("stored", -100 + "," + info.screen + "," + cellX + "," + cellY,
                row[0] + "," + row[1] + "," + row[2] + "," + row[3]);
    }

    String screenText() {
        // Outlines only the current screen, with no indent, for tests that check what it reads.
        return HomeScreen.describe(launcher.getWorkspace().getChildAt(launcher.getWorkspace().getCurrentScreen()), "");
    }

    /** The view of the first item of that type on the current screen. */
    View find(Class<?> type) {
        // Only direct children of the current screen are searched, not the inside of folders or
        // other screens; null when none matches.
        ViewGroup screen = (ViewGroup) launcher.getWorkspace().getChildAt(launcher.getWorkspace().getCurrentScreen());
        for (int i = 0; i < screen.getChildCount(); i++) {
            if (type.isInstance(screen.getChildAt(i))) {
                return screen.getChildAt(i);
            }
        }
        return null;
    }

    /** The view of the item with that title in the layout, or null. */
    static View find(ViewGroup layout, String title) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            Object tag = layout.getChildAt(i).getTag();
            // String.valueOf turns a null title into "null" instead of throwing, so items without
            // titles are simply skipped.
            if (tag instanceof ItemInfo && title.equals(String.valueOf(((ItemInfo) tag).title))) {
                return layout.getChildAt(i);
            }
        }
        return null;
    }

    /** The view of the item with that title on any screen or in the dock, or null. */
    View onDesktop(String title) {
        for (int i = 0; i < launcher.getWorkspace().getChildCount(); i++) {
            // Screens are searched in order and the dock's cell layout last, so a title on both a
            // screen and the dock returns the screen's view.
            if (find(screen(i), title) != null) {
                return find(screen(i), title);
            }
        }
        return find(launcher.getDockspace().getCellLayout(), title);
    }

    /** The first text view in the tree that reads the text, or null. */
    static View withText(View view, CharSequence text) {
        // The search goes depth first through children in order and returns the first match, so
        // the same text deeper in a later child is never reached.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The row of a screen that reads the text and takes clicks (as the options screen's rows do). */
    static View row(View root, String text) {
        View row = withText(root, text);
        // Climbs the parents from the matched text until one has a click listener, since the text
        // view itself is often not what takes the click.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        return row;
    }

    static SharedPreferences prefs() {
        // The app's default preferences, the same file the launcher reads, so tests can set or
        // check options in it.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Installs an activity (package/class) of another app that answers the filter. */
    static void install(String activity, IntentFilter filter) {
        ComponentName component = ComponentName.unflattenFromString(activity);
        // The DEFAULT category is added to the caller's filter because implicit intents sent
        // through startActivity only match activities that declare it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }
}
