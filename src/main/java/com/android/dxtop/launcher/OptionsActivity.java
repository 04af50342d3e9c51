/*
 * Preference screen for the launcher. It inflates the preference XML and prefixes the
 * options_dxtop group title with the app version. It handles clicks on the update and three
 * dial-button keys itself and passes every other click to the framework.
 */
package com.android.dxtop.launcher;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.android.dxtop.launcher.update.UpdateHelper;
import com.android.dxtop.launcher.update.UpdaterActivity;

public class OptionsActivity extends PreferenceActivity {
	private DialBarButtonsDialog thisDialog;

	/**
	 * Static, so the version lookup runs only in the first onCreate that finds this null. If the
	 * lookup throws, the value becomes "Unknown".
	 */
	static String releaseVersion = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preference);

		if (releaseVersion == null) {
			try {
				releaseVersion = LauncherProvider.getVersion(this);
			} catch (Exception e) {
				releaseVersion = "Unknown";
			}
		}

		PreferenceGroup aboutDialog = (PreferenceGroup) findPreference("options_dxtop");
		
		// findPreference returns null without an options_dxtop key, so the XML must define it. For
		// example, title "About" with version 1.2 becomes "dxTop v1.2 About".
		aboutDialog.setTitle("dxTop v" + releaseVersion + " " + aboutDialog.getTitle());
		
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
				// Stays true for the four keys handled here, marking the click consumed. Other
				// keys take the superclass's result.
				boolean retvalue = true;
				if ("update_now".equals(preference.getKey()))	{
					try {
						// An exception from the check or the launch is caught below, logged, and
						// shown as an error dialog.
						boolean isNewVersion = UpdateHelper.isNewVersionAvailiable(this);
						
						if (isNewVersion) {
							UpdateHelper.setNewVersion(this,true);
							Intent intent = new Intent(this, UpdaterActivity.class);
							intent.putExtra("manual", true);
							intent.putExtra("which", UpdaterActivity.DOWNLOAD);
							startActivity(intent);
						} else {
							new AlertDialog.Builder(this)
							        .setTitle(R.string.activity_update)
							        .setMessage(R.string.version_notification_none)
							        .setNegativeButton(R.string.ok_action, null)
							        .create().show();
						}
					} catch (Exception e) {
						Log.i("dxTop", "manual version check error", e);
						new AlertDialog.Builder(this)
						        .setTitle(R.string.activity_update)
						        .setMessage(R.string.version_update_check_error)
						        .setNegativeButton(R.string.ok_action, null)
						        .create().show();
					}
				} else if ("left_dial_button_action".equals(preference.getKey())) {
					// Built with the id of the dial-bar button to configure and kept in
					// thisDialog.
					thisDialog = new DialBarButtonsDialog(this, R.id.left_dial_button);
				}
				else if ("middle_dial_button_action".equals(preference.getKey())) {
					thisDialog = new DialBarButtonsDialog(this, R.id.middle_dial_button);
				}
				else if ("right_dial_button_action".equals(preference.getKey())) {
					thisDialog = new DialBarButtonsDialog(this, R.id.right_dial_button);
				}
				else {

			retvalue = super.onPreferenceTreeClick(preferenceScreen, preference);
		}

		return retvalue;
	}

	
}
