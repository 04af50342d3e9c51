/*
 * Turns options on or off through the shared preferences, restarts the launcher with reload()
 * where the option is read only at start, and checks the effect on the home screen. Several
 * platform pieces are replaced by shadows only in the tests that need them: a persistence flag
 * recorder, a face detector that always finds one face, and a MediaStore that decodes what the
 * content resolver serves. Native graphics mode gives real pixels, so the screenshot and
 * photo-frame tests can compare sizes and colours. The theme inflators are static and are set back
 * after use.
 */
package com.android.dxtop.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** What the on/off options of the options screen do on the home screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionsEffectTest extends HomeUser {

    /**
     * Commits at once so a following reload or broadcast sees the new value.
     */
    void set(String key, boolean on) {
        prefs().edit().putBoolean(key, on).commit();
    }

    /** Lets a screen move end. */
    void settle() {
        // Runs two seconds of posted work so the screen move can end, then lets the workspace
        // apply the scroll position it reached.
        idle(2000);
        launcher.getWorkspace().computeScroll();
        launcher.getWorkspace().computeScroll();
    }

    @Test
    public void reversedButtonsTradePlaces() {
        // Installs something that answers ACTION_SETTINGS, so the settings button has an activity
        // to start.
        install("com.android.settings/.Settings", new IntentFilter(Settings.ACTION_SETTINGS));
        prefs().edit().putString(DialBarLayout.LEFT_DIAL_BUTTON_ACTION, DialBarLayout.SETTINGS).commit();
        set("reverseButtons", true);
        reload();
        View bar = launcher.findViewById(R.id.dial_bar);
        float[] rightEnd = centre(bar);
        // Half the bar's width right of its centre, minus 10 px, lands inside the bar's right end,
        // where the left button moves when reversed.
        rightEnd[0] += bar.getWidth() / 2f - 10;
        touch(rightEnd, false);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(launcher).getNextStartedActivity().getAction());
    }

    @Test
    public void unlockClicksUnlessMuted() {
        final ShadowMediaPlayer[] played = new ShadowMediaPlayer[1];
        // Gives every media source a default info, so the lock click can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Records the shadow of each player created; it stays null if the muted unlock creates
        // none.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played[0] = shadow);
        set("enableLock", true);
        unlock();
        assertEquals(R.raw.lock_click, played[0].getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, played[0].getState());

        // Clears the recorded player so the muted unlock can be told apart.
        played[0] = null;
        set("muteLockScreen", true);
        unlock();
        assertNull(played[0]);
    }

    /** The screen goes off, which locks the desktop; back on, the user slides the lock open. */
    void unlock() {
        // Sent from the application, so the launcher's screen-off receiver locks the desktop.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        SeekBar slide = (SeekBar) launcher.findViewById(R.id.slide);
        slide.setProgress(slide.getMax());
        assertFalse(launcher.mDesktopLocked);
    }

    @Test
    public void dockArrowsMoveToTheSideScreens() {
        set("showDockspaceArrows", true);
        reload();
        ViewGroup dock = launcher.getDockspace();
        // With arrows shown, dock child 2 moves to the right screen and child 1 to the left, as
        // the checks after each settle confirm.
        touch(dock.getChildAt(2), false);
        settle();
        assertEquals(Workspace.SCREEN_RIGHT, launcher.getWorkspace().getCurrentScreen());
        touch(dock.getChildAt(1), false);
        settle();
        assertEquals(Workspace.SCREEN_LEFT, launcher.getWorkspace().getCurrentScreen());
    }

    /** A look-up that has only the apps drawer's tab, in one colour. */
    static ThemeInflator tabs(final int colour) {
        // Gives only the apps drawer's tab and returns null for every other name, so the other
        // images come from elsewhere.
        return new ThemeInflator() {
            @Override
            public Drawable getDrawable(String name) {
                return name.equals("handle_all") ? new ColorDrawable(colour) : null;
            }
        };
    }

    int tab() {
        // The tab's colour, which tells which inflator supplied it.
        return ((ColorDrawable) ((ImageView) launcher.findViewById(R.id.all_apps)).getDrawable()).getColor();
    }

    @Test
    public void drawerTabsComeFromTheThemeOrTheRootLauncher() {
        // The theme gives red and the root launcher blue; use_root_tabs picks the root launcher's
        // tab after a reload.
        ThemeManager.inflator = tabs(Color.RED);
        ThemeManager.rootInflator = tabs(Color.BLUE);
        try {
            reload();
            assertEquals(Color.RED, tab());
            set("use_root_tabs", true);
            reload();
            assertEquals(Color.BLUE, tab());
        } finally {
            // Cleared so later tests get the default theme.
            ThemeManager.inflator = null;
        }
    }

    /** The platform's persistence flag, which the host drops: kept here. */
    @Implements(Activity.class)
    public static class Persistence extends ShadowActivity {
        /**
         * A Boolean so it stays null until the launcher calls setPersistent.
         */
        static Boolean persistent;

        @Implementation
        protected void setPersistent(boolean on) {
            persistent = on;
        }
    }

    @Test
    @Config(shadows = Persistence.class)
    public void persistenceFollowsItsOption() {
        // The launcher asks to be persistent unless the option turns that off.
        assertTrue(Persistence.persistent);
        set("preference_not_persistant", true);
        reload();
        assertFalse(Persistence.persistent);
    }

    @Test
    public void cameraKeySavesAScreenshot() throws Exception {
        set("preference_camera_does_screenshots", true);
        // With the option on, the camera key saves a screenshot and shows its path in a toast.
        launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        File shot = new File(ShadowToast.getTextOfLatestToast());
        assertEquals(Environment.getExternalStorageDirectory(), shot.getParentFile());
        Bitmap saved = BitmapFactory.decodeStream(new FileInputStream(shot));
        // The saved image is as wide as the window's decor view, so it shows the whole screen.
        assertEquals(launcher.getWindow().getDecorView().getWidth(), saved.getWidth());
    }

    /** The device's face finder: one face, 40 px from the photo's left. */
    @Implements(FaceDetector.class)
    public static class OneFace {
        @RealObject
        FaceDetector real;

        @Implementation
        protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
            // Builds a Face through its constructor with the real detector and sets its midpoint
            // to (40,50).
            faces[0] = ReflectionHelpers.callConstructor(FaceDetector.Face.class,
                    ClassParameter.from(FaceDetector.class, real));
            ReflectionHelpers.setField(faces[0], "mMidPointX", 40f);
            ReflectionHelpers.setField(faces[0], "mMidPointY", 50f);
            // Reports one face found.
            return 1;
        }
    }

    /** The platform's MediaStore, which the host leaves blank: it decodes what the content resolver gives. */
    @Implements(MediaStore.Images.Media.class)
    public static class Photos {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            // Decodes whatever stream the content resolver serves for the URI.
            return BitmapFactory.decodeStream(resolver.openInputStream(uri));
        }
    }

    /** A 200x100 photo, red on its left quarter, blue elsewhere, in a 2x2 frame; the colour the frame shows left. */
    int framedColour() {
        Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        Canvas canvas = new Canvas(photo);
        // The clip limits drawing to x 0..49, so the left quarter of 200 px turns red.
        canvas.clipRect(0, 0, 50, 100);
        canvas.drawColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG keeps the exact colours the pixel check relies on.
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://dxtop.test/face");
        // Serves the photo for the URI the test answers with; a fresh stream is made for each
        // open.
        shadowOf(launcher.getContentResolver()).registerInputStreamSupplier(uri,
                () -> new ByteArrayInputStream(png.toByteArray()));
        // Entry 7 of the add menu adds a photo frame, which starts a photo picker answered below
        // with the URI.
        add(7);
        shadowOf(launcher).receiveResult(shadowOf(launcher).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(uri));
        // Picks the first entry of the dialog that follows the photo.
        choose(0);
        ViewGroup screen = screen(launcher.getWorkspace().getCurrentScreen());
        // The new frame is the last child added to the current screen.
        PhotoFrame frame = (PhotoFrame) screen.getChildAt(screen.getChildCount() - 1);
        // A face at x 40 lies in the red quarter, so a crop around it shows red at (10,100); with
        // detection off the crop shows blue there.
        return ((BitmapDrawable) frame.getDrawable()).getBitmap().getPixel(10, 100);
    }

    @Test
    @Config(shadows = { OneFace.class, Photos.class })
    public void photoFrameCropsAroundAFaceUnlessDetectionIsOff() {
        assertEquals(Color.RED, framedColour());
        set("disable_face_detection", true);
        assertEquals(Color.BLUE, framedColour());
    }
}
