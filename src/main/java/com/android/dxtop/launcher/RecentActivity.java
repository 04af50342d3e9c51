package com.android.dxtop.launcher;

import android.content.ContentResolver;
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
	private static final int MAX_ENTRIES = 10;

	private ScrollView mScrollView;
	private LinearLayout mList;

	private static class Entry {
		String label;
		long date;
		String iconName;
		int iconId;
		Intent intent;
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
		return !mScrollView.canScrollVertically(-1);
	}

	boolean isScrolledToBottom() {
		return !mScrollView.canScrollVertically(1);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility == VISIBLE) {
			load();
		}
	}

	private void load() {
		final ArrayList<Entry> entries = new ArrayList<Entry>();
		final ContentResolver cr = getContext().getContentResolver();
		// Without the call log or SMS permission the query throws, and that kind is left out.
		try {
			Cursor c = cr.query(CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls.NUMBER,
					CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE, CallLog.Calls.DATE }, null, null,
					CallLog.Calls.DATE + " DESC");
			if (c != null) {
				while (c.moveToNext() && entries.size() < MAX_ENTRIES) {
					Entry e = new Entry();
					e.label = c.getString(1) != null ? c.getString(1) : c.getString(0);
					e.date = c.getLong(3);
					switch (c.getInt(2)) {
					case CallLog.Calls.OUTGOING_TYPE:
						e.iconName = "sym_call_outgoing";
						e.iconId = R.drawable.sym_call_outgoing;
						break;
					case CallLog.Calls.MISSED_TYPE:
						e.iconName = "sym_call_missed";
						e.iconId = R.drawable.sym_call_missed;
						break;
					default:
						e.iconName = "sym_call_incoming";
						e.iconId = R.drawable.sym_call_incoming;
					}
					e.intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + c.getString(0)));
					entries.add(e);
				}
				c.close();
			}
		} catch (SecurityException e) {
		}
		try {
			Cursor c = cr.query(Telephony.Sms.Inbox.CONTENT_URI, new String[] { Telephony.Sms.ADDRESS,
					Telephony.Sms.DATE }, null, null, Telephony.Sms.DATE + " DESC");
			if (c != null) {
				for (int i = 0; i < MAX_ENTRIES && c.moveToNext(); i++) {
					Entry e = new Entry();
					e.label = c.getString(0);
					e.date = c.getLong(1);
					e.iconName = "sym_text_received";
					e.iconId = R.drawable.sym_text_received;
					e.intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + c.getString(0)));
					entries.add(e);
				}
				c.close();
			}
		} catch (SecurityException e) {
		}

		Collections.sort(entries, new Comparator<Entry>() {
			public int compare(Entry a, Entry b) {
				return Long.compare(b.date, a.date);
			}
		});

		mList.removeAllViews();
		final ThemeManager themeManager = Launcher.thisInstance;
		for (int i = 0; i < entries.size() && i < MAX_ENTRIES; i++) {
			final Entry e = entries.get(i);
			TextView row = new TextView(getContext());
			row.setText(e.label + "\n" + DateUtils.getRelativeTimeSpanString(e.date));
			row.setCompoundDrawablesWithIntrinsicBounds(themeManager.getDrawable(e.iconName, e.iconId), null, null,
					null);
			row.setBackgroundDrawable(themeManager.getDrawable("recent_activity_custom_button",
					R.drawable.recent_activity_custom_button));
			row.setTag(e.intent);
			row.setOnClickListener(this);
			mList.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	public void onClick(View v) {
		Launcher.thisInstance.startFromDrawerSafely((Intent) v.getTag());
	}
}
