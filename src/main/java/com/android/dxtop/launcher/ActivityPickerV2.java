/*
 * Builds a pick list from the intents passed in EXTRA_INTENT. onCreate asks the package manager
 * which activities answer each intent and keeps two parallel lists, where index i holds an
 * activity and the intent that found it. PickAdapter shows those lists as rows with a label and an
 * icon. onListItemClick turns the tapped row into a copy of its intent aimed at that activity,
 * sets it as the result and finishes.
 */
package com.android.dxtop.launcher;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Lists the activities that answer any of the EXTRA_INTENT intents, under EXTRA_TITLE. The one
 * picked comes back with RESULT_OK as its intent with the component set.
 */
public class ActivityPickerV2 extends ListActivity {
	/**
	 * Runs parallel to mInfos: the same index gives the intent that resolved to that activity.
	 */
	private final ArrayList<Intent> mIntents = new ArrayList<Intent>();
	private final ArrayList<ResolveInfo> mInfos = new ArrayList<ResolveInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		CharSequence title = intent.getCharSequenceExtra(Intent.EXTRA_TITLE);
		if (title != null) {
			setTitle(title);
		}
		PackageManager pm = getPackageManager();
		Parcelable[] targets = intent.getParcelableArrayExtra(Intent.EXTRA_INTENT);
		// Keys are "package/class", so an activity matched by two intents is listed once, under
		// the first intent that found it. Without EXTRA_INTENT the list stays empty.
		HashSet<String> seen = new HashSet<String>();
		if (targets != null) {
			for (Parcelable p : targets) {
				Intent target = (Intent) p;
				for (ResolveInfo info : pm.queryIntentActivities(target, 0)) {
					ActivityInfo ai = info.activityInfo;
					if (seen.add(ai.packageName + "/" + ai.name)) {
						mIntents.add(target);
						mInfos.add(info);
					}
				}
			}
		}
		setListAdapter(new PickAdapter(pm));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		ActivityInfo ai = mInfos.get(position).activityInfo;
		// Copies the stored intent, so setComponent leaves the list's intent unchanged for a later
		// pick.
		Intent result = new Intent(mIntents.get(position));
		result.setComponent(new ComponentName(ai.packageName, ai.name));
		setResult(RESULT_OK, result);
		finish();
	}

	private class PickAdapter extends BaseAdapter {
		private final PackageManager mPm;

		PickAdapter(PackageManager pm) {
			mPm = pm;
		}

		public int getCount() {
			return mInfos.size();
		}

		public Object getItem(int position) {
			return mInfos.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the row the list passes back, or else inflates context_item, whose root must
			// be a TextView for this cast.
			TextView view = (TextView) (convertView != null ? convertView
					: getLayoutInflater().inflate(R.layout.context_item, parent, false));
			ResolveInfo info = mInfos.get(position);
			view.setText(info.loadLabel(mPm));
			view.setCompoundDrawablesWithIntrinsicBounds(info.loadIcon(mPm), null, null, null);
			return view;
		}
	}
}
