/*
 * An ArrayAdapter for the option list that inflates a different row for each position, chosen by
 * the valid-choice flags from DisableOptionsDialog. Disabled items get a plain row, and enabled
 * items get a checkable row with themed check-mark drawables. Both rows use the themed menu
 * background. The flags are captured when the adaptor is constructed, so they must be computed
 * first, and list positions index straight into them.
 */
package com.android.dxtop.launcher;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

/**
 * An adaptor to disable certain elements on a list dialog.
 */
public class DisabledDialogAdaptor extends ArrayAdapter<CharSequence> {
	LayoutInflater mInflater = Launcher.thisInstance.getLayoutInflater();
	/**
	 * Captures the static array at construction; later changes to that static array are not seen
	 * here.
	 */
	private boolean[] validChoices = DisableOptionsDialog.getValidChoices();

	public DisabledDialogAdaptor(Context context, int textViewResourceId,
			CharSequence[] items) {
		super(context, textViewResourceId, items);
	}

	/**
	 * Builds the check mark selector for the enabled items
	 */

	Drawable getSelector() {
		// A StateListDrawable uses the first state set that matches. The unfocused-window sets
		// come first, and the plain checked and unchecked sets catch every other case.
		Drawable checked = Launcher.thisInstance
				.getThemedDrawable(R.drawable.options_indicator_selected);
		Drawable unchecked = Launcher.thisInstance
				.getThemedDrawable(R.drawable.options_indicator_unselected);

		StateListDrawable selector = new StateListDrawable();
		selector.addState(
				new int[] {
					android.R.attr.state_checked,
					-android.R.attr.state_window_focused
				}, checked);
		selector.addState(new int[] {
				-android.R.attr.state_checked, -android.R.attr.state_window_focused
		}, unchecked);
		selector.addState(new int[] {
			android.R.attr.state_checked
		}, checked);
		selector.addState(new int[] {
			-android.R.attr.state_checked
		}, unchecked);

		return selector;
	}

	/**
	 * Inflates a fresh row on every call instead of reusing the recycled one, so each position
	 * gets the layout that fits its flag. super.getView then puts the item text into the view
	 * passed as convertView.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		if (!validChoices[position]) {

			View view = mInflater.inflate(R.layout.disabled_list_item, null);
			view.setBackgroundDrawable(Launcher.thisInstance
					.getThemedDrawable(R.drawable.options_bg_menu));
			convertView = view;
		} else {
			View view = mInflater
					.inflate(R.layout.select_dialog_singlechoice, null);
			view.setBackgroundDrawable(Launcher.thisInstance
					.getThemedDrawable(R.drawable.options_bg_menu));
			((CheckedTextView) view).setCheckMarkDrawable(getSelector());
			convertView = view;
		}
		return super.getView(position, convertView, parent);
	}
}
