/*
 * Lays out children on a grid of fixed-size cells. onMeasure works out the gaps from the space
 * left over, and each child's LayoutParams turns its cell and span into pixel bounds, which
 * onLayout then applies. Touches are intercepted only to record the touched cell and view in
 * mCellInfo, which becomes the view's tag for long-click handlers. Drag and drop runs through
 * onDragChild, acceptChildDrop and onDropChild; a dragged child's cells count as free until it
 * lands or the drop is aborted. Each vacancy query builds a fresh occupied grid, indexed
 * [cellX][cellY].
 */
package com.android.dxtop.launcher;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.FocusFinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import mobi.intuitit.android.widget.WidgetCellLayout;

/**
 * A grid of cells holding the icons, folders and widgets of one home screen, or of the dock. Home screens have
 * Launcher.getHomescreenColumns() x getHomescreenRows() cells, the dock one row of Launcher.getDockSize() cells.
 * An inverted layout (the dock standing upright) shows its row as a column, cellX counted from the bottom.
 */
public class CellLayout extends WidgetCellLayout {

	/**
	 * Alpha of the screen edge drawn during the cube transition, set by Workspace.dispatchDraw.
	 */
	static int mCubeAlpha = 0;
	/**
	 * Shared by all instances; dispatchDraw sets its alpha from mCubeAlpha just before each
	 * outline is drawn.
	 */
	private static final Paint sCubePaint = new Paint();

	static {
		sCubePaint.setColor(0xFFFFFFFF);
		sCubePaint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * Selects the dock's cell counts in getCountX and getCountY, and the extra layout pass in
	 * onSizeChanged.
	 */
	boolean isDock = false;
	boolean mPortrait;
	int mCellWidth;
	int mCellHeight;
	/**
	 * The long-axis paddings go on the vertical edges in portrait and on the horizontal edges in
	 * landscape; onMeasure picks them by orientation.
	 */
	int mLongAxisStartPadding;
	int mLongAxisEndPadding;
	int mShortAxisStartPadding;
	int mShortAxisEndPadding;
	/**
	 * Gaps and start paddings are set in onMeasure and read by pointToCell, cellToPoint and
	 * cellToRect, so those return meaningful pixels only after a measure.
	 */
	private int mWidthGap;
	private int mHeightGap;
	private int mHStartPadding;
	private int mVStartPadding;
	private boolean mLastDownOnOccupiedCell = false;
	private final Rect mRect = new Rect();
	/**
	 * Scratch array for cell and pixel results. cellToRect, findNearestVacantArea, acceptChildDrop
	 * and onDropChild overwrite it, so its contents last only until the next such call.
	 */
	private final int[] mCell = new int[2];

	/**
	 * The touched cell, handed out as this view's tag for the long-click handlers.
	 */
	final CellInfo mCellInfo = new CellInfo();

	public CellLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CellLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CellLayout, defStyle, 0);
		// Cells are 10 px when the style gives no size.
		mCellWidth = a.getDimensionPixelSize(R.styleable.CellLayout_cellWidth, 10);
		mCellHeight = a.getDimensionPixelSize(R.styleable.CellLayout_cellHeight, 10);
		mLongAxisStartPadding = a.getDimensionPixelSize(R.styleable.CellLayout_longAxisStartPadding, 0);
		mLongAxisEndPadding = a.getDimensionPixelSize(R.styleable.CellLayout_longAxisEndPadding, 0);
		mShortAxisStartPadding = a.getDimensionPixelSize(R.styleable.CellLayout_shortAxisStartPadding, 0);
		mShortAxisEndPadding = a.getDimensionPixelSize(R.styleable.CellLayout_shortAxisEndPadding, 0);
		a.recycle();
	}

	int getCountX() {
		return isDock ? Launcher.getDockSize() : Launcher.getHomescreenColumns();
	}

	int getCountY() {
		return isDock ? 1 : Launcher.getHomescreenRows();
	}

	/**
	 * Inverted layouts swap the axes: cellX runs along the column and counts from the bottom.
	 */
	boolean isInverted() {
		return false;
	}

	/**
	 * Whether the grid turns its columns into rows with the screen. Home screens keep the columns and rows of the
	 * preferences in both orientations, and the dock turns by isInverted, so none does.
	 */
	boolean isRotateCells() {
		return false;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The screen index is this layout's position among its parent's children.
		mCellInfo.screen = ((ViewGroup) getParent()).indexOfChild(this);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// DockCellLayout sizes its cells from the last size, so it measures again once it has one.
		if (isDock) {
			post(new Runnable() {
				public void run() {
					requestLayout();
				}
			});
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final CellInfo cellInfo = mCellInfo;
		final int x = (int) ev.getX();
		final int y = (int) ev.getY();
		// The touched view is taken on the down event only: the drag started from it keeps this CellInfo.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// Reset first, so a down on empty space reports no view and a 1x1 span.
			cellInfo.cell = null;
			cellInfo.spanX = 1;
			cellInfo.spanY = 1;
			// Scans from the last child to the first, so where hit rects overlap, the child drawn
			// on top wins.
			for (int i = getChildCount() - 1; i >= 0; i--) {
				final View child = getChildAt(i);
				child.getHitRect(mRect);
				if (child.getVisibility() == VISIBLE && mRect.contains(x, y)) {
					final LayoutParams lp = (LayoutParams) child.getLayoutParams();
					cellInfo.cell = child;
					cellInfo.spanX = lp.cellHSpan;
					cellInfo.spanY = lp.cellVSpan;
					break;
				}
			}
			mLastDownOnOccupiedCell = cellInfo.cell != null;
		}
		// The cell is rewritten on every event, as seen on screen: an inverted layout's subclass maps cellX back.
		pointToCellExact(x, y, mCell);
		cellInfo.cellX = isInverted() ? getCountX() - 1 - mCell[0] : mCell[0];
		cellInfo.cellY = mCell[1];
		setTag(cellInfo);
		// Never takes the gesture, so children and the long-click handler still receive it.
		return false;
	}

	boolean lastDownOnOccupiedCell() {
		return mLastDownOnOccupiedCell;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);
		// Orientation comes from the measure spec alone: a view taller than it is wide counts as
		// portrait.
		mPortrait = height > width;
		final int columns = isInverted() ? getCountY() : getCountX();
		final int rows = isInverted() ? getCountX() : getCountY();
		final int hEnd;
		final int vEnd;
		if (mPortrait) {
			mHStartPadding = mShortAxisStartPadding;
			hEnd = mShortAxisEndPadding;
			mVStartPadding = mLongAxisStartPadding;
			vEnd = mLongAxisEndPadding;
		} else {
			mHStartPadding = mLongAxisStartPadding;
			hEnd = mLongAxisEndPadding;
			mVStartPadding = mShortAxisStartPadding;
			vEnd = mShortAxisEndPadding;
		}
		// Whatever room the cells leave is shared out between them.
		mWidthGap = columns > 1 ? (width - mHStartPadding - hEnd - columns * mCellWidth) / (columns - 1) : 0;
		mHeightGap = rows > 1 ? (height - mVStartPadding - vEnd - rows * mCellHeight) / (rows - 1) : 0;

		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			final LayoutParams lp = (LayoutParams) child.getLayoutParams();
			// Every child is sized exactly to its span, whatever it asked for, because setup
			// overwrites lp.width and lp.height.
			lp.setup(mCellWidth, mCellHeight, mWidthGap, mHeightGap, mHStartPadding, mVStartPadding);
			child.measure(MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY));
		}
		// Takes the full size from the parent's specs, whatever their mode.
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			// GONE children keep their measured params but are not placed.
			if (child.getVisibility() != GONE) {
				final LayoutParams lp = (LayoutParams) child.getLayoutParams();
				child.layout(lp.x, lp.y, lp.x + lp.width, lp.y + lp.height);
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// The outline shows only during a cube transition with child transforms on. It is inset by
		// one pixel so the right and bottom edges fall inside the view.
		if (Workspace.mTransformChildCube && Launcher.mTransition == Workspace.TRANSITION_CUBE) {
			sCubePaint.setAlpha(mCubeAlpha);
			canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, sCubePaint);
		}
	}

	/** The next item of this layout in that direction comes first; the parent searches beyond it when there is none. */
	@Override
	public View focusSearch(View focused, int direction) {
		// Searches among this layout's children first.
		View next = FocusFinder.getInstance().findNextFocus(this, focused, direction);
		return next != null ? next : super.focusSearch(focused, direction);
	}

	/** The screen that takes the focus, itself or in one of its items, asks the Workspace to bring it into view. */
	@Override
	public void requestChildFocus(View child, View focused) {
		super.requestChildFocus(child, focused);
		requestRectangleOnScreen(new Rect());
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		if (gainFocus)
			requestRectangleOnScreen(new Rect());
	}

	@Override
	public void setChildrenDrawnWithCacheEnabled(boolean enabled) {
		super.setChildrenDrawnWithCacheEnabled(enabled);
	}

	@Override
	public void setChildrenDrawingCacheEnabled(boolean enabled) {
		super.setChildrenDrawingCacheEnabled(enabled);
	}

	/**
	 * The cell under pixel (x, y), kept inside the grid.
	 */
	void pointToCellExact(int x, int y, int[] result) {
		// A 1x1 span without rounding gives the cell that contains the pixel.
		pointToCell(x, y, 1, 1, false, result);
	}

	/**
	 * The cell for a span whose top-left corner is at pixel (x, y): the exact cell, or the nearest one; the span
	 * is kept inside the grid.
	 */
	private void pointToCell(int x, int y, int spanX, int spanY, boolean nearest, int[] result) {
		final boolean inverted = isInverted();
		final int stepX = mCellWidth + mWidthGap;
		final int stepY = mCellHeight + mHeightGap;
		// With nearest, half a step is added so the pixel rounds to the closest cell start instead
		// of truncating. With 80 px cells, a 20 px gap and no padding, x = 160 gives column 1
		// exactly but (160 + 50) / 100 = 2 when nearest.
		int column = (x - mHStartPadding + (nearest ? stepX / 2 : 0)) / stepX;
		int row = (y - mVStartPadding + (nearest ? stepY / 2 : 0)) / stepY;
		// Clamped so the whole span fits: on a 4-column grid, a 2-wide span starts at column 2 at
		// most.
		column = Math.max(0, Math.min(column, (inverted ? getCountY() - spanY : getCountX() - spanX)));
		row = Math.max(0, Math.min(row, (inverted ? getCountX() - spanX : getCountY() - spanY)));
		// For an inverted layout, the on-screen row becomes cellX counted from the bottom, less
		// the span.
		result[0] = inverted ? getCountX() - spanX - row : column;
		result[1] = inverted ? column : row;
	}

	/**
	 * The pixel of the top-left corner of a cell.
	 */
	void cellToPoint(int cellX, int cellY, int[] result) {
		final boolean inverted = isInverted();
		final int column = inverted ? cellY : cellX;
		// The reverse of pointToCell's mapping: in an inverted layout, cellX 0 is the bottom row.
		final int row = inverted ? getCountX() - 1 - cellX : cellY;
		result[0] = mHStartPadding + column * (mCellWidth + mWidthGap);
		result[1] = mVStartPadding + row * (mCellHeight + mHeightGap);
	}

	void cellToRect(int cellX, int cellY, int cellHSpan, int cellVSpan, RectF rect) {
		cellToPoint(cellX, cellY, mCell);
		// A span covers its cells and the gaps between them, but not the outer gaps: two 80 px
		// cells with a 20 px gap measure 180 px.
		rect.set(mCell[0], mCell[1], mCell[0] + cellHSpan * mCellWidth + (cellHSpan - 1) * mWidthGap,
				mCell[1] + cellVSpan * mCellHeight + (cellVSpan - 1) * mHeightGap);
	}

	/**
	 * The taken cells. occupied, if not null, gives them row by row instead of the children; the dragged child
	 * leaves its cells free.
	 */
	CellInfo findAllVacantCells(boolean[] occupied) {
		final int countX = getCountX();
		final int countY = getCountY();
		final CellInfo info = new CellInfo();
		info.occupied = new boolean[countX][countY];
		// occupied is flat and row by row, so index i is cell (i % countX, i / countX). With 4
		// columns, index 5 is cell (1, 1). It must hold at least countX * countY entries.
		if (occupied != null) {
			for (int i = 0; i < countX * countY; i++)
				info.occupied[i % countX][i / countX] = occupied[i];
		} else {
			markCells(info.occupied, null);
		}
		return info;
	}

	private void markCells(boolean[][] occupied, View ignore) {
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			final LayoutParams lp = (LayoutParams) child.getLayoutParams();
			// Skipping the ignored child and any dragging child leaves their cells free.
			if (child == ignore || lp.isDragging)
				continue;
			// Spans are clipped to the grid and negative (unplaced) cells are skipped, so a child
			// outside the bounds marks nothing there.
			for (int x = lp.cellX; x < lp.cellX + lp.cellHSpan && x < occupied.length; x++)
				for (int y = lp.cellY; y < lp.cellY + lp.cellVSpan && y < occupied[0].length; y++)
					if (x >= 0 && y >= 0)
						occupied[x][y] = true;
		}
	}

	/**
	 * The free area for the span whose top-left cell lies nearest pixel (pixelX, pixelY), or null.
	 */
	int[] findNearestVacantArea(int pixelX, int pixelY, int spanX, int spanY, CellInfo vacant, int[] recycle) {
		final int[] best = recycle != null ? recycle : new int[2];
		double bestDistance = Double.MAX_VALUE;
		// Tries every top-left cell where the span fits inside the grid and measures from that
		// cell's pixel corner. On a tie, the first one found is kept, scanning down each column
		// before moving right.
		for (int x = 0; x <= getCountX() - spanX; x++) {
			for (int y = 0; y <= getCountY() - spanY; y++) {
				if (vacant.fits(x, y, spanX, spanY)) {
					cellToPoint(x, y, mCell);
					final double distance = Math.hypot(mCell[0] - pixelX, mCell[1] - pixelY);
					if (distance < bestDistance) {
						bestDistance = distance;
						best[0] = x;
						best[1] = y;
					}
				}
			}
		}
		// A distance still at MAX_VALUE means no free position. recycle, when given, is returned
		// filled only on success.
		return bestDistance < Double.MAX_VALUE ? best : null;
	}

	boolean getVacantCell(int[] vacant, int spanX, int spanY) {
		// Builds a fresh grid from the children, takes the first free spot row by row, and
		// discards the grid afterwards.
		return findAllVacantCells(null).findCellForSpan(vacant, spanX, spanY, true);
	}

	/**
	 * Whether the span whose top-left corner is dropped at pixel (x, y) finds its nearest cells free. child is the
	 * dragged view, whose own cells count as free.
	 */
	boolean acceptChildDrop(int x, int y, int spanX, int spanY, View child) {
		final CellInfo info = new CellInfo();
		info.occupied = new boolean[getCountX()][getCountY()];
		markCells(info.occupied, child);
		// The drop point is rounded to the nearest cell and clamped, then checked against a grid
		// built without the dragged child.
		pointToCell(x, y, spanX, spanY, true, mCell);
		return info.fits(mCell[0], mCell[1], spanX, spanY);
	}

	/**
	 * Once the child is marked, its cells count as free for acceptChildDrop and findAllVacantCells
	 * until onDropAborted clears the mark.
	 */
	void onDragChild(View child) {
		((LayoutParams) child.getLayoutParams()).isDragging = true;
	}

	/**
	 * Places a dropped child by the pixel of its top-left corner.
	 */
	void onDropChild(View child, int x, int y) {
		final LayoutParams lp = (LayoutParams) child.getLayoutParams();
		pointToCell(x, y, lp.cellHSpan, lp.cellVSpan, true, mCell);
		onDropChild(child, mCell);
	}

	void onDropChild(View child, int[] targetXY) {
		final LayoutParams lp = (LayoutParams) child.getLayoutParams();
		lp.cellX = targetXY[0];
		lp.cellY = targetXY[1];
		// Shares its cleanup with an aborted drop, which clears the flag, shows the child and lays
		// it out at its new cell.
		onDropAborted(child);
	}

	void onDropAborted(View child) {
		// A null child does nothing.
		if (child != null) {
			((LayoutParams) child.getLayoutParams()).isDragging = false;
			child.setVisibility(VISIBLE);
			child.requestLayout();
			invalidate();
		}
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return makeLayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return makeLayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Children must carry this class's LayoutParams; other params are converted through
		// generateLayoutParams.
		return p instanceof LayoutParams;
	}

	/**
	 * Every path that creates params goes through these factories, so a subclass that overrides
	 * them supplies its own params type everywhere.
	 */
	LayoutParams makeLayoutParams(int cellX, int cellY, int cellHSpan, int cellVSpan) {
		return new LayoutParams(cellX, cellY, cellHSpan, cellVSpan);
	}

	LayoutParams makeLayoutParams(Context context, AttributeSet attrs) {
		return new LayoutParams(context, attrs);
	}

	LayoutParams makeLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	public static class LayoutParams extends ViewGroup.MarginLayoutParams {
		public int cellX;
		public int cellY;
		public int cellHSpan = 1;
		public int cellVSpan = 1;
		/**
		 * The layout the params are set up for; set by DockLayoutParams.
		 */
		CellLayout cellLayout;
		/**
		 * The child is being dragged, so its cells count as free.
		 */
		boolean isDragging;
		/**
		 * Pixel position, from setup.
		 */
		int x;
		int y;

		/** An inflated view is not placed yet: it takes no cell until it is given one. */
		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
			cellX = cellY = -1;
		}

		/**
		 * Copies only the base size: the cell stays at (0, 0) with a 1x1 span.
		 */
		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}

		public LayoutParams(int cellX, int cellY, int cellHSpan, int cellVSpan) {
			// The size here is a placeholder; setup replaces it at measure.
			super(MATCH_PARENT, MATCH_PARENT);
			this.cellX = cellX;
			this.cellY = cellY;
			this.cellHSpan = cellHSpan;
			this.cellVSpan = cellVSpan;
		}

		public void setup(int cellWidth, int cellHeight, int widthGap, int heightGap, int hStartPadding,
				int vStartPadding) {
			// Params with no cellLayout are never treated as inverted.
			final boolean inverted = cellLayout != null && cellLayout.isInverted();
			final int hSpan = inverted ? cellVSpan : cellHSpan;
			final int vSpan = inverted ? cellHSpan : cellVSpan;
			final int column = inverted ? cellY : cellX;
			// An inverted layout counts cellX from the bottom.
			final int row = inverted ? cellLayout.getCountX() - cellHSpan - cellX : cellY;
			// Margins are taken out of the size and added to the position. A 2-cell span with 80
			// px cells, a 20 px gap and 4 px side margins is 172 px wide, and starts at the
			// padding plus column * 100 + 4.
			width = hSpan * cellWidth + (hSpan - 1) * widthGap - leftMargin - rightMargin;
			height = vSpan * cellHeight + (vSpan - 1) * heightGap - topMargin - bottomMargin;
			x = hStartPadding + column * (cellWidth + widthGap) + leftMargin;
			y = vStartPadding + row * (cellHeight + heightGap) + topMargin;
		}
	}

	/**
	 * A touched cell (with the view on it, if any), or the taken cells found by findAllVacantCells.
	 */
	static final class CellInfo {
		View cell;
		/**
		 * -1 means no cell.
		 */
		int cellX = -1;
		int cellY = -1;
		int spanX = 1;
		int spanY = 1;
		/**
		 * Set in onAttachedToWindow.
		 */
		int screen;
		/**
		 * Taken cells, [cellX][cellY]; null once cleared.
		 */
		boolean[][] occupied;

		void clearVacantCells() {
			occupied = null;
		}

		boolean fits(int x, int y, int spanX, int spanY) {
			// A span that runs out of range returns false instead of throwing. occupied must be
			// non-null and have at least one column.
			if (x < 0 || y < 0 || x + spanX > occupied.length || y + spanY > occupied[0].length)
				return false;
			for (int i = x; i < x + spanX; i++)
				for (int j = y; j < y + spanY; j++)
					if (occupied[i][j])
						return false;
			return true;
		}

		/**
		 * The first free area for the span, row by row. clear drops the taken cells afterwards.
		 */
		boolean findCellForSpan(int[] cellXY, int spanX, int spanY, boolean clear) {
			boolean found = false;
			// Rows form the outer loop and columns the inner one, so the first match is the
			// topmost, then the leftmost. found stops both loops.
			for (int y = 0; !found && y < occupied[0].length; y++) {
				for (int x = 0; !found && x < occupied.length; x++) {
					if (fits(x, y, spanX, spanY)) {
						cellXY[0] = x;
						cellXY[1] = y;
						found = true;
					}
				}
			}
			if (clear)
				clearVacantCells();
			return found;
		}
	}
}
