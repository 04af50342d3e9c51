/*
 * Shows a cancelable single-choice dialog as soon as it is constructed. The item labels come from
 * a string-array resource, checkedItem marks the preselected row, and the caller's listener
 * receives each item click. The inner adapter inflates rows with a themed background and a check
 * mark whose drawable follows the checked state. The list gets a black background and 1-pixel
 * dividers, and cancelling goes through onCancel, which dismisses the dialog.
 */
package com.android.dxtop.launcher;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

public class OptionsSelectSingle implements DialogInterface.OnCancelListener {

	OptionsActivityV2 mOptionsActivity;

	public OptionsSelectSingle(OptionsActivityV2 ctx, final int TitleRes,
			int ArrItemsRes, int checkedItem, DialogInterface.OnClickListener dl) {
		mOptionsActivity = ctx;
		CharSequence[] fullArrItemsDesc = mOptionsActivity.getResources().getStringArray(ArrItemsRes);
		ArrayAdapter<CharSequence> adapter = new OptionsSelectSingleAdapter(mOptionsActivity,
				fullArrItemsDesc);

		AlertDialog.Builder dialog = new AlertDialog.Builder(mOptionsActivity);
		dialog.setTitle(TitleRes);
		dialog.setCancelable(true);
		// The listener gets the dialog and the clicked position. A single-choice click does not
		// close the dialog by itself, so the listener must dismiss it if needed.
		dialog.setSingleChoiceItems(adapter, checkedItem, dl);
		AlertDialog dlg = dialog.create();
		dlg.setOnCancelListener(this);
		dlg.getListView().setDividerHeight(1);
		dlg.getListView().setBackgroundColor(Color.BLACK);
		dlg.show();
	}

	@Override
	public void onCancel(DialogInterface di) {
		di.dismiss();
	}

	public class OptionsSelectSingleAdapter extends ArrayAdapter<CharSequence> {
		LayoutInflater mInflater;

		public OptionsSelectSingleAdapter(Context context, CharSequence[] objects) {
			super(context, R.layout.select_dialog_singlechoice, objects);
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * A StateListDrawable uses the first entry whose states match. Every row is either checked
		 * or unchecked, so the last two entries always supply an indicator. Each call builds a new
		 * selector, so rows never share one.
		 */
		Drawable getSelector() {
			Drawable indSelected = mOptionsActivity.getThemedDrawable(R.drawable.options_indicator_selected);
			Drawable indNonSelected = mOptionsActivity.getThemedDrawable(R.drawable.options_indicator_unselected);
			StateListDrawable selector = new StateListDrawable();
			selector.addState(new int[] { android.R.attr.state_checked,
					-android.R.attr.state_window_focused }, indSelected);
			selector.addState(new int[] { -android.R.attr.state_checked,
					-android.R.attr.state_window_focused }, indNonSelected);
			selector.addState(new int[] { android.R.attr.state_checked },
					indSelected);
			selector.addState(new int[] { -android.R.attr.state_checked },
					indNonSelected);

			return selector;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only freshly inflated rows get the background and check-mark drawable, and recycled
			// rows already carry them. The layout root must be a CheckedTextView or the cast
			// fails. super.getView then reuses this view and sets its text from the item at
			// position.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.select_dialog_singlechoice, null);
				convertView.setBackgroundDrawable(mOptionsActivity.getThemedDrawable(R.drawable.options_bg_menu));

				((CheckedTextView) convertView)
						.setCheckMarkDrawable(getSelector());
			}

			return super.getView(position, convertView, parent);
		}
	}
}
