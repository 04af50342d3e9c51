/*
 * Draws an analog clock from three drawables, the dial and two hands, scaled about the view's
 * centre. They are loaded from resources, and skin can swap them for a theme's versions. While
 * attached to a window the view listens for minute ticks and for time or zone changes. Each
 * broadcast only invalidates the view, so onDraw reads the current time afresh on every redraw.
 */
package com.android.dxtop.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;

/**
 * The built-in clock widget: the dial with its hour and minute hands, scaled to fit the widget's cells and
 * redrawn each minute.
 */
public class AnalogClock extends View {
	private Drawable mDial;
	private Drawable mHourHand;
	private Drawable mMinuteHand;

	private final BroadcastReceiver mTimeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// No time is stored here: invalidating is enough, because onDraw reads the clock
			// itself.
			invalidate();
		}
	};

	public AnalogClock(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDial = getResources().getDrawable(R.drawable.clock_dial);
		mHourHand = getResources().getDrawable(R.drawable.clock_hour);
		mMinuteHand = getResources().getDrawable(R.drawable.clock_minute);
	}

	void skin(ThemeManager themeManager) {
		mDial = themeManager.getDrawable("clock_dial", R.drawable.clock_dial);
		mHourHand = themeManager.getDrawable("clock_hour", R.drawable.clock_hour);
		mMinuteHand = themeManager.getDrawable("clock_minute", R.drawable.clock_minute);
		invalidate();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		getContext().registerReceiver(mTimeReceiver, filter);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Pairs with the registration in onAttachedToWindow, which runs once per attach.
		getContext().unregisterReceiver(mTimeReceiver);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final Calendar now = Calendar.getInstance();
		// The seconds move the minute hand by a fraction, and that fraction moves the hour hand.
		// At 3:30:00, minutes = 30.0 and hours = 3.5, so the hour hand turns 105 degrees and the
		// minute hand 180. Calendar.HOUR runs from 0 to 11, so twelve o'clock is 0 degrees.
		final float minutes = now.get(Calendar.MINUTE) + now.get(Calendar.SECOND) / 60.0f;
		final float hours = now.get(Calendar.HOUR) + minutes / 60.0f;
		final int x = getWidth() / 2;
		final int y = getHeight() / 2;
		// The smaller ratio keeps the whole dial inside the view. A 200x100 view with a 100x100
		// dial scales by min(2.0, 1.0) = 1.0.
		final float scale = Math.min((float) getWidth() / mDial.getIntrinsicWidth(),
				(float) getHeight() / mDial.getIntrinsicHeight());

		canvas.save();
		canvas.scale(scale, scale, x, y);
		drawCentered(canvas, mDial, x, y, 0);
		drawCentered(canvas, mHourHand, x, y, hours / 12.0f * 360.0f);
		drawCentered(canvas, mMinuteHand, x, y, minutes / 60.0f * 360.0f);
		canvas.restore();
	}

	private static void drawCentered(Canvas canvas, Drawable d, int x, int y, float degrees) {
		// Each drawable is centred on (x, y) at its intrinsic size and rotated about that point.
		// The save and restore keep the rotation from reaching the next drawable.
		final int w = d.getIntrinsicWidth() / 2;
		final int h = d.getIntrinsicHeight() / 2;
		canvas.save();
		canvas.rotate(degrees, x, y);
		d.setBounds(x - w, y - h, x + w, y + h);
		d.draw(canvas);
		canvas.restore();
	}
}
