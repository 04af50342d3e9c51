/*
 * A dialog that lets the user pick a colour on a view drawn in code and hands the result to a
 * listener. onCreate stacks the wheel view and an OK button vertically. The view keeps the current
 * hue, saturation and value in mHsv; touches change it, and onDraw reads it to paint the wheel,
 * its marker and the brightness bar. Only the OK button reads the view's colour, so the listener
 * is called once, just before the dialog closes, and never while the user is still moving the
 * colour.
 */
package com.android.dxtop.launcher.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.android.dxtop.launcher.R;

/**
 * Picks a colour from a wheel: the angle gives the hue and the distance from the centre the
 * saturation; the bar below sets the brightness. The alpha of the starting colour is kept. OK
 * hands the colour to the listener.
 */
public class UberColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private final OnColorChangedListener mListener;
	private final int mInitialColor;
	private final boolean mShowTitle;
	private ColorWheelView mWheel;

	public UberColorPickerDialog(Context context, OnColorChangedListener listener,
			int initialColor, boolean showTitle) {
		super(context);
		mListener = listener;
		mInitialColor = initialColor;
		mShowTitle = showTitle;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mShowTitle) {
			setTitle(R.string.group_colors_dock_pick);
		}
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		mWheel = new ColorWheelView(getContext(), mInitialColor);
		layout.addView(mWheel);
		Button ok = new Button(getContext());
		ok.setText(R.string.ok_action);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mListener.colorChanged(mWheel.getColor());
				dismiss();
			}
		});
		layout.addView(ok);
		setContentView(layout);
	}

	static class ColorWheelView extends View {
		/**
		 * Seven stops run from red round to red again, so the sweep closes without a seam at angle
		 * 0. SweepGradient starts on the positive x axis and turns the same way as atan2 does in
		 * screen coordinates, which keeps the drawn hue under the finger.
		 */
		private static final int[] HUES = { 0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF,
				0xFF0000FF, 0xFFFF00FF, 0xFFFF0000 };
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		/**
		 * Holds hue in degrees from 0 to 360, and saturation and value from 0 to 1, as
		 * Color.colorToHSV fills them.
		 */
		private final float[] mHsv = new float[3];
		private final int mAlpha;
		private final float mRadius;
		private final float mBarHeight;
		private final float mGap;

		ColorWheelView(Context context, int color) {
			super(context);
			Color.colorToHSV(color, mHsv);
			mAlpha = Color.alpha(color);
			float density = context.getResources().getDisplayMetrics().density;
			mRadius = 100 * density;
			mBarHeight = 24 * density;
			mGap = 12 * density;
		}

		int getColor() {
			return Color.HSVToColor(mAlpha, mHsv);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The size ignores the measure specs. It is the wheel with a gap on each side, then a
			// gap, the bar and a gap below. At density 2 that comes to 448 by 520 pixels.
			setMeasuredDimension((int) (2 * (mRadius + mGap)), (int) (2 * mRadius + 3 * mGap + mBarHeight));
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float cx = mRadius + mGap, cy = mRadius + mGap;
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setShader(new SweepGradient(cx, cy, HUES, null));
			canvas.drawCircle(cx, cy, mRadius, mPaint);
			// White fading to transparent at the rim lowers the saturation toward the centre,
			// which matches a marker placed at distance s times the radius.
			mPaint.setShader(new RadialGradient(cx, cy, mRadius, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP));
			canvas.drawCircle(cx, cy, mRadius, mPaint);
			mPaint.setShader(null);
			// Black with alpha 255 times (1 - value) darkens the whole wheel to the picked
			// brightness; at value 1 the layer is fully transparent.
			mPaint.setColor(Color.argb((int) (255 * (1 - mHsv[2])), 0, 0, 0));
			canvas.drawCircle(cx, cy, mRadius, mPaint);

			// marker at the picked hue and saturation
			double angle = Math.toRadians(mHsv[0]);
			float mx = cx + (float) Math.cos(angle) * mHsv[1] * mRadius;
			float my = cy + (float) Math.sin(angle) * mHsv[1] * mRadius;
			// Alpha is forced to opaque so the marker stays visible even when the kept alpha is
			// low.
			mPaint.setColor(getColor() | 0xFF000000);
			canvas.drawCircle(mx, my, mGap, mPaint);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(Color.WHITE);
			canvas.drawCircle(mx, my, mGap, mPaint);

			// brightness bar from black to the full-brightness colour
			float top = 2 * mRadius + 2 * mGap;
			// The bar's right end shows the picked hue and saturation at full value, so the
			// gradient spans every value the bar can select.
			float[] full = { mHsv[0], mHsv[1], 1f };
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setShader(new LinearGradient(mGap, 0, getWidth() - mGap, 0, Color.BLACK,
					Color.HSVToColor(full), Shader.TileMode.CLAMP));
			canvas.drawRect(mGap, top, getWidth() - mGap, top + mBarHeight, mPaint);
			mPaint.setShader(null);
			// The indicator sits at the value's share of the bar's inner width. Its stroke keeps
			// the white colour set for the marker outline.
			float bx = mGap + mHsv[2] * (getWidth() - 2 * mGap);
			mPaint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(bx - 2, top, bx + 2, top + mBarHeight, mPaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX(), y = event.getY();
			// The split lies halfway between the wheel's bottom (2R + gap) and the bar's top (2R +
			// 2 gaps), so a touch in that strip goes to the nearer control.
			if (y > 2 * mRadius + 1.5f * mGap) {
				// The value is clamped to 0..1, so dragging past either end of the bar pins it to
				// black or to full brightness.
				mHsv[2] = Math.max(0f, Math.min(1f, (x - mGap) / (getWidth() - 2 * mGap)));
			} else {
				float dx = x - (mRadius + mGap), dy = y - (mRadius + mGap);
				float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
				// atan2 gives -180 to 180 degrees; negative angles are shifted into 0 to 360 as
				// HSV expects.
				mHsv[0] = hue < 0 ? hue + 360 : hue;
				// A touch outside the circle still sets the hue from its angle, but saturation
				// stops at 1.
				mHsv[1] = Math.min(1f, (float) Math.sqrt(dx * dx + dy * dy) / mRadius);
			}
			invalidate();
			// Every event is consumed, so the view also receives the moves of a drag and the
			// colour follows the finger.
			return true;
		}
	}
}
