/*
 * Runs the backup activity end to end against the launcher's database and shared preferences,
 * using a folder on mounted external storage. Each test builds the activity from an intent that
 * carries an action, a folder name and a key, lets its task run with finished, and reads the
 * result code it set. confirm presses a screen button and then the positive button of the dialog
 * that appears. The checks read what was written to disk rather than the in-memory model, because
 * a restore is followed by killing the process.
 */
package com.android.dxtop.launcher;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;

import com.android.dxtop.launcher.backup.BackupActivity;
import com.android.dxtop.launcher.tools.KeyTools;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    private static final String PACKAGE = "com.android.dxtop.launcher";

    @Before
    public void mountTheCard() {
        // Every test starts with storage mounted; the unmounted case switches it off itself.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Starts the launcher and opens its database (which an earlier test's loaded desktop may have left shut). */
    static Launcher launcher() {
        Launcher launcher = HomeScreen.start(null).get();
        // The query is made only to open the database, and its cursor is closed at once.
        launcher.getContentResolver().query(LauncherSettings.Favorites.getContentUri(launcher), null, null, null, null)
                .close();
        return launcher;
    }

    static BackupActivity open(Intent intent) {
        return Robolectric.buildActivity(BackupActivity.class, intent).setup().get();
    }

    /** Lets the backup activity's task run until the activity finishes. */
    static BackupActivity finished(BackupActivity backup) throws InterruptedException {
        // The task runs off the main thread, so the loop alternates between idling the main looper
        // and sleeping 10 ms, up to 500 times (about 5 seconds). If the activity never finishes,
        // the result-code assertion that follows fails.
        for (int i = 0; i < 500 && !backup.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return backup;
    }

    static Intent intent(int action, String folder, long key) {
        return new Intent().setClassName(PACKAGE, PACKAGE + ".backup.BackupActivity")
                .putExtra(BackupActivity.EXTRA_ACTION, action).putExtra(BackupActivity.EXTRA_FOLDER_NAME, folder)
                .putExtra(BackupActivity.EXTRA_KEY, KeyTools.getKey(action + folder, action + folder + "BACKUP_ACTIVITY") + key);
    }

    static String title(Context context, long id) {
        // Opens the database file read-only and directly, so the title read is what a restarted
        // process would load.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("dxtop.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT title FROM favorites WHERE _id=?", new String[] { Long.toString(id) });
        c.moveToFirst();
        String title = c.getString(0);
        db.close();
        return title;
    }

    @Test
    public void importFromLiteBacksUpAndRestoresTheDesktopAndSettings() throws Exception {
        Launcher launcher = launcher();
        ItemInfo item = Launcher.getModel().getDesktopItems().get(0);
        String title = item.title.toString();
        PreferenceManager.getDefaultSharedPreferences(launcher).edit().putString("transition_selection", "cube").commit();
        OptionsActivityV2 options = Robolectric.buildActivity(OptionsActivityV2.class).setup().get();

        // the lite build's backup activity is this same class: its package here is this one
        options.openBackupActivity(PACKAGE, BackupActivity.ACTION_AUTO_BACKUP, "dxTop_temp", 10);
        // The intent the options screen started is reused both to run the backup and to hand its
        // result back.
        Intent backup = shadowOf(options).getNextStartedActivityForResult().intent;
        assertEquals(Activity.RESULT_OK, shadowOf(finished(open(backup))).getResultCode());

        // These changes, made after the backup in both the database and the settings, must be
        // undone by the restore.
        item.title = "Renamed";
        LauncherModel.updateItemInDatabase(launcher, item);
        PreferenceManager.getDefaultSharedPreferences(launcher).edit().putString("transition_selection", "slide").commit();

        // Delivering the backup's OK makes the options screen start the automatic restore.
        shadowOf(options).receiveResult(backup, Activity.RESULT_OK, null);
        Intent restore = shadowOf(options).getNextStartedActivityForResult().intent;
        assertEquals(BackupActivity.ACTION_AUTO_RESTORE, restore.getIntExtra(BackupActivity.EXTRA_ACTION, 0));
        BackupActivity restored = finished(open(restore));
        assertEquals(BackupActivity.RESTART, shadowOf(restored).getResultCode());
        // Passing RESTART back makes the options screen end the process, which ShadowProcess
        // records.
        shadowOf(options).receiveResult(restore, BackupActivity.RESTART, null);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // what the restarted process reads
        assertEquals(title, title(launcher, item.id));
        // MODE_MULTI_PROCESS makes the preferences load from the file instead of a cached copy, as
        // the next process would.
        assertEquals("cube", launcher.getSharedPreferences(PACKAGE + "_preferences", Context.MODE_MULTI_PROCESS)
                .getString("transition_selection", null));
        // The automatic backup's temporary folder is gone after the restore.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "dxTop_temp").exists());
    }

    @Test
    public void aWrongKeyOrAFolderOutsideExternalStorageIsRefused() throws Exception {
        // A key offset of 1 is refused, and so is a folder that climbs out of external storage
        // with ".."; neither may leave a folder behind.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(finished(open(intent(2000, "dxTop_temp", 1)))).getResultCode());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(finished(open(intent(2000, "../outside", 0)))).getResultCode());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "dxTop_temp").exists());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "../outside").exists());
    }

    static void confirm(BackupActivity screen, int button) {
        screen.findViewById(button).performClick();
        // The screen button only asks for confirmation. The work starts on the dialog's positive
        // button, and idling runs what that click posts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theManualScreenExportsAndImports() throws Exception {
        launcher();
        BackupActivity screen = open(intent(BackupActivity.ACTION_DEFAULT, "dxTop_backup", 0));
        confirm(screen, R.id.exportdbtosdbutton);
        assertEquals(Activity.RESULT_OK, shadowOf(finished(screen)).getResultCode());
        // The export writes the database into the named folder under external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "dxTop_backup/dxtop.db").exists());

        screen = open(intent(BackupActivity.ACTION_DEFAULT, "dxTop_backup", 0));
        confirm(screen, R.id.importdbfromsdbutton);
        // A manual import asks for a restart, as the automatic restore does.
        assertEquals(BackupActivity.RESTART, shadowOf(finished(screen)).getResultCode());
    }

    @Test
    public void aFailedImportLeavesTheDesktopAndSettingsAsTheyWere() throws Exception {
        Launcher launcher = launcher();
        ItemInfo item = Launcher.getModel().getDesktopItems().get(0);
        confirm(open(intent(BackupActivity.ACTION_DEFAULT, "dxTop_backup", 0)), R.id.exportdbtosdbutton);
        PreferenceManager.getDefaultSharedPreferences(launcher).edit().putString("transition_selection", "spin").commit();
        File folder = new File(Environment.getExternalStorageDirectory(), "dxTop_backup");
        // Deleting files whose names contain dxa removes the saved settings but keeps the saved
        // database.
        for (File saved : folder.listFiles((dir, name) -> name.contains("dxa"))) {
            saved.delete(); // the saved settings are missing
        }
        BackupActivity screen = open(intent(BackupActivity.ACTION_DEFAULT, "dxTop_backup", 0));
        confirm(screen, R.id.importdbfromsdbutton);
        assertEquals(BackupActivity.FAILED, shadowOf(finished(screen)).getResultCode());
        File settings = new File(launcher.getApplicationInfo().dataDir, "shared_prefs/" + PACKAGE + "_preferences.xml");
        // The settings file on disk still holds the value set after the export, so the failed
        // import wrote nothing over it.
        assertTrue(new String(Files.readAllBytes(settings.toPath()), UTF_8).contains("\"transition_selection\">spin<"));

        File desktop = new File(folder, "dxtop.db");
        desktop.delete();
        // A directory in place of the database file makes the saved desktop unreadable.
        desktop.mkdir(); // the saved desktop can't be read
        screen = open(intent(BackupActivity.ACTION_DEFAULT, "dxTop_backup", 0));
        confirm(screen, R.id.importdbfromsdbutton);
        assertEquals(BackupActivity.FAILED, shadowOf(finished(screen)).getResultCode());
        // The stored title is unchanged after the second failure too.
        assertEquals(item.title.toString(), title(launcher, item.id));
    }

    @Test
    public void withoutStorageTheManualExportSaysSo() {
        // Storage is unmounted here, after the @Before step mounted it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        BackupActivity screen = open(intent(BackupActivity.ACTION_DEFAULT, "dxTop_backup", 0));
        confirm(screen, R.id.exportdbtosdbutton);
        // The export is refused with a toast instead of running.
        assertEquals(screen.getString(R.string.activity_backup_storage_export_error), ShadowToast.getTextOfLatestToast());
    }
}
