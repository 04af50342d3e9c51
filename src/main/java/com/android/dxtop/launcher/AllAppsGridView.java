/*
 * An app-drawer grid that, by default, paints the uppercase first letter of each visible row's
 * first app in a left margin, with a vertical rule beside them, before the grid itself draws.
 * After inflation the row width is 4 in portrait and 5 in landscape; useMoreIcons widens it and
 * turns the margin off. A static counter, raised in every constructor and lowered in finalize,
 * logs live instances.
 */
package com.android.dxtop.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;

public class AllAppsGridView extends AppsGridView {
    /**
     * Live-instance count shared by all grids, logged on each change.
     */
    static volatile int instanceCount = 0;

    private Paint mPaint;
    private Paint mLine;

    /**
     * Items per row; onDraw steps positions by this, so it must match the grid's actual column
     * count.
     */
    int cells;

    int height;
    int halfHeight;
    private boolean portrait;

    private boolean mUseMoreIcons = false;

    public AllAppsGridView(Context context) {
        super(context);
        instanceCount++;
        Log.i("dxMem", "Created(" + instanceCount +"): " + getClass());
    }

    public AllAppsGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        instanceCount++;
        Log.i("dxMem", "Created(" + instanceCount +"): " + getClass());

        // Reserves left space for letters drawn at x 8 and the rule at x 18.
        setPadding(20, getPaddingTop(), getPaddingRight(), getPaddingBottom());
    }

    public AllAppsGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        instanceCount++;
        Log.i("dxMem", "Created(" + instanceCount +"): " + getClass());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        portrait = !Launcher.isLandscape(this);
        cells = (portrait ? 4 : 5);
    }

    public void useMoreIcons() {
        mUseMoreIcons = true;
        // Also sets the real column count, e.g. portrait goes from 4 to 5, and drops the padding
        // since no margin is drawn.
        cells = (portrait ? 5 : 6);
        setNumColumns(cells);
        setPadding(0,getPaddingTop(), 0, getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws the first letter of each visible row's first app in the left margin, plus a separator line
        if (!mUseMoreIcons) {
            ApplicationBoxed ab = (ApplicationBoxed) getChildAt(0);
            if (ab != null) {
                if (mPaint == null) {
                    mPaint = new Paint();
                    mPaint.setColor(ThemeManager.drawerFontColor);
                    mPaint.setTypeface(ThemeManager.drawerFontFace);

                    mPaint.setTextSize(ThemeManager.drawerFontSize * 1.5f);
                    mPaint.setAlpha(180);

                    // Copies colour, typeface, size and alpha before antialiasing and centring are
                    // applied to the letter paint.
                    mLine = new Paint(mPaint);

                    mPaint.setAntiAlias(true);
                    mPaint.setTextAlign(Paint.Align.CENTER);
                }

                // The child at index cells starts the second visible row, so its top minus the
                // first child's top is the row pitch; with one row the previous height stays.
                ApplicationBoxed ab1 = (ApplicationBoxed) getChildAt(cells);

                if (ab1 != null) {
                    height = (ab1.getTop() - ab.getTop());
                    halfHeight = height / 2;
                }

                int x = 8;
                int y = ab.getTop() + halfHeight;

                int start = getFirstVisiblePosition();
                int end = getLastVisiblePosition();

                int n = 0;
                // E.g. start 8, end 19, cells 4 draws letters for positions 8, 12 and 16, giving n
                // of 3.
                for (int i = start; i <= end; i += cells) {
                    AppInfo info = (AppInfo) getItemAtPosition(i);

                    String subtitle = info.title.subSequence(0,1).toString().toUpperCase();

                    canvas.drawText(subtitle, x, y + (n * height), mPaint);

                    n++;
                }

                // The rule runs from the first row's top down n row pitches.
                canvas.drawLine(18, ab.getTop(), 18, ab.getTop() + n * height, mLine );
            }
        }

        super.onDraw(canvas);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        instanceCount--;
        Log.i("dxMem", "FINALIZE(" + instanceCount +"): " + getClass());

    }
}
