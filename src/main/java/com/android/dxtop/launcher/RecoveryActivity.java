/*
 * Shows a recovery screen after building a diagnostic report from build fields and a `logcat`
 * dump. `onCreate` starts a background thread that runs `collectLog`, which stores the text in
 * `stringLog`, sets `logCollectionComplete` and then posts `recover()` to the UI thread.
 * `recover()` inflates the layout and wires three buttons: relaunch this app's launcher, send the
 * report through a send intent and then relaunch, or hand off to a stock launcher or the home
 * chooser. `runLogger` is shared by the UI thread and the collector thread, and clearing it stops
 * the read loop before its next line. Lifecycle callbacks, dialog creation and activity results go
 * to `Kiwi` first.
 */
package com.android.dxtop.launcher;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.amazon.android.Kiwi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class RecoveryActivity extends Activity {

	static final String LINE_SEPARATOR = System.getProperty("line.separator");
	/**
	 * Cap in characters on the report, counting the header; also used as the builder's starting
	 * capacity.
	 */
	static final int MAX_LOG_MESSAGE_LENGTH = 110 * 1000;
	/**
	 * Request code that lets `onActivityResultRecoveryActivity` recognise the home chooser's
	 * result.
	 */
	static final int REQUEST_HOME_SWITCHER = 1;
	ProgressDialog mProgressDialog;
	/**
	 * Written by the collector thread before `logCollectionComplete` is set; `sendLogThenLaunch`
	 * reads it on the UI thread.
	 */
	String stringLog;
	
	/**
	 * Checked once per line read in `collectLog`; the buttons and the dialog cancel clear it so a
	 * running read stops early.
	 */
	boolean runLogger = true;
	boolean logCollectionComplete = false;

	/**
	 * Returns true only when a dialog was actually showing and got dismissed, so
	 * `finishedLogCollection` sends the report at most once per shown dialog.
	 */
	private boolean dismissProgressDialog() {
		boolean retval = false;
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
			retval = true;
		}
		return retval;
	}

	/**
	 * Explicit intent for the `launcher2` home activity, tried after `launcherIntent` fails.
	 */
	private Intent launcher2Intent() {

		String PACKAGE = "com.android.launcher2";
		String CLASS = "com.android.launcher2.Launcher";
		ComponentName cn = new ComponentName(PACKAGE, CLASS);
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setComponent(cn);

		return intent;

	}

	private Intent launcherIntent() {

		String PACKAGE = "com.android.launcher";
		String CLASS = "com.android.launcher.Launcher";
		ComponentName cn = new ComponentName(PACKAGE, CLASS);
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setComponent(cn);

		return intent;

	}

	// Collects device information and the logcat output, then shows the recovery screen
	void collectLog() {

		// Any exception from `getVersion` leaves the header reading `Unknown` instead of aborting
		// collection.
		String version;
		try {
			version = LauncherProvider.getVersion(RecoveryActivity.this);
		} catch (Exception e) {
			version = "Unknown";
		}
		StringBuilder sb = new StringBuilder(MAX_LOG_MESSAGE_LENGTH);
		try {
			sb.append("dxTop Version: " + version + LINE_SEPARATOR);
			sb.append("Device: " + Build.DEVICE + LINE_SEPARATOR);
			sb.append("Model: " + Build.MODEL + LINE_SEPARATOR);
			sb.append("Board: " + Build.BOARD + LINE_SEPARATOR);
			sb.append("Fingerprint: " + Build.FINGERPRINT + LINE_SEPARATOR);
			sb.append("Product: " + Build.PRODUCT + LINE_SEPARATOR);
			sb.append("Tags: " + Build.TAGS + LINE_SEPARATOR);
			sb.append("Type: " + Build.TYPE + LINE_SEPARATOR);
			sb.append("User: " + Build.USER + LINE_SEPARATOR);
			sb.append("Host: " + Build.HOST + LINE_SEPARATOR);
			sb.append("ID: " + Build.ID + LINE_SEPARATOR);
			sb.append("SDK: " + Build.VERSION.SDK + LINE_SEPARATOR);
			sb.append("Release: " + Build.VERSION.RELEASE + LINE_SEPARATOR);
			sb.append("Incremental: " + Build.VERSION.INCREMENTAL + LINE_SEPARATOR);
			sb.append("---------------------------------------------------------------" + LINE_SEPARATOR);
			Log.i("dxTop", "collectLog.start");
			List<String> commandLine = new ArrayList<String>();
			commandLine.add("logcat");
			// `-d` dumps the current buffer and exits, so `readLine` eventually returns null and
			// the loop ends; `-v time` adds a timestamp to each line.
			commandLine.add("-d");
			commandLine.add("-v");
			commandLine.add("time");

			Process proc = Runtime.getRuntime().exec(commandLine.toArray(new String[0]));
			BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			// Marks the end of the device header so that trimming removes only log lines.
			int index = sb.length();
			try {
				while (runLogger) {
					String l = br.readLine();
					if (l == null) {
						break;
					}
					sb.append(l);
					sb.append(LINE_SEPARATOR);
					// Keep the header and drop the oldest log lines beyond the limit
					if (sb.length() > MAX_LOG_MESSAGE_LENGTH) {
						// Removes exactly the excess right after the header; e.g. header 500,
						// length 110,080 deletes chars 500 to 580, leaving 110,000. A line at the
						// cut may be left partial.
						sb.delete(index, sb.length() - MAX_LOG_MESSAGE_LENGTH + index);
					}
				}
			} finally {
				br.close();
				proc.destroy();
			}
			Log.i("dxTop", "collectLog.end " + sb.length());
		} catch (IOException e) {
			Log.e("dxTop", "CollectLogTask.doInBackground failed", e);
		}

		stringLog = sb.toString();
		logCollectionComplete = true;

		// The `Thread` object is only used as a `Runnable` and is never started; `recover` runs on
		// the UI thread.
		runOnUiThread(new Thread() {
			@Override
			public void run() {
				recover();
			}
		});

	}

	/**
	 * Sends nothing unless collection has finished and a progress dialog was showing.
	 */
	void finishedLogCollection() {
		if (logCollectionComplete) {
			if (dismissProgressDialog()) {
				sendLogThenLaunch();
			}
		}
	}
	
	void launchDxTop(RecoveryActivity activity) {
		String PACKAGE = "com.android.dxtop.launcher";
		String CLASS = "com.android.dxtop.launcher.Launcher";
		ComponentName cn = new ComponentName(PACKAGE, CLASS);
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setComponent(cn);

		activity.startActivity(intent);
	}

	/**
	 * Asks the system picker to choose among `HOME` activities; the choice returns through
	 * `onActivityResult` with `REQUEST_HOME_SWITCHER`.
	 */
	void launchHomeChooser() {
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_DEFAULT);
		mainIntent.addCategory(Intent.CATEGORY_HOME);

		Bundle args = new Bundle();
		Intent intent = new Intent(Intent.ACTION_PICK_ACTIVITY);
		intent.putExtra(Intent.EXTRA_INTENT, mainIntent);
		intent.putExtras(args);
		startActivityForResult(intent, REQUEST_HOME_SWITCHER);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// `Kiwi` gets the first pass at every result, and local handling runs only when it returns
		// false.
		if (!Kiwi.onActivityResult(RecoveryActivity.this, requestCode, resultCode, data)) {
			onActivityResultRecoveryActivity(requestCode, resultCode, data);
		}
	}

	protected void onActivityResultRecoveryActivity(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == REQUEST_HOME_SWITCHER) {
			// Starts the chosen home activity only when the picker returned one with a component
			// set.
			if (data.getComponent() != null) {
				startActivity(data);
				finish();
				runLogger = false;
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		onCreateRecoveryActivity(savedInstanceState);
		Kiwi.onCreate(RecoveryActivity.this, true);
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		dialog = Kiwi.onCreateDialog(this, id);
		if (dialog != null) {
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Collection starts before any content view is set, so the screen has no layout until
	 * `recover` runs.
	 */
	public void onCreateRecoveryActivity(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread logCollect = new Thread() {
			@Override
			public void run() {
				collectLog();
			}
		};
		logCollect.start();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Kiwi.onDestroy(RecoveryActivity.this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Kiwi.onPause(RecoveryActivity.this);
	}

	@Override
	public void onResume() {
		super.onResume();
		Kiwi.onResume(RecoveryActivity.this);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Kiwi.onStart(RecoveryActivity.this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Kiwi.onStop(RecoveryActivity.this);
	}
	
	/**
	 * Runs only after collection completes, so every button sees a finished `stringLog`.
	 */
	public void recover() {
		
		setContentView(R.layout.recovery);

		((Button) findViewById(R.id.launch_dxtop)).setOnClickListener(new Button.OnClickListener() {
			public void onClick(final View v) {
				launchDxTop(RecoveryActivity.this);
				finish();
				runLogger = false;
			}
		});

		((Button) findViewById(R.id.email_launch_dxtop)).setOnClickListener(new Button.OnClickListener() {
			public void onClick(final View v) {

				// `logCollectionComplete` is already true here, so the dialog is dismissed at once
				// and the send starts immediately.
				showProgressDialog("Preparing Log for email");
				finishedLogCollection();
				finish();

			}
		});

		((Button) findViewById(R.id.android_launcher)).setOnClickListener(new Button.OnClickListener() {
			public void onClick(final View v) {

				Intent intent = launcherIntent();

				// Tries `com.android.launcher`, then `com.android.launcher2`, when
				// `Launcher.isCallable` accepts each, and otherwise falls back to the home
				// chooser, which keeps this activity open for its result.
				if (Launcher.isCallable(intent, RecoveryActivity.this)) {
					startActivity(intent);
					finish();
					runLogger = false;
					return;
				}

				intent = launcher2Intent();

				if (Launcher.isCallable(intent, RecoveryActivity.this)) {
					startActivity(intent);
					finish();
					runLogger = false;
					return;
				}

				launchHomeChooser();

			}
		});

	}

	void sendLogThenLaunch() {

		String version;
		try {
			version = LauncherProvider.getVersion(RecoveryActivity.this);
		} catch (Exception e) {
			version = "Unknown";
		}

		String logString = stringLog;

		// `message/rfc822` narrows the targets to apps handling mail, with the report as the body.
		Intent i = new Intent(Intent.ACTION_SEND);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		i.putExtra(Intent.EXTRA_TEXT, logString);
		i.putExtra(Intent.EXTRA_EMAIL, new String[] { "logs@support.example" });
		i.setType("message/rfc822");
		// The subject is picked by whether that marker text occurs anywhere in the captured log.
		if (logString.contains("Starting Notification Manager")) {
			i.putExtra(Intent.EXTRA_SUBJECT, "dxTop Diagnostic Log (BOOT) " + version);
		} else {
			i.putExtra(Intent.EXTRA_SUBJECT, "Diagnostic Log " + version);
		}

		// If no app accepts the send, the error is ignored and the launcher is still started.
		try {
			startActivity(i);
		} catch (Exception e) {
			// No activity available to send the log
		}

		launchDxTop(this);

		finish();
	}

	void showProgressDialog(String message) {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage(message);
		// Cancelling stops the log read and closes the activity without sending.
		mProgressDialog.setCancelable(true);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				runLogger = false;
				finish();
			}
		});
		mProgressDialog.show();
	}

}
