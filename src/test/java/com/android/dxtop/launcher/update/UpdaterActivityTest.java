package com.android.dxtop.launcher.update;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.android.dxtop.launcher.R;

import example.launchervendor.UpdateServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class UpdaterActivityTest {
    private static final byte[] PACKAGE = "a new dxTop".getBytes(UTF_8);
    private UpdateServer server;

    /** Serves the version on loopback and points the updater at it. */
    private void serve(String version) throws Exception {
        if (server != null) {
            server.stop();
        }
        server = new UpdateServer(version, PACKAGE);
        System.setProperty(UpdateHelper.SERVER_PROPERTY, server.getBaseUrl());
    }

    @After
    public void stopServing() {
        if (server != null) {
            server.stop();
        }
        System.clearProperty(UpdateHelper.SERVER_PROPERTY);
    }

    static UpdaterActivity open(int which) {
        return Robolectric.buildActivity(UpdaterActivity.class, new Intent().putExtra("which", which)).setup().get();
    }

    /** Lets the updater's thread and the main looper run until the condition holds. */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static boolean check() throws InterruptedException {
        UpdaterActivity check = open(UpdaterActivity.CHECK_AVAILABILITY);
        await(check::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());
        return shadowOf(check).getResultIntent().getBooleanExtra("available", false);
    }

    @Test
    public void aCheckReportsANewerVersionAndNotAnEqualOne() throws Exception {
        serve("1.1");
        assertTrue(check());
        serve("1.0");
        assertFalse(check());
    }

    /** Downloads the package that the package manager reads as signed with the given certificate. */
    static UpdaterActivity download(String certificate) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo downloaded = new PackageInfo();
        downloaded.packageName = context.getPackageName();
        downloaded.signatures = new Signature[] { new Signature(certificate) };
        ShadowPackageManager manager = shadowOf(context.getPackageManager());
        manager.getInternalMutablePackageInfo(context.getPackageName()).signatures = new Signature[] { new Signature("0a0b") };
        manager.setPackageArchiveInfo(context.getFileStreamPath("dxTopUpdate.apk").getPath(), downloaded);
        UpdaterActivity download = open(UpdaterActivity.DOWNLOAD);
        assertEquals(2, download.getListView().getCount());
        shadowOf(download.getListView()).performItemClick(0);
        await(() -> download.isFinishing() || download.getListAdapter() != null);
        return download;
    }

    @Test
    public void theDownloadWritesThePackageAndOffersItToTheInstaller() throws Exception {
        serve("1.1");
        UpdaterActivity download = download("0a0b");
        Intent install = shadowOf(download).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        assertEquals(download.getFilesDir(), apk.getParentFile());
        assertArrayEquals(PACKAGE, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void aPackageSignedByAnotherIsNotOfferedToTheInstaller() throws Exception {
        serve("1.1");
        UpdaterActivity download = download("0c0d");
        assertNull(shadowOf(download).getNextStartedActivity());
        assertEquals(download.getString(R.string.version_download_error_title), download.getTitle().toString());
    }

    @Test
    public void anUnreachableServerShowsTheConnectionError() throws Exception {
        int closed;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        System.setProperty(UpdateHelper.SERVER_PROPERTY, "http://127.0.0.1:" + closed + "/dxtop/");
        UpdaterActivity check = open(UpdaterActivity.CHECK_AVAILABILITY);
        String error = check.getString(R.string.version_update_check_connection_error);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && error.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(error, shadowOf(shown).getMessage().toString());
        shown.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-50000, shadowOf(check).getResultCode());
    }
}
