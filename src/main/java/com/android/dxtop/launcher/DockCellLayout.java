/*
 * The dock's CellLayout. It first draws a themed dock drawable, rotated in landscape, or, when
 * there is none, a rounded rectangle in a theme colour. Next it draws a "dock empty" message when
 * there are no children and the desktop is loaded and unlocked, and the icons last. Every child
 * gets DockLayoutParams, which in portrait recomputes the vertical position so cell 0 sits at the
 * bottom. onMeasure sizes the cells from the spec size, and onInterceptTouchEvent mirrors the
 * touched column in landscape. Moving focus up in portrait, or left in landscape, leaves the dock
 * for the current workspace screen.
 */
package com.android.dxtop.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * The dock: a CellLayout holding the dock icons, drawn over the dock
 * background.
 */
public class DockCellLayout extends CellLayout {
	Drawable mDock = null;
	boolean mRotateDock = false;
	Paint dockEmptyMessagePaint, dockBackgroundPaint;
	RectF dockBackgroundRectF;
	Path dockEmptyMessagepath;

	public DockCellLayout(Context context) {
		this(context, null);
	}

	public DockCellLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DockCellLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		isDock = true;
	}

	boolean acceptChildDrop(int x, int y, int spanX, int spanY, View child) {
		return super.acceptChildDrop(x, y, spanX, spanY, child);
	}

	/**
	 * Screen density, used to scale the 14-unit message text size to pixels.
	 */
	final float scale = getContext().getResources().getDisplayMetrics().density;
	private String DOCK_EMPTY_MESSAGE;

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Only dock params are accepted, so the generateLayoutParams overrides convert anything
		// else.
		return p instanceof DockLayoutParams;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// first draw the dock
		Drawable dock = mDock;
		if (dock != null) {
			// The two rotations turn the canvas, and the bounds swap width and height because
			// drawing now happens in the rotated coordinate system. This lets a drawable laid out
			// for portrait fill the landscape dock.
			if (mRotateDock) {
				canvas.save();
				canvas.rotate(90f, getWidth() / 2, getWidth() / 2);
				canvas.rotate(180f, getHeight() / 2, getWidth() / 2);
				dock.setBounds(0, 0, getHeight(), getWidth());
			} else {
				dock.setBounds(0, 0, getWidth(), getHeight());
			}
			dock.draw(canvas);
			if (mRotateDock) {
				canvas.restore();
			}
		}
		// Non-null only when onFinishInflate found no theme drawable or setDockColor was called.
		// The rectangle comes from onMeasure, so drawing relies on a prior measure.
		if (dockBackgroundPaint != null) {
			canvas.drawRoundRect(dockBackgroundRectF, 10, 10, dockBackgroundPaint);
		}

		// then draw the dock notice
		boolean shouldDrawDockNotice = (getChildCount() == 0);
		shouldDrawDockNotice = shouldDrawDockNotice
				&& (Launcher.thisInstance.isDesktopLoaded() & !Launcher.thisInstance.mDesktopLocked);
		if (shouldDrawDockNotice) {
			// The path is built once, from the size and orientation at the first draw. In portrait
			// it runs bottom to top along the centre line, and in landscape left to right, with
			// the centre-aligned paint putting the text mid-path.
			if (dockEmptyMessagepath == null) {
				DOCK_EMPTY_MESSAGE = getContext().getString(R.string.dock_empty);
				dockEmptyMessagepath = new Path();
				if (mPortrait) {
					dockEmptyMessagepath.moveTo(getWidth() / 2, getHeight());
					dockEmptyMessagepath.lineTo(getWidth() / 2, 0);
				} else {
					dockEmptyMessagepath.moveTo(0, getHeight() / 2);
					dockEmptyMessagepath.lineTo(getWidth(), getHeight() / 2);
				}
			}

			canvas.drawTextOnPath(DOCK_EMPTY_MESSAGE, dockEmptyMessagepath, 0, 0,
					dockEmptyMessagePaint);
		}

		// dock icons
		super.dispatchDraw(canvas);
	}

	/**
	 * Only the direction that points into the workspace leaves the dock; other directions search
	 * inside the dock.
	 */
	public View focusSearch(View focused, int direction) {
		// next to work area
		if (!Launcher.isLandscape(this)) {
			if (direction == FOCUS_UP) {
				Workspace workspace = Launcher.thisInstance.getWorkspace();
				CellLayout workspaceLayout = (CellLayout) workspace
						.getChildAt(workspace.getCurrentScreen());
				return workspaceLayout.focusSearch(null, direction);
			}
		} else {
			if (direction == FOCUS_LEFT) {
				Workspace workspace = Launcher.thisInstance.getWorkspace();
				CellLayout workspaceLayout = (CellLayout) workspace
						.getChildAt(workspace.getCurrentScreen());
				return workspaceLayout.focusSearch(null, direction);
			}
		}

		// next in layout
		return super.focusSearch(focused, direction);

	}

	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return makeLayoutParams(getContext(), attrs);
	}

	protected ViewGroup.LayoutParams generateLayoutParams(
			ViewGroup.LayoutParams p) {
		return makeLayoutParams(p);
	}

	/**
	 * In landscape the dock's cell order is mirrored; see onInterceptTouchEvent.
	 */
	@Override
	boolean isInverted() {
		return Launcher.isLandscape(this);
	}

	@Override
	boolean isRotateCells() {
		return false;
	}

	/**
	 * Each factory binds the params to this layout, so DockLayoutParams.setup can check its
	 * orientation.
	 */
	CellLayout.LayoutParams makeLayoutParams(int cellX, int cellY, int cellSpanH,
			int cellSpanV) {
		return new DockLayoutParams(cellX, cellY, cellSpanH, cellSpanV, this);
	}

	CellLayout.LayoutParams makeLayoutParams(Context context, AttributeSet attrs) {
		return new DockLayoutParams(context, attrs, this);
	}

	CellLayout.LayoutParams makeLayoutParams(ViewGroup.LayoutParams p) {
		return new DockLayoutParams(p, this);
	}

	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Tags the cell info with the dock screen constant so that cell info from here names the
		// dock rather than a workspace screen.
		mCellInfo.screen = Dockspace.DOCK_SCREEN;
	}

	@Override
	protected void onFinishInflate() {
		// Tries the "dock" drawable first, which is rotated in landscape, then "dock_bg", which is
		// never rotated. With neither, a colour paint is used.
		mDock = Launcher.thisInstance.getThemeDrawable("dock");
		if (mDock == null) {
			mDock = Launcher.thisInstance.getThemeDrawable("dock_bg");
		} else if (Launcher.isLandscape(this)) {
			mRotateDock = true;
		}
		if (mDock == null) {
			dockBackgroundPaint = new Paint();
			setDockColor(Launcher.thisInstance.getCustomColor(ThemeManager.COLOR_DOCK));
		}
		dockEmptyMessagePaint = new Paint();
		dockEmptyMessagePaint.setColor(0xFFFFFFFF);
		dockEmptyMessagePaint.setTextAlign(Paint.Align.CENTER);
		dockEmptyMessagePaint.setTextSize((int) (14 * scale));
		dockEmptyMessagePaint.setAntiAlias(true);
		super.onFinishInflate();
	}

	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean onInterceptTouchEvent = super.onInterceptTouchEvent(ev);
		// Touches always report a single-cell span. In landscape the column is mirrored: with a
		// dock size of 5, cellX 1 becomes 5-1-1=3.
		CellInfo curCellInfo = (CellInfo) getTag();
		curCellInfo.spanX = 1;
		curCellInfo.spanY = 1;
		if (isInverted()) {
			curCellInfo.cellX = Launcher.getDockSize() - 1 - curCellInfo.cellX;
		}
		return onInterceptTouchEvent;
	}

	/**
	 * Measure the grid size everytime our size changes
	 * 
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSpecSize;
		int heightSpecSize;

		widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		// This rectangle and the cell sizes below use the spec sizes, so the first measure, before
		// any layout, and one after a size change get them right.
		dockBackgroundRectF = new RectF(0, 0, widthSpecSize, heightSpecSize);
		// Cells scale from the short dimension over a base of 51. Example: a portrait width of 102
		// gives cellScale 2, so cells are 112 wide and 116 high. A landscape height of 102 gives
		// cells 124 by 112.
		if (mPortrait) {
			float cellScale = (widthSpecSize) / 51.0f;
			mCellWidth = (int) (cellScale * 56);
			mCellHeight = (int) (cellScale * 58);
			mLongAxisStartPadding = 0;
			mLongAxisEndPadding = 0;
			mShortAxisStartPadding = -3;
			mShortAxisEndPadding = 0;
		} else {
			float cellScale = (heightSpecSize) / 51.0f;
			mCellWidth = (int) (cellScale * 62);
			mCellHeight = (int) (cellScale * 56);
			mLongAxisStartPadding = 5;
			mLongAxisEndPadding = 6;
			mShortAxisStartPadding = -3;
			mShortAxisEndPadding = 0;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public static class DockLayoutParams extends CellLayout.LayoutParams {

		DockLayoutParams(Context c, AttributeSet attrs, CellLayout cellLayout) {
			super(c, attrs);
			super.cellLayout = cellLayout;
		}

		DockLayoutParams(int cellX, int cellY, int cellHSpan, int cellVSpan,
				CellLayout cellLayout) {
			super(cellX, cellY, cellHSpan, cellVSpan);
			super.cellLayout = cellLayout;
		}

		DockLayoutParams(ViewGroup.LayoutParams source, CellLayout cellLayout) {
			super(source);
			super.cellLayout = cellLayout;
		}

		@Override
		public void setup(final int cellWidth, final int cellHeight,
				final int widthGap, final int heightGap, final int hStartPadding,
				final int vStartPadding) {
			// Applies only in portrait with a layout attached. There, cellX is used as a reversed
			// row index: with a dock size of 5, cellX 0 gets y = 4*(cellHeight+heightGap) +
			// vStartPadding + topMargin, the bottom slot.
			boolean invertLocation = cellLayout != null && cellLayout.mPortrait;
			super.setup(cellWidth, cellHeight, widthGap, heightGap,
					hStartPadding, vStartPadding);
			if (invertLocation) {
				int location = invertLocation ? cellX : cellY;
				y = (Launcher.getDockSize() - 1 - location)
						* (cellHeight + heightGap) + vStartPadding
						+ topMargin;
			}
		}
	}
	/**
	 * Creates the paint when needed so a colour can be set even when a themed drawable exists.
	 * postInvalidate schedules the redraw and can be called from any thread.
	 */
	void setDockColor(int color) {
		if (dockBackgroundPaint == null) {
			dockBackgroundPaint = new Paint();
		}
		dockBackgroundPaint.setColor(color);
		postInvalidate();
	}

}
