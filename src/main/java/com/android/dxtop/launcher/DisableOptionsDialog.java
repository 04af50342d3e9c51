/*
 * Shows a single-choice list dialog that stores the picked value in the launcher's shared
 * preferences under a given key. Choices whose value also appears in a second "disabled" array get
 * a suffix added to their label, and tapping one opens the upgrade prompt instead of saving. The
 * constructor stores the key and the string-array resource ids, then requests the dialog, and
 * onCreateDialog hands the building to DialogWorker. DialogWorker loads the arrays and computes
 * the static valid-choice flags, which DisabledDialogAdaptor reads, so they must be set before
 * that adaptor is created. The workspace is locked while the dialog is prepared, and each click or
 * cancel path unlocks it through cleanup.
 */
package com.android.dxtop.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Options dialog in which some of the choices are disabled.
 */
public class DisableOptionsDialog extends Activity {
	private String mOption;
	private String mDef;
	private int mId;
	private int mTitle;
	/**
	 * Resource ids of the string arrays holding the display names and stored values, for all
	 * choices and for the disabled ones.
	 */
	private int mChoices;
	private int mValues;
	private int mDisabledChoices;
	private int mDisabledValues;
	/**
	 * Static so the adaptor can read it; indexed like listValues, where true means the choice can
	 * be selected.
	 */
	static boolean[] mValidChoices;
	private Context context;

	public DisableOptionsDialog(Context context, int id, int title, int choices,
			int values, int disabledChoices, int disabledValues, String option,
			String def) {
		this.context = context;
		mId = id;
		mTitle = title;
		mChoices = choices;
		mValues = values;
		mOption = option;
		mDisabledChoices = disabledChoices;
		mDisabledValues = disabledValues;
		mDef = def;
		// The first request builds the dialog through onCreateDialog; every request then goes
		// through onPrepareDialog.
		showDialog(mId);
	}

	static boolean[] getValidChoices() {
		return mValidChoices;
	}

	/**
	 * Create the dialog only if the id matches that of the one passed
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == mId) {
			return new DialogWorker().createDialog(id);
		} else {
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == mId) {
			// Paired with the unlock in DialogWorker.cleanup, which runs on every click and on
			// cancel.
			Launcher.thisInstance.getWorkspace().lock();
		}
	}

	/**
	 * Builds the dialog and handles its click and cancel events.
	 */
	class DialogWorker implements DialogInterface.OnCancelListener {

		private static final String LOG_TAG = "DialogWorker";
		private String optionAction, optionValue, optionTitle;
		private String[] listNames, listValues;
		private String[] disabledListNames, disabledListValues;
		/**
		 * Id of the dialog being shown
		 */
		private int whichDialog;

		/**
		 * Undoes what showing the dialog set up: unlocks the workspace, dismisses the dialog, and
		 * resets the launcher's key-press field to 0.
		 */
		private void cleanup() {
			Launcher.thisInstance.getWorkspace().unlock();
			dismissDialog(whichDialog);
			Launcher.LongKeyPress.keycodeDPadDown = 0;
		}

		/**
		 * @return for each choice, whether its value is not in the disabled list
		 */
		private boolean[] getValidChoices() {
			// Example: values {"a","b","c"} with disabled values {"b"} give {true,false,true}.
			// Slots past the shorter of the names and values arrays keep the default false.
			boolean[] booleans = new boolean[listValues.length];
			for (int i = 0; i < Math.min(listValues.length, listNames.length); i++) {
				boolean valid = true;
				int j = 0;
				while (j < Math.min(disabledListValues.length,
						disabledListNames.length)) {
					if (listValues[i].equals(disabledListValues[j])) {
						valid = false;
						break;
					}
					valid = true;
					j++;
				}
				booleans[i] = valid;
			}
			return booleans;
		}

		/**
		 * In charge of setting the Preference.
		 * 
		 * @param item
		 *            The item which was chosen.
		 */
		private void setOptionPref(int item) {
			// Stores the value, not the display name; commit writes before it returns.
			SharedPreferences.Editor editor = Launcher.thisInstance.mPreferences.edit();
			editor.putString(optionAction, listValues[item]);
			editor.commit();
			Log.d(LOG_TAG, "buttonAction = " + optionAction
					+ " listValues[item] = " + listValues[item]);
		}

		/**
		 * Must run after mValidChoices is set. It edits listNames in place, so the adaptor built
		 * later shows the suffix.
		 */
		void appendTextToChoices() {
			for (int i = 0; i < DisableOptionsDialog.getValidChoices().length; i++) {
				if (!DisableOptionsDialog.getValidChoices()[i]) {
					listNames[i] += (" " + context
							.getString((R.string.options_pro_suffix)));
				}
			}
		}

		Dialog createDialog(int id) {
			whichDialog = id;

			if (id == mId) {

				optionAction = mOption;
				// Holds the current setting and is used only to find the item to pre-check.
				optionValue = Launcher.thisInstance.mPreferences.getString(
						mOption, "");
				optionTitle = Launcher.thisInstance.getString(mTitle);
				listNames = Launcher.thisInstance.getResources()
						.getStringArray(mChoices);
				listValues = Launcher.thisInstance.getResources()
						.getStringArray(mValues);
				disabledListNames = Launcher.thisInstance.getResources()
						.getStringArray(mDisabledChoices);
				disabledListValues = Launcher.thisInstance.getResources()
						.getStringArray(mDisabledValues);
				mValidChoices = this.getValidChoices();
				this.appendTextToChoices();
			}

			// When no value matches, the first item is pre-checked.
			int checkItem = 0;
			for (int i = 0; i < listValues.length; i++) {
				if (optionValue.equals(listValues[i])) {
					checkItem = i;
					break;
				}
			}
			// constructing the dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(optionTitle);
			builder.setCancelable(true);

			// The adaptor reads mValidChoices when it is constructed, so it sees the flags
			// computed above.
			builder.setSingleChoiceItems(new DisabledDialogAdaptor(
					Launcher.thisInstance,
					android.R.layout.select_dialog_singlechoice, listNames),
					checkItem, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// A disabled item shows the upgrade prompt and leaves the preference
							// unchanged; both branches close the dialog.
							if (mValidChoices[item] == false) {
								Launcher.showUpgrade(context);
								cleanup();
							} else {
								setOptionPref(item);
								cleanup();
							}
						}
					});

			AlertDialog dialog = builder.create();
			// Cancelling, for example with the back key, goes through onCancel, so the workspace
			// is unlocked there too.
			dialog.setOnCancelListener(this);
			dialog.getListView().setDividerHeight(1);
			dialog.getListView().setBackgroundColor(0xff000000);
			return dialog;
		}

		/**
		 * Clean up when the dialog is cancelled
		 */
		public void onCancel(DialogInterface dialog) {
			cleanup();

		}

	}
}
