/*
 * Shows the update UI in one of two modes picked by the which extra. DOWNLOAD lists upgrade and
 * decline choices; upgrade runs UpdateHelper.download on a background thread with a progress
 * dialog and hands the file to the package installer, or shows a retry list on failure.
 * CHECK_AVAILABILITY stays hidden, runs the version check on a background thread, and finishes
 * with an available extra, or shows an error dialog that finishes with result code -50000. Each
 * lifecycle callback also calls the matching Kiwi method.
 */
package com.android.dxtop.launcher.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.amazon.android.Kiwi;
import com.android.dxtop.launcher.R;

import java.io.File;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class UpdaterActivity extends ListActivity {

	/**
	 * Values of the which extra that onCreateUpdaterActivity uses to choose the mode.
	 */
	public static final int CHECK_AVAILABILITY = 2;
	public static final int DOWNLOAD = 1;
	/**
	 * Codes stored in ERROR_OCCURRENCE. They form a separate range from the which values, even
	 * where numbers repeat.
	 */
	protected static final int ERROR = 4;
	protected static final int SOCKET_EXCEPTION = 3;
	protected static final int SOCKET_TIMEOUT_EXCEPTION = 2;
	protected static final int UNKNOWN_HOST = 1;
	/**
	 * It is static, so all instances share it. The check thread writes it and showErrorDialog
	 * reads it on the UI thread.
	 */
	static int ERROR_OCCURRENCE = 0;

	private ProgressDialog dxTopLoadingDialog;

	ProgressDialog progressDialog;
	boolean isManual = false;
	int which = -1;

	protected boolean mAvailable = false;

	void destroyDialogs() {
		Log.d("UpdateHelper", "destroyDialogs");
		if (dxTopLoadingDialog != null) {
			dxTopLoadingDialog.dismiss();
		}
		dxTopLoadingDialog = null;
	}

	/**
	 * Shows a spinner, then checks on a new thread so the network call stays off the UI thread.
	 * The Boolean is boxed from a boolean and is never null, so any reply finishes with RESULT_OK
	 * and only an exception reaches the error dialog.
	 */
	void isNewVersionAvailableProgress() {

		showdxTopLoadingDialog(getResources().getString(R.string.version_update_check_progress_message), this);

		new Thread() {
			public void run() {
				try {
					Boolean available = UpdateHelper.isNewVersionAvailiable(UpdaterActivity.this);
					if (available != null) {
						mAvailable = available;
						setResult(mAvailable, Activity.RESULT_OK);
						destroyDialogs();
						finish();
						return;
					}
				} catch (UnknownHostException e){
					Log.d("dxLiteDownload", "download failed", e);
					ERROR_OCCURRENCE = UNKNOWN_HOST;
				} catch (SocketTimeoutException ste) {
					Log.d("dxLiteDownload", "download failed", ste);
					ERROR_OCCURRENCE = SOCKET_TIMEOUT_EXCEPTION;
				} catch (SocketException se) {
					Log.d("dxLiteDownload", "download failed", se);
					ERROR_OCCURRENCE = SOCKET_EXCEPTION;
				} catch (Exception e) {
					Log.d("dxLiteDownload", "download and install failed", e);
					ERROR_OCCURRENCE = ERROR;
				}
				runOnUiThread(new Thread() {
					public void run() {
						destroyDialogs();
						showErrorDialog(ERROR_OCCURRENCE);
					}
				});
			}
		}.start();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// When Kiwi.onActivityResult returns true, the result counts as handled and the superclass
		// is not called.
		if (Kiwi.onActivityResult(this, requestCode, resultCode, data)) {
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate runs inside onCreateUpdaterActivity, so an override of that method must
		// still call the base version.
		onCreateUpdaterActivity(savedInstanceState);

		Kiwi.onCreate(this, true);
	}

	@Override
	public Dialog onCreateDialog(int which) {
		Dialog d = Kiwi.onCreateDialog(this, which);
		if (d != null) {
			return d;
		}
		return super.onCreateDialog(which);
	}

	protected void onCreateUpdaterActivity(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// manual selects the no label instead of later for the second list item.
		isManual = getIntent().getBooleanExtra("manual", false);
		which = getIntent().getIntExtra("which", -1);

		if (which == DOWNLOAD) {
			String[] values = new String[]{
				getString(R.string.version_upgrade),
				getString(isManual ? R.string.version_upgrade_no : R.string.version_upgrade_later)
			};
			setTitle(R.string.version_notification_title);
			setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, values));
		} else if (which == CHECK_AVAILABILITY) {
			// The check mode shows no list, only the loading dialog and, on failure, the error
			// dialog.
			setVisible(false);
			setTheme(android.R.style.Theme_Translucent_NoTitleBar);
			isNewVersionAvailableProgress();
		} else {
			// A missing or unknown which value closes the activity at once.
			finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Kiwi.onDestroy(this);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Position 1 is the no or later item in both the first list and the error list. It records
		// the check time through setNextCheck, then finishes.
		if (position == 1) {
			UpdateHelper.setNextCheck(this, true);
			finish();
		} else {
			// Position 0 is upgrade, or retry after an error. Cancelling the dialog dismisses it,
			// and post sees isShowing false and stops the download.
			progressDialog = new ProgressDialog(this);
			final ProgressDialog dialog = progressDialog;
			dialog.setMessage(getString(R.string.version_download_wait));
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface d) {
					d.dismiss();
				}
			});
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.show();
			this.setTitle(R.string.version_upgrade_waiting);
			// Clearing the adapter removes the choices so they cannot be tapped during the
			// download.
			this.setListAdapter(null);

			new Thread() {
				public void run() {
					try {
						String fileName = UpdateHelper.download(UpdaterActivity.this, dialog);
						dialog.dismiss();
						if (fileName != null) {
							runOnUiThread(new Thread() {
								public void run() {
									dialog.dismiss();
								}
							});
							Intent intent = new Intent(Intent.ACTION_VIEW);
							// Hands the saved file to the system installer through ACTION_VIEW
							// with the package-archive MIME type.
							intent.setDataAndType(Uri.fromFile(new File(fileName)), "application/vnd.android.package-archive");
							startActivity(intent);
							finish();
							return;
						}
					} catch (Exception e) {
						Log.i("dxUpgrade", "download and install failed", e);
					}
					// Reached on a null path or an exception. It replaces the list with an error
					// entry at position 0, so tapping it starts the download again.
					runOnUiThread(new Thread() {
						public void run() {
							dialog.dismiss();
							String[] data = new String[]{
								getString(R.string.version_upgrade_error),
								getString(isManual ? R.string.version_upgrade_no : R.string.version_upgrade_later)
							};
							setTitle(R.string.version_download_error_title);
							setListAdapter(new ArrayAdapter<String>(UpdaterActivity.this, android.R.layout.simple_list_item_1, data));
						}
					});
				}
			}.start();
		}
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
		// onStopUpdaterActivity dismisses the progress dialog and finishes the activity, so
		// leaving the screen ends the update flow.
		onStopUpdaterActivity();

		Kiwi.onStop(this);
	}

	protected void onStopUpdaterActivity() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onStop();
		finish();
	}

	void setResult(final boolean available, final int resultCode) {
		Intent data = new Intent();
		data.putExtra("available", available);
		setResult(resultCode, data);
	}

	void showErrorDialog(final int errorCode){
		// The check thread may report after the activity has finished, and no dialog is shown
		// then.
		if(isFinishing())
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.activity_update);

		// The three network codes share the connection message. ERROR and any other code get the
		// general one.
		switch (errorCode) {
		case SOCKET_TIMEOUT_EXCEPTION:
		case SOCKET_EXCEPTION:
		case UNKNOWN_HOST:
			builder.setMessage(R.string.version_update_check_connection_error);
			break;
		default:
			builder.setMessage(R.string.version_update_check_error);
			break;
		}

		builder.setCancelable(true);
		// Both the cancel and the negative button report not available with result code -50000,
		// which differs from RESULT_OK and RESULT_CANCELED.
		builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mAvailable = false;
				setResult(mAvailable, -50000);
				finish();
			}
		});
		builder.setNegativeButton(R.string.version_update_check_negative_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				mAvailable = false;
				setResult(mAvailable, -50000);
				finish();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	void showdxTopLoadingDialog(String msg, Activity dialogContext) {
		dxTopLoadingDialog = new ProgressDialog(dialogContext);
		dxTopLoadingDialog.setIndeterminate(true);
		dxTopLoadingDialog.setMessage(msg);
		// Cancelling the spinner finishes with available false and RESULT_CANCELED.
		dxTopLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				destroyDialogs();
				setResult(false, Activity.RESULT_CANCELED);
				finish();
			}
		});
		dxTopLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dxTopLoadingDialog.show();
	}
}
