/*
 * Tests a content provider that a backup app talks to through content URIs. A query lists the
 * launcher's files, and a query marks the start of a backup. The get and put URIs read and
 * overwrite the desktop database, but only inside a transfer that MyBackupAuth started and has not
 * ended. Each test writes "desktop" into dxtop.db first, so reads and overwrites can be checked by
 * content.
 */
package com.android.dxtop.launcher;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import com.rerware.android.MyBackupAuth;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyBackupProTest {
    /**
     * The provider's authority; paths and transfer ids are appended as extra segments.
     */
    private static final String CONTENT = "content://com.android.dxtop.launcher.MyBackupPro/";
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    /**
     * The desktop database file the provider reads and overwrites.
     */
    private final File db = context.getDatabasePath("dxtop.db");

    @Before
    public void writeTheDesktopDatabase() throws Exception {
        // The databases directory may not exist yet in a fresh environment.
        db.getParentFile().mkdirs();
        Files.write(db.toPath(), "desktop".getBytes(UTF_8));
    }

    private String database() throws Exception {
        return new String(Files.readAllBytes(db.toPath()), UTF_8);
    }

    private ParcelFileDescriptor open(String path, int transfer, String mode) throws FileNotFoundException {
        // Builds "<path>/<transfer id>" under the provider's URI and opens it in the given mode.
        return resolver.openFileDescriptor(Uri.parse(CONTENT + path + "/" + transfer), mode);
    }

    @Test
    public void myBackupListsTheLauncherFiles() {
        Cursor files = resolver.query(Uri.parse(CONTENT + "MyBackupQuery"), null, null, null, null);
        // The provider lists four files; the last row's URI_NAME is "file3".
        assertEquals(4, files.getCount());
        files.moveToLast();
        assertEquals("file3", files.getString(files.getColumnIndex("URI_NAME")));
    }

    @Test
    public void anAuthorisedTransferReadsAndWritesTheDesktop() throws Exception {
        // A started transfer id is what authorises the opens below.
        int transfer = MyBackupAuth.startTransfer();
        // the streams close the descriptors (closing a ParcelFileDescriptor fails on this JVM)
        try (FileInputStream in = new FileInputStream(open("getfile0", transfer, "r").getFileDescriptor())) {
            // 64 bytes is more than enough for "desktop", so a single read returns the whole file.
            byte[] read = new byte[64];
            assertEquals("desktop", new String(read, 0, in.read(read), UTF_8));
        }
        try (FileOutputStream out = new FileOutputStream(open("putfile0", transfer, "w").getFileDescriptor())) {
            out.write("restored".getBytes(UTF_8));
        }
        // The put stream replaced the database's whole content.
        assertEquals("restored", database());
    }

    @Test
    public void aTransferMyBackupDidNotStartIsRefused() throws Exception {
        int transfer = MyBackupAuth.startTransfer();
        // A transfer that has ended is refused: open returns null instead of throwing, and the
        // database is not changed.
        MyBackupAuth.endTransfer(transfer);
        assertNull(open("getfile0", transfer, "r"));
        assertNull(open("putfile0", transfer, "w"));
        assertEquals("desktop", database());
    }

    @Test
    public void aUriThatNamesNoFileDeletesNothing() throws Exception {
        int transfer = MyBackupAuth.startTransfer();
        // A file number the provider does not list and a path that names no file both throw
        // FileNotFoundException, even inside a started transfer, and leave the database as it was.
        for (String path : new String[] { "putfile9", "MyBackupQueryVersion" }) {
            try {
                open(path, transfer, "w");
                fail(path + " opened");
            } catch (FileNotFoundException expected) {
            }
        }
        assertEquals("desktop", database());
    }

    @Test
    public void aBackupFlagsTheThemeToBeAppliedAgainWithoutARingtone() {
        // A theme must be set so that the backup-started query has something to flag.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("theme", "a.theme").commit();
        resolver.query(Uri.parse(CONTENT + "MyBackupBackupStarted"), null, null, null, null);
        // The backup-started query sets applyTheme, so the theme is applied again later.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("applyTheme", false));
    }
}
