package com.android.dxtop.launcher;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyBackupProTest {
    private static final String CONTENT = "content://com.android.dxtop.launcher.MyBackupPro/";

    @Test
    public void myBackupListsTheLauncherFiles() {
        Cursor files = RuntimeEnvironment.getApplication().getContentResolver()
                .query(Uri.parse(CONTENT + "MyBackupQuery"), null, null, null, null);
        assertEquals(4, files.getCount());
        files.moveToLast();
        assertEquals("file3", files.getString(files.getColumnIndex("URI_NAME")));
    }
}
