/*
 * Draws a rounded background behind the first line of the text, then lets the TextView draw on top
 * of it. The bubble takes the line's bounds from the text layout and adds the compound and
 * extended padding. It is then padded and rounded by fixed dp amounts, turned into pixels with the
 * screen density.
 */
package com.android.dxtop.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The desktop shortcut: its icon above its label, the label on a dark rounded bubble so it reads on any wallpaper.
 */
public class BubbleTextView extends TextView {
	private static final float PADDING_H = 5.0f;
	private static final float PADDING_V = 1.0f;
	private static final float CORNER_RADIUS = 8.0f;

	private final RectF mRect = new RectF();
	private final Paint mPaint;
	private final float mScale;

	public BubbleTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BubbleTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Density turns the dp constants into pixels: at density 2.0 the bubble reaches 10 px past
		// the text on each side and has 16 px corners.
		mScale = getResources().getDisplayMetrics().density;
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(getResources().getColor(R.color.bubble_dark_background));
		setFocusable(true);
	}

	@Override
	public void draw(Canvas canvas) {
		final Layout layout = getLayout();
		// With no layout yet (before the first measure) or with empty text, no bubble is drawn.
		if (layout != null && getText().length() > 0) {
			// The bubble spans the label's first line, centred under the icon.
			final float left = getCompoundPaddingLeft() + layout.getLineLeft(0);
			final float right = getCompoundPaddingLeft() + layout.getLineRight(0);
			final float top = getExtendedPaddingTop() + layout.getLineTop(0);
			final float bottom = getExtendedPaddingTop() + layout.getLineBottom(0);
			mRect.set(left - PADDING_H * mScale, top - PADDING_V * mScale, right + PADDING_H * mScale,
					bottom + PADDING_V * mScale);
			canvas.drawRoundRect(mRect, CORNER_RADIUS * mScale, CORNER_RADIUS * mScale, mPaint);
		}
		// Runs after the bubble is drawn, so the text and icon land on top of it.
		super.draw(canvas);
	}
}
