package com.android.dxtop.launcher;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.LinearLayout;

/**
 * Holds the drawer's lists, one shown at a time. A strip offsetWidth wide along the left edge,
 * where the grid draws its letters, is the letter index: a touch or drag there jumps the shown
 * list to the section under the finger (height split evenly among the sections) and shows that
 * letter large in the middle until release. Lists whose adapter is no SectionIndexer, or gives no
 * sections, leave the touch to the list.
 */
public class FastScrollView extends LinearLayout {

    /** Sections of an adapter, as the letter index reads them. */
    public interface SectionIndexer {
	Object[] getSections();

	int getPositionForSection(int section);
    }

    private final int mOffsetWidth;
    private final Paint mLetterPaint;
    private String mLetter;

    public FastScrollView(Context context, AttributeSet attrs) {
	super(context, attrs);
	TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FastScrollView);
	mOffsetWidth = a.getDimensionPixelSize(R.styleable.FastScrollView_offsetWidth, 0);
	a.recycle();
	mLetterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	mLetterPaint.setTextAlign(Paint.Align.CENTER);
	mLetterPaint.setTextSize(64 * context.getResources().getDisplayMetrics().density);
	mLetterPaint.setColor(0xC0FFFFFF);
    }

    private AbsListView getShownList() {
	for (int i = 0; i < getChildCount(); i++) {
	    View child = getChildAt(i);
	    if (child.getVisibility() == View.VISIBLE && child instanceof AbsListView)
		return (AbsListView) child;
	}
	return null;
    }

    private Object[] getSections() {
	AbsListView list = getShownList();
	Adapter adapter = list == null ? null : list.getAdapter();
	if (!(adapter instanceof SectionIndexer))
	    return null;
	Object[] sections = ((SectionIndexer) adapter).getSections();
	return sections == null || sections.length == 0 ? null : sections;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
	return ev.getAction() == MotionEvent.ACTION_DOWN && ev.getX() < mOffsetWidth && getSections() != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
	Object[] sections = getSections();
	if (sections == null)
	    return false;
	int action = ev.getAction();
	if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
	    int section = Math.max(0, Math.min(sections.length - 1, (int) (ev.getY() * sections.length / getHeight())));
	    AbsListView list = getShownList();
	    list.setSelection(((SectionIndexer) list.getAdapter()).getPositionForSection(section));
	    mLetter = String.valueOf(sections[section]);
	} else {
	    mLetter = null;
	}
	invalidate();
	return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
	super.dispatchDraw(canvas);
	if (mLetter != null)
	    canvas.drawText(mLetter, getWidth() / 2f, getHeight() / 2f, mLetterPaint);
    }
}
