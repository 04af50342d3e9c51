/*
 * Drives theme, font and dock-colour choices through the dxTop menu, and theme requests from other
 * apps through ThemeChanger, then checks the preferences and ThemeManager statics they set.
 * freshProcess clears Launcher.thisInstance and the ThemeManager statics before each test, and
 * again mid-test, so the next start acts like a new process instead of reusing the previous
 * launcher's state. dxTopMenu starts a launcher, opens the dxTop menu and picks an entry, leaving
 * the next dialog or started activity for the test to answer. themeChanger builds ThemeChanger
 * from an external-event intent that carries a key and, optionally, a theme package.
 */
package com.android.dxtop.launcher;

import static com.android.dxtop.launcher.HomeUser.choose;
import static com.android.dxtop.launcher.HomeUser.idle;
import static com.android.dxtop.launcher.HomeUser.install;
import static com.android.dxtop.launcher.HomeUser.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ListView;

import com.android.dxtop.launcher.tools.KeyTools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Themes, fonts, the dock colour and the theme requests, as the dxTop menu and other apps drive them. */
@RunWith(RobolectricTestRunner.class)
public class ThemesTest {
    static final String THEME = "com.example.theme";

    /** A new process: no launcher, no theme state. */
    @Before
    public void freshProcess() {
        // These statics outlive an activity; left set, they would carry one launcher's theme state
        // into the next start.
        Launcher.thisInstance = null;
        ThemeManager.inflator = null;
        ThemeManager.themeColors = null;
    }

    /** The dxTop menu's item. */
    static Launcher dxTopMenu(int which) {
        Launcher launcher = HomeScreen.start(null).get();
        shadowOf(launcher).clickMenuItem(R.string.menu_dxtop);
        choose(which);
        return launcher;
    }

    @Test
    public void themePickedIsStoredAndAppliedAtNextStart() {
        install(THEME + "/.ThemeActivity", new IntentFilter(ThemeManager.ACTION_THEME));
        // With one theme app installed, the picker lists exactly one entry; its result goes back
        // to the launcher, and choose(1) confirms applying it, which stores the package and the
        // applyTheme flag.
        Launcher launcher = dxTopMenu(0);
        Intent pick = shadowOf(launcher).getNextStartedActivityForResult().intent;
        ActivityController<ActivityPickerV2> picker = Robolectric.buildActivity(ActivityPickerV2.class, pick).setup();
        ListView list = picker.get().getListView();
        assertEquals(1, list.getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(picker.get().isFinishing());
        shadowOf(launcher).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker.get()).getResultIntent());
        choose(1);
        assertEquals(THEME, prefs().getString("theme", null));
        assertTrue(prefs().getBoolean("applyTheme", false));

        freshProcess();
        // At the next start the stored theme is in use and the applyTheme flag is removed, so the
        // theme is applied only once.
        Launcher next = HomeScreen.start(null).get();
        assertEquals(THEME, next.getThemePackage());
        assertFalse(prefs().contains("applyTheme"));
    }

    @Test
    public void dockColourPickedIsSavedAndPainted() {
        Launcher launcher = dxTopMenu(3);
        choose(0);
        Dialog picker = ShadowDialog.getLatestDialog();
        ViewGroup layout = (ViewGroup) picker.findViewById(android.R.id.content);
        View wheel = ((ViewGroup) layout.getChildAt(0)).getChildAt(0);
        // the wheel's right edge (red, full saturation), then the bar's right end (full brightness)
        long t = SystemClock.uptimeMillis();
        int w = wheel.getWidth();
        // Both events share one timestamp; the move ends two pixels above the wheel view's bottom
        // edge.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 1, w / 2f, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, w - 1, wheel.getHeight() - 2, 0));
        ((ViewGroup) layout.getChildAt(0)).getChildAt(1).performClick();
        int colour = prefs().getInt("Color:" + ThemeManager.COLOR_DOCK, 0);
        // Alpha is forced to full before comparing, so only the RGB must be pure red; the same int
        // must reach the dock's background paint.
        assertEquals(0xFFFF0000, colour | 0xFF000000);
        assertEquals(colour, launcher.getDockspace().mDock.dockBackgroundPaint.getColor());
    }

    @Test
    public void fontResultLandsOnTheFontPicked() {
        install("com.example.fonts/.Fonts", new IntentFilter(ThemeManager.ACTION_FONT_PACK));
        // The icon font size is captured before anything changes, so the last assert shows that a
        // drawer font result leaves the icon font alone.
        int iconSize = ThemeManager.iconFontSize;
        Launcher launcher = dxTopMenu(2);
        choose(2);
        choose(0);
        Intent chooser = shadowOf(launcher).getNextStartedActivityForResult().intent;
        Intent font = new Intent().putExtra("txtsize", 31).putExtra("fontname", "android_serif");
        // The result's txtsize and fontname must set the drawer font size, the serif face and the
        // stored customDrawerFontSize.
        shadowOf(launcher).receiveResult(chooser, Activity.RESULT_OK, font);
        assertEquals(31, ThemeManager.drawerFontSize);
        assertEquals(Typeface.SERIF, ThemeManager.drawerFontFace);
        assertEquals(31, prefs().getInt("customDrawerFontSize", 0));
        assertEquals(iconSize, ThemeManager.iconFontSize);
    }

    static void themeChanger(String pkg, long key) {
        Intent request = new Intent("com.android.dxtop.launcher.action.EXTERNAL_EVENT")
                .setType("com.android.dxtop.launcher.type.THEME_CHANGER")
                .putExtra("com.android.dxtop.launcher.EXTRA_KEY", key);
        if (pkg != null) {
            request.putExtra("com.android.dxtop.launcher.THEME_EXTRA", pkg);
        }
        Robolectric.buildActivity(ThemeChanger.class, request).setup();
    }

    @Test
    public void themeChangerSetsTheThemeOnlyWithTheRightKey() {
        // The valid key is derived from the theme package and a fixed string; a request without a
        // package, or with the key off by one, must leave the theme unset.
        long key = KeyTools.getKey(THEME, "THEME_CHANGER_EXTRA_TO_BE_HASHED");
        themeChanger(null, key);
        themeChanger(THEME, key + 1);
        assertNull(prefs().getString("theme", null));
        themeChanger(THEME, key);
        assertEquals(THEME, prefs().getString("theme", null));
        assertTrue(prefs().getBoolean("applyTheme", false));
    }

    @Test
    public void wallpaperChooserWithNoThemeHasNothingToSet() {
        WallpaperChooser chooser = Robolectric.buildActivity(WallpaperChooser.class).setup().get();
        assertEquals(0, ((Gallery) chooser.findViewById(R.id.gallery)).getCount());
        // With nothing in the gallery, pressing set must neither show a progress dialog nor finish
        // the chooser, even after a second of idling.
        chooser.findViewById(R.id.set).performClick();
        idle(1000);
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(chooser.isFinishing());
    }
}
