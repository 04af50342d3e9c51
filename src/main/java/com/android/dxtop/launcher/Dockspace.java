/*
 * Hosts the dock's cell layout in a frame and adds extras chosen by preferences: a navigation-dot
 * bitmap for the current screen, and arrow buttons that scroll the Workspace one screen. Each
 * DropTarget call is shifted by the dock's offset inside this frame and passed to the Workspace,
 * so this view holds no drop logic of its own. As a drag listener, it shows the delete zone on the
 * first drag start and hides it at the end.
 */
package com.android.dxtop.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.FocusFinder;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.List;

/**
 * The dock bar: holds the dock's DockCellLayout, shows the navigation dots of the current screen when
 * "showNavigationDots" is on and arrows to the side screens when "showDockspaceArrows" is on, and shows the delete
 * zone while something is dragged. Drops on it go to the Workspace, which places them in the dock.
 */
public class Dockspace extends FrameLayout implements DropTarget, DragController.DragListener {

	/**
	 * The screen index under which the dock's items are stored; Workspace.getChildAt maps it to the dock.
	 */
	static final int DOCK_SCREEN = 6;

	DockCellLayout mDock;
	NavDots mNavDots;
	/**
	 * SCREEN_INVALID means no screen has been set, so dispatchDraw asks the Workspace for its
	 * current one.
	 */
	private int mScreen = Workspace.SCREEN_INVALID;
	/**
	 * Keeps repeated onDragStart calls from showing the delete zone more than once.
	 */
	private boolean mDragging;

	public Dockspace(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mDock = (DockCellLayout) findViewById(R.id.dock);
		if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("showNavigationDots", false)) {
			mNavDots = new NavDots();
			// The dots take the start of the bar: its left in portrait, its top in landscape.
			final int size = mNavDots.getNavDotBitmaps().get(0).getWidth();
			if (Launcher.isLandscape()) {
				setPadding(0, size, 0, 0);
			} else {
				setPadding(size, 0, 0, 0);
			}
		}
		if (Launcher.showDockspaceArrows) {
			// Landscape puts the arrows at the top and bottom ends, portrait at the left and
			// right. The first arrow is the one that scrolls left.
			addArrow(true, Launcher.isLandscape() ? Gravity.TOP : Gravity.LEFT);
			addArrow(false, Launcher.isLandscape() ? Gravity.BOTTOM : Gravity.RIGHT);
		}
	}

	/**
	 * An arrow at one end of the bar ("showDockspaceArrows") that moves to the screen on its side; the dock makes
	 * room for it.
	 */
	private void addArrow(final boolean left, int gravity) {
		ImageView arrow = new ImageView(getContext());
		arrow.setImageDrawable(Launcher.thisInstance.getDrawable(left ? "left_dockspace_arrow" : "right_dockspace_arrow",
				left ? R.drawable.left_dockspace_arrow : R.drawable.right_dockspace_arrow));
		arrow.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (left) {
					workspace().scrollLeft();
				} else {
					workspace().scrollRight();
				}
			}
		});
		// Gravity pins the arrow to its end of the bar and centres it on the other axis.
		addView(arrow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity | Gravity.CENTER));
		LayoutParams dock = (LayoutParams) mDock.getLayoutParams();
		int size = arrow.getDrawable().getIntrinsicWidth();
		if (Launcher.isLandscape()) {
			// Both margins take this arrow's width. The second arrow's call sets the same pair
			// again from its own width.
			dock.topMargin = dock.bottomMargin = size;
		} else {
			dock.leftMargin = dock.rightMargin = size;
		}
	}

	CellLayout getCellLayout() {
		return mDock;
	}

	/**
	 * A move from a screen into the dock, asked by Workspace.focusSearch: the dock's icon nearest the focused view.
	 */
	@Override
	public View focusSearch(int direction) {
		// Shifts the focused view's bounds by the difference between the two window positions, so
		// FocusFinder searches the dock from where the focus sits on screen. A view at (100, 300)
		// with the dock at (0, 400) gives a rect starting at (100, -100), above the dock.
		final View focused = getRootView().findFocus();
		final int[] from = new int[2];
		final int[] dock = new int[2];
		focused.getLocationInWindow(from);
		mDock.getLocationInWindow(dock);
		final Rect rect = new Rect(0, 0, focused.getWidth(), focused.getHeight());
		rect.offset(from[0] - dock[0], from[1] - dock[1]);
		return FocusFinder.getInstance().findNextFocusFromRect(mDock, rect, direction);
	}

	/**
	 * The screen being shown or scrolled to, for the navigation dots.
	 */
	void setScreen(int screen) {
		mScreen = screen;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mNavDots != null) {
			// A screen set through setScreen takes precedence over the Workspace's current screen.
			int screen = mScreen != Workspace.SCREEN_INVALID ? mScreen
					: Launcher.thisInstance.getWorkspace().getCurrentScreen();
			final NavDots.DOT_SELECTION dots;
			if (!Launcher.enableCenterScreen) {
				// Without a centre screen, the screen index selects the dot value directly.
				dots = NavDots.DOT_SELECTION.values()[screen];
			} else if (screen == Workspace.SCREEN_CENTER) {
				dots = NavDots.DOT_SELECTION.FIVE_CENTER;
			} else if (screen == Workspace.SCREEN_TOP) {
				dots = NavDots.DOT_SELECTION.FIVE_TOP;
			} else {
				// FIVE_LEFT, FIVE_RIGHT and FIVE_BOTTOM follow the four-dot values of the same screens.
				dots = NavDots.DOT_SELECTION.values()[4 + screen];
			}
			final Bitmap bitmap = mNavDots.getNavDotBitmaps().get(dots.ordinal());
			// Drawn at the frame's origin, over the padding set in onFinishInflate.
			canvas.drawBitmap(bitmap, 0, 0, null);
		}
	}

	/**
	 * A drag has moved: the delete zone comes up. Callers repeat this on later moves.
	 */
	public void onDragStart(View v, DragSource source, Object info, int dragAction) {
		if (!mDragging) {
			mDragging = true;
			// The delete zone is looked up from the root view each time, so it must be in the same
			// window.
			getRootView().findViewById(R.id.delete_zone).setVisibility(VISIBLE);
		}
	}

	public void onDragEnd() {
		mDragging = false;
		// Hides the zone even if no drag start was seen.
		getRootView().findViewById(R.id.delete_zone).setVisibility(GONE);
	}

	// Drops on the dock are the Workspace's, in the dock's coordinates.

	private Workspace workspace() {
		return Launcher.thisInstance.getWorkspace();
	}

	public void onDragStart(DragSource source, View v, int x, int y, int xOffset, int yOffset, Object info,
			List<View> cells) {
		// x and y arrive in this frame's coordinates; subtracting the dock's left and top puts
		// them in the dock's. A point at (120, 10) with the dock at left 40 reaches the Workspace
		// as (80, 10).
		workspace().onDragStart(source, v, x - mDock.getLeft(), y - mDock.getTop(), xOffset, yOffset, info, cells);
	}

	public void onDragEnter(DragSource source, View v, int x, int y, int xOffset, int yOffset, Object info,
			List<View> cells) {
		workspace().onDragEnter(source, v, x - mDock.getLeft(), y - mDock.getTop(), xOffset, yOffset, info, cells);
	}

	public void onDragOver(DragSource source, View v, int x, int y, int xOffset, int yOffset, Object info,
			List<View> cells) {
		workspace().onDragOver(source, v, x - mDock.getLeft(), y - mDock.getTop(), xOffset, yOffset, info, cells);
	}

	public void onDragExit(DragSource source, View v, int x, int y, int xOffset, int yOffset, Object info,
			List<View> cells, boolean accepted) {
		workspace().onDragExit(source, v, x - mDock.getLeft(), y - mDock.getTop(), xOffset, yOffset, info, cells,
				accepted);
	}

	public void onDragMoved(DragSource source, View v, int x, int y, int xOffset, int yOffset, Object info,
			List<View> cells) {
		workspace().onDragMoved(source, v, x - mDock.getLeft(), y - mDock.getTop(), xOffset, yOffset, info, cells);
	}

	public boolean acceptDrop(DragSource source, View v, int x, int y, int xOffset, int yOffset, Object info,
			List<View> cells, boolean drop) {
		return workspace().acceptDrop(source, v, x - mDock.getLeft(), y - mDock.getTop(), xOffset, yOffset, info,
				cells, drop);
	}

	public void onDrop(DragSource source, View v, int x, int y, int xOffset, int yOffset, Object info,
			List<View> cells, boolean drop) {
		workspace().onDrop(source, v, x - mDock.getLeft(), y - mDock.getTop(), xOffset, yOffset, info, cells, drop);
	}
}
