/*
 * Stand-in for the app store's licence check (Kiwi). The store and its licence server are not to be had here,
 * so this stand-in always refuses: onCreate(activity, true) shows its dialog saying that the licence could not
 * be verified, and confirming the dialog finishes the activity. Only the members the launcher calls.
 */
package com.amazon.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

public final class Kiwi {
    /** The dialog id Kiwi shows through the activity's onCreateDialog. */
    public static final int DIALOG_LICENSE_NOT_VERIFIED = 0x4B695769;

    private Kiwi() {
    }

    public static void onCreate(Activity activity, boolean verifyLicense) {
        if (verifyLicense) {
            activity.showDialog(DIALOG_LICENSE_NOT_VERIFIED);
        }
    }

    public static Dialog onCreateDialog(final Activity activity, int id) {
        if (id != DIALOG_LICENSE_NOT_VERIFIED) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setTitle("Licence")
                .setMessage("The licence could not be verified.")
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .create();
    }

    /** Kiwi starts no activity of its own, so no result is its. */
    public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }
}
