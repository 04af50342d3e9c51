/*
 * Invisible activity that applies a theme package named by an incoming intent and then finishes at
 * once. onCreate runs the theme logic first and then hands the lifecycle to Kiwi; every other
 * lifecycle callback is forwarded to Kiwi after the platform's own handling. The request is acted
 * on only when the package extra, the long key extra, the action and the MIME type all match. The
 * change is then written to the default shared preferences, and the running Launcher is killed, or
 * started if none is running, so its next start reads the new settings.
 */
package com.android.dxtop.launcher;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.amazon.android.Kiwi;
import com.android.dxtop.launcher.tools.KeyTools;

public class ThemeChanger extends Activity {

    private final String LOG_TAG = "dxTop";

    private final String ACTION_EXTERNAL_EVENT =
    "com.android.dxtop.launcher.action.EXTERNAL_EVENT";

    private final String TYPE_THEME_CHANGER =
    "com.android.dxtop.launcher.type.THEME_CHANGER";

    private final String EXTRA_THEME_PACKAGE =
    "com.android.dxtop.launcher.THEME_EXTRA";

    private final String EXTRA_FROM_INSTALLER =
    "com.android.dxtop.launcher.INSTALLER_EXTRA";

    private final String EXTRA_KEY =
    "com.android.dxtop.launcher.EXTRA_KEY";

    private final String KEY_EXTRA =
    "THEME_CHANGER_EXTRA_TO_BE_HASHED";

    /**
     * Checks the hashed key to ensure security of the request
     * @param  pkg package name to be checked agains the hash.
     * @param  hash - hashed key for validation
     * @return True if the key is valid, false if suspicious.
     */
    private boolean correctKey(String pkg, long hash){
        // The key must equal the value KeyTools derives from the package name and KEY_EXTRA; a
        // missing key extra arrives here as 0.
        return KeyTools.getKey(pkg, KEY_EXTRA) == hash;
    }

    /**
     * Checks whether the package exposes a theme activity.
     * @param  pkg package name to be checked
     * @return true if the package is appropriate for use, false if invalid
     */
    private boolean isCallable(final String pkg) {
		// Resolves an explicit intent to the package's ThemeActivity class with the THEME action.
		// Any match under MATCH_DEFAULT_ONLY counts, so that activity must also declare the
		// default category.
		boolean callable = false;
		Intent intent = new Intent();
		intent.setAction("com.android.dxtop.launcher.THEME");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setClassName(pkg, pkg + ".ThemeActivity");

		callable = getPackageManager().queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
		return callable;
	}

    /** Launches DxTop when no launcher instance is running.
     * @param a the activity context to launch from
     * @param useReorderToFront true to always start the launcher, false to
     * start it only if needed.
     */
    private void launchDxTop(Activity a, boolean useReorderToFront) {
        // Targets this app's own Launcher class by explicit component, sent as a MAIN intent in
        // the HOME category with task-reuse flags.
        ComponentName cn = new ComponentName(
                getPackageName(), getPackageName()+".Launcher");

        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setComponent(cn);

        // startActivity always sends the intent; startActivityIfNeeded with request code 0 sends
        // it only if the launcher would not already be the top activity.
        if (useReorderToFront){
            startActivity(i);
        } else {
            a.startActivityIfNeeded(i, 0);
        }
    }

    /**
     * Stores the new theme in the preferences and restarts the launcher so
     * that it is applied.
     * @param pkg the package name of the dxtop-theme package
     * @param fromInstaller true if the request comes from the installer, in
     * which case no new launcher is started.
     */
    private void resetThemePackage(String pkg, boolean fromInstaller) {
        SharedPreferences sharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // wasTheme records whether a theme was set before, with the default string "null" standing
        // for none: a first theme gives false, and a switch between themes gives true.
        editor.putBoolean("wasTheme", !
                sharedPreferences.getString("theme","null")
                .equals("null"));
        editor.putString("theme", pkg);
        editor.putBoolean("applyTheme", true);
        // set flag to reapply wallpaper
        editor.putBoolean("applyWallpaper", true);
        editor.putBoolean("closeDrawersFromThemeChanger", true);
        editor.remove("applyIconPack");
        // commit writes synchronously, so the values are stored before the launcher is killed or
        // started below.
        editor.commit();

        // A running launcher is killed so that it restarts with the new preferences; otherwise one
        // is started unless the request came from the installer.
        if (Launcher.thisInstance != null) {
            Launcher.thisInstance.kill("resetThemePackage tc");
        } else {
            if (!fromInstaller && Launcher.thisInstance == null) {
                launchDxTop(this, true);
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Kiwi gets the result first; the platform handler runs only if Kiwi reports it did not
        // consume it.
        if (!Kiwi.onActivityResult(this, requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate is called inside onCreateThemeChanger, after the window is hidden and the
        // status bar visibility is set, so this override must not call it again.
        onCreateThemeChanger(savedInstanceState);
        Kiwi.onCreate(this, true);
    }

    public Dialog onCreateDialog(int id) {
        // Kiwi may supply the dialog for this id; if it returns null, the platform's dialog is
        // used instead.
        Dialog d = Kiwi.onCreateDialog(this, id);
        if (d != null) {
            return d;
        } else {
            return super.onCreateDialog(id);
        }
    }

    /**
     * Applies the theme requested by the incoming intent if its key is valid.
     * @param savedInstanceState the data provided on rebuilds.
     */
    public void onCreateThemeChanger(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "ThemeChanger onCreate");
        // Hidden so that nothing appears before the finish call below.
        setVisible(false);

        Launcher.setStatusBarVisibility(PreferenceManager
            .getDefaultSharedPreferences(this), this);

        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        String pkg = intent.getStringExtra(EXTRA_THEME_PACKAGE);
        long key = intent.getLongExtra(EXTRA_KEY, 0);
        boolean fromInstaller = intent.getBooleanExtra(EXTRA_FROM_INSTALLER,
                false);

        // All four checks must pass; any failure leaves the preferences untouched, and the
        // activity finishes either way.
        if (pkg != null && correctKey(pkg, key)
                && ACTION_EXTERNAL_EVENT.equals(intent.getAction())
                && TYPE_THEME_CHANGER.equals(intent.getType())) {
            resetThemePackage(pkg, fromInstaller);
        }
        finish();
    }

    /**
     * Each lifecycle callback calls the platform first and Kiwi afterwards.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Kiwi.onDestroy(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Kiwi.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Kiwi.onResume(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        Kiwi.onStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Kiwi.onStop(this);
    }

}
