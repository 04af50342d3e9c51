package com.android.dxtop.launcher;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.dxtop.launcher.update.UpdateHelper;
import com.android.dxtop.launcher.update.UpdaterActivity;

import example.launchervendor.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    @Test
    public void theDailyCheckNotifiesOfANewVersionAndTheNotificationOpensTheDownload() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UpdateServer server = new UpdateServer("1.1", "a new dxTop".getBytes(UTF_8));
        System.setProperty(UpdateHelper.SERVER_PROPERTY, server.getBaseUrl());
        try {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("updateCheck", true).commit();
            HomeScreen.start(null);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            for (int i = 0; i < 500 && shadowOf(manager).size() == 0; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            Notification notification = shadowOf(manager).getNotification(Launcher.NOTIFICATION_UPDATE);
            Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(UpdaterActivity.class.getName(), opens.getComponent().getClassName());
            assertEquals(UpdaterActivity.DOWNLOAD, opens.getIntExtra("which", 0));
        } finally {
            server.stop();
            System.clearProperty(UpdateHelper.SERVER_PROPERTY);
        }
    }
}
