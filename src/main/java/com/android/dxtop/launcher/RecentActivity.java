/*
 * Each time the window becomes visible, load reads the call log and the SMS inbox, each newest
 * first, and merges them by date. It then rebuilds the rows with themed icons and backgrounds.
 * Each row keeps its intent in its tag, and onClick starts that intent through the launcher. A
 * kind that cannot be read for lack of permission is simply left out. isScrolledToTop and
 * isScrolledToBottom report the scroll limits to callers.
 */
package com.android.dxtop.launcher;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.Telephony;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The built-in recent activity widget: the latest calls and received texts, newest first, in a scrolling
 * list. A tap on a call dials its number; a tap on a text opens the conversation. Reloaded whenever the
 * home screen shows.
 */
public class RecentActivity extends RelativeLayout implements View.OnClickListener {
	/**
	 * The cap applies to each query and to the merged list. Up to 10 calls and 10 texts are read,
	 * and only the newest 10 of those 20 are shown.
	 */
	private static final int MAX_ENTRIES = 10;

	private ScrollView mScrollView;
	private LinearLayout mList;

	private static class Entry {
		final String label;
		final long date;
		final int iconId;
		final Intent intent;

		Entry(String label, long date, int iconId, Intent intent) {
			this.label = label;
			this.date = date;
			this.iconId = iconId;
			this.intent = intent;
		}
	}

	public RecentActivity(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mScrollView = (ScrollView) findViewById(R.id.scroll_view);
		mList = (LinearLayout) findViewById(R.id.linear_layout);
	}

	void skin(ThemeManager themeManager) {
		setBackgroundDrawable(themeManager.getDrawable("recent_activity_border_shape",
				R.drawable.recent_activity_border_shape));
	}

	boolean isScrolledToTop() {
		// canScrollVertically(-1) is false when there is nothing further up to show.
		return !mScrollView.canScrollVertically(-1);
	}

	boolean isScrolledToBottom() {
		return !mScrollView.canScrollVertically(1);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// This also runs when the home screen returns from another app, so the rows stay current.
		if (visibility == VISIBLE) {
			load();
		}
	}

	private void load() {
		final ArrayList<Entry> entries = new ArrayList<Entry>();
		Cursor c = query(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME,
				CallLog.Calls.TYPE, CallLog.Calls.DATE);
		if (c != null) {
			while (c.moveToNext() && entries.size() < MAX_ENTRIES) {
				// Column indices follow the projection order passed to query: 0 number, 1 cached
				// name, 2 type, 3 date.
				final int type = c.getInt(2);
				// The label is the cached contact name, or the number when there is none. Outgoing
				// and missed calls get their own icons, and every other type gets the incoming
				// icon.
				entries.add(new Entry(c.getString(1) != null ? c.getString(1) : c.getString(0), c.getLong(3),
						type == CallLog.Calls.OUTGOING_TYPE ? R.drawable.sym_call_outgoing
								: type == CallLog.Calls.MISSED_TYPE ? R.drawable.sym_call_missed
								: R.drawable.sym_call_incoming,
						new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + c.getString(0)))));
			}
			c.close();
		}
		c = query(Telephony.Sms.Inbox.CONTENT_URI, Telephony.Sms.ADDRESS, Telephony.Sms.DATE);
		if (c != null) {
			// Here index 0 is the address and index 1 is the date.
			for (int i = 0; i < MAX_ENTRIES && c.moveToNext(); i++) {
				entries.add(new Entry(c.getString(0), c.getLong(1), R.drawable.sym_text_received,
						new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + c.getString(0)))));
			}
			c.close();
		}

		// Sorts newest first. Long.compare avoids the overflow that subtracting two dates could
		// cause.
		Collections.sort(entries, new Comparator<Entry>() {
			public int compare(Entry a, Entry b) {
				return Long.compare(b.date, a.date);
			}
		});

		// Old rows are dropped first, so repeated loads do not pile rows up.
		mList.removeAllViews();
		// The launcher instance serves as the theme source, so it must exist before the widget
		// becomes visible.
		final ThemeManager themeManager = Launcher.thisInstance;
		for (int i = 0; i < entries.size() && i < MAX_ENTRIES; i++) {
			final Entry e = entries.get(i);
			TextView row = new TextView(getContext());
			// Two lines per row: the label, then the time relative to now, such as "5 minutes
			// ago".
			row.setText(e.label + "\n" + DateUtils.getRelativeTimeSpanString(e.date));
			row.setCompoundDrawablesWithIntrinsicBounds(themeManager.getDrawable(
					getResources().getResourceEntryName(e.iconId), e.iconId), null, null, null);
			row.setBackgroundDrawable(themeManager.getDrawable("recent_activity_custom_button",
					R.drawable.recent_activity_custom_button));
			row.setTag(e.intent);
			row.setOnClickListener(this);
			mList.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * The rows newest first (the date is the last column); null without the permission to read them, and that
	 * kind is left out.
	 */
	private Cursor query(Uri uri, String... columns) {
		// The sort column is the last one in the projection, so callers must list the date last.
		// For example, the SMS query sorts by "date DESC".
		try {
			return getContext().getContentResolver().query(uri, columns, null, null,
					columns[columns.length - 1] + " DESC");
		} catch (SecurityException e) {
			return null;
		}
	}

	public void onClick(View v) {
		Launcher.thisInstance.startFromDrawerSafely((Intent) v.getTag());
	}
}
