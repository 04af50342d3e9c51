/*
 * Category header text view that acts as a drop target. A drag entering it shows its background's
 * pressed state, leaving clears that state, and a drop assigns the dragged app through the model
 * to the category named by the header's text. onLayout forces the header's height from its tag:
 * zero with no tag, SIZE otherwise.
 */
package com.android.dxtop.launcher;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.List;

public class CategoryHeader extends TextView implements DropTarget {

	/**
	 * 40 density-independent pixels converted to pixels. All headers share it and each constructor
	 * recomputes it; CategoryAdapter uses it for header height and left padding. Example: at
	 * density 1.5 it is 60.
	 */
	public static int SIZE;
	
	public CategoryHeader(Context context) {
		super(context);
		float desity = getContext().getResources().getDisplayMetrics().density;
		SIZE = (int) (desity * 40.0F);
	}

	public CategoryHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		float desity = getContext().getResources().getDisplayMetrics().density;
		SIZE = (int) (desity * 40.0F);
	}

	public CategoryHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float desity = getContext().getResources().getDisplayMetrics().density;
		SIZE = (int) (desity * 40.0F);
	}

	/**
	 * Accepts every drop, whatever the dragged item.
	 */
	@Override
	public boolean acceptDrop(DragSource source, View view, int x, int y, int xf, int yf, Object info, List<View> alternateViews, boolean success) {
		return true;
	}

	@Override
	public void onDragEnter(DragSource source, View view, int x, int y, int xf, int yf, Object info, List<View> alternateViews) {
		// Needs a background to be set; CategoryAdapter gives named headers the category selector.
		Drawable background = getBackground();
		background.setState(new int[] { android.R.attr.state_pressed });

	}

	@Override
	public void onDragExit(DragSource source, View view, int x, int y, int xf, int yf, Object info, List<View> alternateViews, boolean success) {
		getBackground().setState(new int[] {});
	}

	@Override
	public void onDragMoved(DragSource source, View view, int x, int y, int xf, int yf, Object info, List<View> alternateViews) {

	}

	@Override
	public void onDragOver(DragSource source, View view, int x, int y, int xf, int yf, Object info, List<View> alternateViews) {

	}

	@Override
	public void onDragStart(DragSource source, View view, int x, int y, int xf, int yf, Object info, List<View> alternateViews) {

	}

	@Override
	public void onDrop(DragSource source, View view, int x, int y, int xf, int yf, Object info, List<View> alternateViews, boolean success) {
		setCategory((AppInfo) info);
	}
	
	void setCategory(AppInfo info) {
		// The header's visible text is used as the category name.
		Launcher.sModel.setCategory(info, getText().toString());
	}
	
	@Override
	protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (getTag() == null) {
			if (bottom - top != 0)
				layout(left, top, right, top);	// collapse to zero height
		} else {
			// keep named headers at SIZE height
			if (bottom - top == 0) {
				layout(left, top, right, top + SIZE);
			} else if (bottom - top != SIZE) {
				// Example: a named header laid out 70 pixels tall with SIZE 60 loses 10 from its
				// top padding and is laid out again at 60.
				setPadding (getPaddingLeft(), getPaddingTop() - (bottom - top - SIZE), getPaddingRight(), getPaddingBottom());
				layout(left, top, right, top + SIZE);
			}
		}
	}

}
