/*
 * Hosts the home screens as a cross of CellLayout children (left, top, right, bottom and an
 * optional center), with the dock's layout reached through the Dockspace.DOCK_SCREEN index, and
 * moves between them by touch, keys and drag scrolling. A touch passes through
 * onInterceptTouchEvent, which locks the gesture to one axis, then onTouchEvent, which scrolls and
 * on release calls snapToScreen. computeScroll then animates the Scroller and, once it finishes,
 * commits mNextScreen into mCurrentScreen. setScrollLayout rearranges the children so every
 * neighbour sits next to the current screen, and dispatchDraw paints the wallpaper offset and the
 * chosen transition through flags that getChildStaticTransformation reads back. As drop target and
 * drag source the class places, moves and removes shortcuts, folders and widgets, keeping the
 * layouts, the launcher model and the database in step.
 */
package com.android.dxtop.launcher;

import android.app.Activity;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetHostView;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.AbsSavedState;
import android.view.FocusFinder;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Transformation;
import android.widget.Scroller;
import android.widget.TextView;

import com.android.dxtop.launcher.LauncherSettings.Favorites;

import java.util.ArrayList;
import java.util.List;

import mobi.intuitit.android.widget.WidgetCellLayout;
import mobi.intuitit.android.widget.WidgetSpace;

/**
 * The workspace is a wide area with a wallpaper and a finite number of screens.
 * Each screen contains a number of icons, folders or widgets the user can
 * interact with.
 */
public class Workspace extends WidgetSpace implements DropTarget, DragSource, DragScroller {

	/**
	 * Values compared with Launcher.mTransition in dispatchDraw to choose how the current screen
	 * and its neighbour are drawn while a scroll is under way.
	 */
	static final int TRANSITION_SLIDE = 0;
	static final int TRANSITION_FADE = 1;
	static final int TRANSITION_SQUISH = 2;
	static final int TRANSITION_SPIN = 3;
	static final int TRANSITION_CUBE = 4;
	/**
	 * Fling thresholds in pixels per second, because onTouchEvent calls
	 * computeCurrentVelocity(1000); a release faster than these moves exactly one screen in the
	 * fling direction, and a slower one falls back to snapToDestination.
	 */
	private static final int SNAP_X_VELOCITY = 1000;
	private static final int SNAP_Y_VELOCITY = 800;
	/**
	 * REST means no scroll is in progress; the two SCROLLING states lock a gesture to one axis
	 * once onInterceptTouchEvent sees it pass the touch slop.
	 */
	static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING_X = 1;
	private static final int TOUCH_STATE_SCROLLING_Y = 2;
	private static final boolean LOGD = false;
	// Magic values for a possible 5th 'center' (home) screen
	static int SCREEN_TOP = 1;
	/**
	 * Neither index is final: initScreens sets them to 1 and 4 or to 4 and 1, so with the center
	 * screen enabled child 1 is the center and child 4 the top.
	 */
	static int SCREEN_CENTER = 4;
	/**
	 * Set by initScreens to the center screen or the top screen; moveToDefaultScreen,
	 * showDefaultScreen and isDefaultScreenShowing all read it.
	 */
	private static int mDefaultScreen;
	static final int SCREEN_LEFT = 0;
	static final int SCREEN_RIGHT = 2;
	static final int SCREEN_BOTTOM = 3;
	/**
	 * Marks "no target" in mNextScreen, "not on a screen" from getScreenForView and "wallpaper
	 * position unknown" in mSavedScreen.
	 */
	static final int SCREEN_INVALID = -1;
	/**
	 * The first pair adds or clears anti-aliasing together with bitmap filtering, the second pair
	 * bitmap filtering only; dispatchDraw sets sFilterBitmap before drawing a transformed screen
	 * and sFilterRemoveBitmap after it.
	 */
	static PaintFlagsDrawFilter sFilterAntiAlias = new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	static PaintFlagsDrawFilter sFilterRemoveAntiAlias = new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG, 0);
	static PaintFlagsDrawFilter sFilterBitmap = new PaintFlagsDrawFilter(0,Paint.FILTER_BITMAP_FLAG);
	static PaintFlagsDrawFilter sFilterRemoveBitmap = new PaintFlagsDrawFilter(Paint.FILTER_BITMAP_FLAG, 0);
	static boolean allowFocusRectangle = true;
	static Paint paintBlack = new Paint();
	static Paint paintWhite;

	static {
		paintBlack.setColor(0xFF000000);
		// An alpha of 0x80 is 128 of 255, so paintBlack draws black at about half opacity.
		paintBlack.setAlpha(0x80);

		paintWhite = new Paint();
		paintWhite.setColor(0xFFFFFFFF);
	}

	/**
	 * CellInfo for the cell that is currently being dragged
	 */
	CellLayout.CellInfo mDragInfo;
	/**
	 * On SDK levels below 5 this bitmap is drawn directly; onMeasure swaps it for a copy scaled to
	 * cover the view.
	 */
	Bitmap mWallpaper;
	/**
	 * Size of the drawer's content area, used by the drawing code to clip out the region under the
	 * drawer while it moves.
	 */
	int mDrawerContentWidth;
	int mDrawerContentHeight;
	/**
	 * Screen for which setScrollLayout last arranged the children; -1 makes the next call arrange
	 * them again even if the screen has not changed.
	 */
	private int currentLayout = -1;
	private int mCurrentScreen;
	private boolean mFirstLayout = true;
	/**
	 * Target of a running snap, or SCREEN_INVALID when none; getCurrentDropLayout, isMoving and
	 * the focus code treat a set value as the screen about to become current.
	 */
	private int mNextScreen = SCREEN_INVALID;
	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	/**
	 * Touch position the movement deltas are measured from; onTouchEvent advances it on each move,
	 * so scrolling follows the finger step by step rather than from the down point.
	 */
	private float mLastMotionX;
	private float mLastMotionY;
	/**
	 * Output array reused by estimateDropCell for each drop, so a drop does not allocate a new
	 * array.
	 */
	private int[] mTargetCell = null;
	int mTouchState = TOUCH_STATE_REST;
	private int mTouchSlop;
	private Launcher mLauncher;
	private DragController mDragger;
	/**
	 * Cache of vacant cells, used during drag events and invalidated as needed.
	 */
	private CellLayout.CellInfo mVacantCache = null;
	private boolean mLocked;
	private boolean mAllowLongPress;
	private int mWallpaperWidth;
	private int mWallpaperHeight;
	private Paint mPaint;
	/**
	 * mTempCell receives cell coordinates from estimateDropCell and getVacantCell; mTempEstimate
	 * receives a pixel point from cellToPoint and is then reused by acceptDrop as the out-array of
	 * findCellForSpan.
	 */
	private int[] mTempCell = new int[2];
	private int[] mTempEstimate = new int[2];
	final float scale = getContext().getResources().getDisplayMetrics().density;
	/**
	 * Set while a vertical move starts over a widget that reports itself scrollable.
	 */
	private boolean mTouchedScrollableWidget = false;
	// Last computed wallpaper position and the screen it was computed for
	int mSavedScreen = -1;
	/**
	 * On SDK 5 and above these hold the 0..1 fractions passed to setWallpaperOffsets, below 5 the
	 * bitmap's draw position; dispatchDraw reuses them while at rest on mSavedScreen instead of
	 * recomputing.
	 */
	float mSavedWallX = 0.0f;
	float mSavedWallY = 0.0f;

	/**
	 * Used to inflate the Workspace from XML.
	 *
	 * @param context
	 *            The application's context.
	 * @param attrs
	 *            The attributes set containing the Workspace's customization values.
	 */
	public Workspace(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Used to inflate the Workspace from XML.
	 *
	 * @param context
	 *            The application's context.
	 * @param attrs
	 *            The attributes set containing the Workspace's customization values.
	 * @param defStyle
	 *            The default style.
	 */
	public Workspace(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.Workspace, defStyle, 0);

		a.recycle();
		// initWorkspace runs initScreens first, so the screen indices are settled before
		// mCurrentScreen is read from mDefaultScreen.
		initWorkspace();
	}

	/**
	 * Sets the screen indices depending on whether the center screen is enabled.
	 */
	public static void initScreens(){
		// Static and shared by every Workspace: with the center screen, top becomes child 4 and
		// the default screen child 1 (the center); without it, top is child 1 and is also the
		// default.
		if (Launcher.enableCenterScreen){
			SCREEN_TOP = 4;
			SCREEN_CENTER = 1;
			mDefaultScreen = SCREEN_CENTER;
		}
		else {
			SCREEN_TOP = 1;
			SCREEN_CENTER = 4;
			mDefaultScreen = SCREEN_TOP;
		}
	}

	boolean mTransformCurrentChild = false;

	/**
	 * The dock always accepts a cell; on a home screen the cell must lie inside the configured
	 * grid, so with 4 columns x = 4 is rejected and addInScreen silently skips that child.
	 */
	static boolean cellVisible(int screen, int x, int y){
		if (screen == Dockspace.DOCK_SCREEN)
			return true;
		return (x < Launcher.getHomescreenColumns()) && (y < Launcher.getHomescreenRows());
	}

	static boolean mTransformChildCube = false;

	/**
	 * Drops the cached vacancy map so the next estimate rescans the layout; called whenever
	 * occupancy or the target screen may have changed, such as a drag entering or leaving, a snap
	 * or an add.
	 */
	private void clearVacantCache() {
		if (mVacantCache != null) {
			mVacantCache.clearVacantCells();
			mVacantCache = null;
		}
	}

	boolean mTransformChildSpin = false;
	boolean mTransformChildSquishX = false;
	boolean mTransformChildSquishY = false;
	boolean mTransformChildAlpha = false;
	/**
	 * The transform fields are set by dispatchDraw just before drawChild and read by
	 * getChildStaticTransformation during that same draw; mTransformAmount is the fraction of a
	 * screen scrolled, and its sign carries the direction.
	 */
	int mTransformSpinX = 0;
	int mTransformSpinY = 0;
	float mTransformAmount = 0;

	/**
	 * Computes the vacancy map at most once per cache lifetime, so repeated calls during a drag
	 * only run the nearest-area search against the stored map.
	 */
	private int[] estimateDropCell(int pixelX, int pixelY,
			int spanX, int spanY, View dragView, CellLayout cellLayout, int[] recycle) {
		// Find the nearest vacant area, given the free space in this CellLayout
		CellLayout.CellInfo vacant = mVacantCache;
		if (vacant == null) {
			vacant = cellLayout.findAllVacantCells(null);
			mVacantCache = vacant;
		}
		return cellLayout.findNearestVacantArea(pixelX, pixelY, spanX, spanY, vacant, recycle);
	}

	/**
	 * Returns the first child that is a Search, or null if the layout has none.
	 */
	private View findSearchWidget(CellLayout parent) {
		View searchWidget = null;
		final int count = parent.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = parent.getChildAt(i);
			if (child instanceof Search) {
				searchWidget = child;
				break;
			}
		}
		return searchWidget;
	}

	/**
	 * Closes any open folder on that screen and all applications before focusing the Search child,
	 * then clears its query; returns null when the screen holds no Search child.
	 */
	private Search focusOnSearch(int screen) {
		CellLayout screenLayout = (CellLayout) getChildAt(screen);
		Search searchWidget = (Search) findSearchWidget(screenLayout);
		if (searchWidget != null) {
			Folder openFolder = getOpenFolder(screen);
			if (openFolder != null) {
				mLauncher.closeFolder(openFolder);
			}
			mLauncher.closeAllApplications();
			if (isInTouchMode()) {
				searchWidget.requestFocusFromTouch();
				searchWidget.requestFocusFromTouch();
			} else {
				searchWidget.requestFocus();
				searchWidget.requestFocus();
			}
			searchWidget.clearQuery();
		} else {
			searchWidget = null;
		}
		return searchWidget;
	}

	/**
	 * While a snap animation runs the drop goes to the screen being scrolled to, not the one being
	 * left.
	 */
	private CellLayout getCurrentDropLayout() {
		return (CellLayout) getChildAt(mScroller.isFinished() ? mCurrentScreen
				: mNextScreen);
	}

	/**
	 * The paint is opaque black and fills the view when a wallpaper position cannot be computed or
	 * drawn.
	 */
	private void initWorkspace() {
		initScreens();
		Context context = getContext();
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mScroller = new Scroller(context);
		mCurrentScreen = mDefaultScreen;
		Launcher.setScreen(mCurrentScreen);
		mPaint = new Paint();
		mPaint.setDither(false);
		mPaint.setFilterBitmap(true);
		mPaint.setColor(0xFF000000);
	}
	
	@SuppressWarnings("unused")
	private String motionEventIntToString(int code) {
		switch (code) {
		case MotionEvent.ACTION_CANCEL:
			return "CANCEL";
		case MotionEvent.ACTION_DOWN:
			return "DOWN";
		case MotionEvent.ACTION_MOVE:
			return "MOVE";
		case MotionEvent.ACTION_OUTSIDE:
			return "OUTSIDE";
		case MotionEvent.ACTION_UP:
			return "UP";
		}
		return "UNKNOWN";
	}

	/**
	 * The argument is the screen just left (computeScroll passes lastScreen): it is told its
	 * viewport went out, unless it equals the new current screen, which is then told its viewport
	 * came in.
	 */
	private void notifyScrollableWidgets(int nextScreen) {
		if (nextScreen != mCurrentScreen) {
			View nextScreenLayout = getChildAt(nextScreen);
			if (nextScreenLayout instanceof WidgetCellLayout)
				((WidgetCellLayout)nextScreenLayout).onViewportOut();
		}

		View currentScreenLayout = getChildAt(mCurrentScreen);
		if (currentScreenLayout instanceof WidgetCellLayout)
			((WidgetCellLayout)currentScreenLayout).onViewportIn();
	}

	/**
	 * Builds a view for an application, shortcut, folder or live folder dropped from outside,
	 * using the dock variant of each layout when the target is the dock, places it and stores it
	 * in the model and the database; any other item type throws.
	 */
	private void onDropExternal(int x, int y, Object dragInfo, CellLayout cellLayout) {
		ItemInfo info = (ItemInfo) dragInfo;
		View view = null;

		switch (info.itemType) {
		case Favorites.ITEM_TYPE_APPLICATION:
		case Favorites.ITEM_TYPE_SHORTCUT:
			if (info.container == ItemInfo.NO_ID) {
				// Came from all apps -- make a copy
				info = new AppInfo((AppInfo) dragInfo);
			}
			if (cellLayout.isDock) {
				view = mLauncher.createShortcut(R.layout.application_dock, cellLayout, (AppInfo) info);
			} else {
				view = mLauncher.createShortcut(R.layout.application, cellLayout, (AppInfo) info);
			}
			break;
		case Favorites.ITEM_TYPE_USER_FOLDER:
			if (cellLayout.isDock){
				view = FolderIconDock.fromXml(R.layout.folder_icon_dock, mLauncher, getCurrentViewGroup(),
						(UserFolderInfo) info);
			}
			else {
				view = FolderIcon.fromXml(R.layout.folder_icon, mLauncher, getCurrentViewGroup(),
						(UserFolderInfo) info);
			}
			view.setTag(info);
			break;
		case Favorites.ITEM_TYPE_LIVE_FOLDER:
			if (cellLayout.isDock){
				view = LiveFolderIconDock.fromXml(R.layout.live_folder_icon_dock, mLauncher,
						getCurrentViewGroup(), (LiveFolderInfo) info);
			}
			else {
				view = LiveFolderIcon.fromXml(R.layout.live_folder_icon, mLauncher,
						getCurrentViewGroup(), (LiveFolderInfo) info);
			}
			view.setTag(info);
			break;
		default:
			throw new IllegalStateException("Unknown item type: " + info.itemType);
		}
		cellLayout.addView(view);
		
		view.setOnLongClickListener(mLongClickListener);
		
		// Widgets and anything headed for the dock are placed from the raw pixel point by
		// onDropChild; other items are snapped to the nearest vacant 1x1 cell.
		if (info.isAppWidget() || info.isDxWidget() || info.isWidget() || info.screen == Dockspace.DOCK_SCREEN) {
			cellLayout.onDropChild(view,x,y);
		}
		else {
			// When no vacant cell is found the view stays added but is not moved by onDropChild,
			// and its current layout params are what gets saved.
			mTargetCell = estimateDropCell(x, y, 1, 1, view, cellLayout, mTargetCell);
			if (mTargetCell != null) {
				cellLayout.onDropChild(view, mTargetCell);
			}
		}

		// The layout params are read only after placement, so the cell stored in the database is
		// the one the item really ended up in.
		CellLayout.LayoutParams lp = (CellLayout.LayoutParams) view.getLayoutParams();
		Launcher.getModel().addDesktopItem(info);
		if (cellLayout.isDock){
			LauncherModel.addOrMoveItemInDatabase(mLauncher, info, Favorites.CONTAINER_DESKTOP,
					Dockspace.DOCK_SCREEN, lp.cellX, lp.cellY);
		}
		else {
			LauncherModel.addOrMoveItemInDatabase(mLauncher, info, Favorites.CONTAINER_DESKTOP,
					mCurrentScreen, lp.cellX, lp.cellY);
		}
	}

	/**
	 * Removes every app, app widget and Dx widget from one layout whose component or provider
	 * belongs to the package, deleting each from the model and the database; app widgets also give
	 * up their widget id and Dx widgets are destroyed.
	 */
	private void removeShortcutOnLayout(String packageName, ArrayList<View> children, LauncherModel model, CellLayout layout) {
		int childcount = layout.getChildCount();
		// The list is shared across calls by removeShortcutsForPackage, so it is emptied before
		// each layout.
		children.clear();

		for (int j = 0; j < childcount; j++) {
			View view = layout.getChildAt(j);
			if (view == null) continue;
			Object tag = view.getTag();
			if (tag == null) continue;

			if (tag instanceof AppInfo) {
				AppInfo info = (AppInfo) tag;
				if (info.intent.getComponent() != null) {
					if (packageName.equals(info.intent.getComponent().getPackageName())) {
						model.removeDesktopItem(info);
						LauncherModel.deleteItemFromDatabase(mLauncher, info);
						children.add(view);
					}
				}
			} else if (tag instanceof LauncherAppWidgetInfo) {
				LauncherAppWidgetInfo info = (LauncherAppWidgetInfo) tag;
				if (info.provider != null) {
					if (packageName.equals(info.provider.getPackageName())) {
						model.removeDesktopItem(info);
						LauncherModel.deleteItemFromDatabase(mLauncher, info);
						Launcher.thisInstance.mAppWidgetHost.deleteAppWidgetId(info.appWidgetId);
						children.add(view);
					}
				}
			} else if (tag instanceof DxWidgetHandler) {
				DxWidgetHandler info = (DxWidgetHandler) tag;
				if (info.widgetIntent != null && info.widgetIntent.getComponent() != null) {
					if (packageName.equals(info.widgetIntent.getComponent().getPackageName())) {
						model.removeDesktopItem(info);
						LauncherModel.deleteItemFromDatabase(mLauncher, info);
						info.destroyWidget(false);
						children.add(view);
					}
				}
			}
		}

		// Remove all queued items
		int childCount = children.size();
		// Views are removed only after the scan, because removing while iterating would shift the
		// indices used by getChildAt(j) and skip children.
		for (int j = 0; j < childCount; j++) {
			View child = children.get(j);
			layout.removeViewInLayout(child);
		}

		// removeViewInLayout does not request a layout by itself, so one layout pass and one
		// redraw are asked for here, and only when something was removed.
		if (childCount > 0) {
			layout.requestLayout();
			layout.invalidate();
		}
	}

	/**
	 * At rest, positions every child on a three-by-three grid of screen-sized cells by its id,
	 * then arranges them around the current screen; during a scroll it re-applies each child's
	 * current bounds so a gesture in progress is not disturbed.
	 */
	private void setDefaultLayout(){
		if (mTouchState == TOUCH_STATE_REST) {
			// Calculate offset
			int offsetX = 0;
			// Draw all the screens
			final int count = getChildCount();
			for (int i = 0; i < count; i++) {
				View v = getChildAt(i);
				if (v.getVisibility() == GONE) {
					continue;
				}

				int cw = v.getMeasuredWidth();
				int ch = v.getMeasuredHeight();

				int cl = cw;
				int ct = ch;

				if (v.getId() == R.id.screen_left){
					// For 480x800 children: the left screen lands at (0,800), the right at
					// (960,800), the top at (480,0), the bottom at (480,1600) and the center at
					// (480,800).
					cl = cw * SCREEN_LEFT;
				}
				else if (v.getId() == R.id.screen_right){
					cl = cw * SCREEN_RIGHT;
				}
				else if (v.getId() == R.id.screen_top){
					ct = 0;
				}
				else if (v.getId() == R.id.screen_bottom){
					ct = ch * 2;
				}
				else if (v.getId() == R.id.screen_center){
						if (Launcher.enableCenterScreen){
							cl = cw;
							ct = ch;
						}
						else{
							// Without a center screen its child is hidden, but setScrollLayout
							// still gives it bounds.
							v.setVisibility(View.GONE);
						}
				}
				else {
					// A child with none of the screen ids pushes the children after it one screen
					// width to the right.
					offsetX += cw;
				}

				v.layout(offsetX + cl, ct, offsetX + cl + cw, ct + ch);
			}
			// setCurrentScreen may skip the arrangement because currentLayout already equals the
			// screen; resetting currentLayout to -1 forces setScrollLayout to rearrange after the
			// fresh grid layout above.
			setCurrentScreen(mCurrentScreen);
			currentLayout = -1;
			setScrollLayout();
		}
		else{
			final int count = getChildCount();
			for (int i = 0; i < count; i++) {
				View v = getChildAt(i);

				int cl = v.getLeft(), cr = v.getRight(), ct = v.getTop(), cb = v.getBottom();

				v.layout(cl, ct, cr, cb);
			}
		}
	}

	/**
	 * Moves neighbours next to the current screen so one straight scroll reaches each of them.
	 * With width 480, height 800 and current LEFT at (0,800), top and bottom move to x = 0, so
	 * scrolling up or down from the left screen finds them; without the center screen the right
	 * screen also moves to x = 480, right beside it.
	 */
	private void setScrollLayout(){
		if (currentLayout != mCurrentScreen){
			currentLayout = mCurrentScreen;
			View left = getChildAt(SCREEN_LEFT);
			View top = getChildAt(SCREEN_TOP);
			View right = getChildAt(SCREEN_RIGHT);
			View bottom = getChildAt(SCREEN_BOTTOM);
			View center = getChildAt(SCREEN_CENTER);

			int height = getHeight();
			int width = getWidth();

			int leftX = 0;
			int leftY = height;

			int topX = width;
			int topY = 0;

			int rightX = width * 2;
			int rightY = height;

			int bottomX = width;
			int bottomY = height * 2;

			if (mCurrentScreen == SCREEN_LEFT){
				topX = 0;
				bottomX = 0;
				if (!Launcher.enableCenterScreen)
					rightX = width;
				// The scroll jumps to the current screen's position in the arrangement, so the
				// visible content stays the same after children move.
				scrollTo(0, leftY);
			}
			else if (mCurrentScreen == SCREEN_TOP){
				leftY = 0;
				rightY = 0;
				if (!Launcher.enableCenterScreen)
					bottomY = height;
				scrollTo(topX, 0);
			}
			else if (mCurrentScreen==SCREEN_RIGHT){
				topX = rightX;
				bottomX = rightX;
				if (!Launcher.enableCenterScreen)
					leftX = rightX - width;
				scrollTo(rightX, rightY);
			}
			else if (mCurrentScreen == SCREEN_BOTTOM){
				leftY = bottomY;
				rightY = bottomY;
				if (!Launcher.enableCenterScreen)
					topY = bottomY - height;
				scrollTo(bottomX, bottomY);
			}
			else if (mCurrentScreen == SCREEN_CENTER){
				// The center keeps its middle cell, so from it every other screen is one screen
				// away in its own direction.
				scrollTo(width, height);
			}
			left.layout(leftX, leftY, leftX + width, leftY + height);
			top.layout(topX, topY, topX + width, topY + height);
			right.layout(rightX, rightY, rightX + width, rightY + height);
			bottom.layout(bottomX, bottomY, bottomX + width, bottomY + height);
			center.layout(width, height, width + width, height + height);
		}
	}

	/**
	 * Picks the screen more than half the view has been scrolled into, testing horizontal motion
	 * first on the side screens and vertical first on the top, bottom and center; with width 480
	 * and the left screen at x 0, a scrollX above 240 chooses the right screen, or the center when
	 * enabled, and anything within the thresholds returns to the current screen.
	 */
	private void snapToDestination() {
		int next = mCurrentScreen;
		View child = getChildAt(mCurrentScreen);
		int thresh_x = getWidth() / 2;
		int thresh_y = getHeight() / 2;

		if (mCurrentScreen == SCREEN_LEFT){
			if (getScrollX() > child.getLeft() + thresh_x)
				next = (Launcher.enableCenterScreen)?SCREEN_CENTER:SCREEN_RIGHT;
			else if (getScrollY() < child.getTop() - thresh_y)
				next = SCREEN_TOP;
			else if (getScrollY() > child.getTop() + thresh_y)
				next = SCREEN_BOTTOM;
		}
		else if (mCurrentScreen == SCREEN_RIGHT){
			if (getScrollX() < child.getLeft() - thresh_x)
				next = (Launcher.enableCenterScreen)?SCREEN_CENTER:SCREEN_LEFT;
			else if (getScrollY() < child.getTop() - thresh_y)
				next = SCREEN_TOP;
			else if (getScrollY() > child.getTop() + thresh_y)
				next = SCREEN_BOTTOM;
		}
		else if (mCurrentScreen == SCREEN_TOP){
			if (getScrollY() > child.getTop() + thresh_y)
				next = (Launcher.enableCenterScreen)?SCREEN_CENTER:SCREEN_BOTTOM;
			else if (getScrollX() < child.getLeft() - thresh_x)
				next = SCREEN_LEFT;
			else if (getScrollX() > child.getLeft() + thresh_x)
				next = SCREEN_RIGHT;
		}
		else if (mCurrentScreen == SCREEN_BOTTOM){
			if (getScrollY() < child.getTop() - thresh_y)
				next = (Launcher.enableCenterScreen)?SCREEN_CENTER:SCREEN_TOP;
			else if (getScrollX() < child.getLeft() - thresh_x)
				next = SCREEN_LEFT;
			else if (getScrollX() > child.getLeft() + thresh_x)
				next = SCREEN_RIGHT;
		}
		else if (Launcher.enableCenterScreen && mCurrentScreen == SCREEN_CENTER){
			if (getScrollY() < child.getTop() - thresh_y)
				next = SCREEN_TOP;
			else if (getScrollY() > child.getTop() + thresh_y)
				next = SCREEN_BOTTOM;
			else if (getScrollX() < child.getLeft() - thresh_x)
				next = SCREEN_LEFT;
			else if (getScrollX() > child.getLeft() + thresh_x)
				next = SCREEN_RIGHT;
		}
		// Always calls snapToScreen, even for the current screen, so a partial drag animates back
		// into place.
		snapToScreen(next);
	}

	/**
	 * Finds the child whose cell span covers the touch point on the current screen and returns it
	 * if it is an AppWidgetHostView.
	 */
	private AppWidgetHostView widgetAtLocation(int x, int y) {
		CellLayout current = (CellLayout) getChildAt(mCurrentScreen);
		int [] cellXY = new int[2];
		current.pointToCellExact(x, y, cellXY);
		int cellX = cellXY[0];
		int cellY = cellXY[1];

		int childCount = current.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = current.getChildAt(i);
			if (child == null)
				continue;
			CellLayout.LayoutParams lp = (CellLayout.LayoutParams) child.getLayoutParams();

			int left = lp.cellX;
			int right = lp.cellX + lp.cellHSpan;
			int top = lp.cellY;
			int bottom = lp.cellY + lp.cellVSpan;

			if (cellX >= left && cellX < right && cellY >= top && cellY < bottom) {
				// A covering child of another type fails the cast, the exception is swallowed and
				// the search continues with the next child.
				try {
					return (AppWidgetHostView) child;
				} catch (Exception e) {
				}
			}
		}
		return null;
	}

	/**
	 * With drop false this call only opens the edit dialog for the item and refuses. With drop
	 * true, widgets and dock drops are checked against the target layout at the point shifted by
	 * the drag offset, and other items are accepted when the current drop layout has any vacant
	 * area large enough for their span.
	 */
	@Override
	public boolean acceptDrop(DragSource source, View originView, int x, int y,
			int xOffset, int yOffset, Object dragInfo, List<View> paths, boolean drop) {
		if (!drop){
			mLauncher.showEditDialog(source,(ItemInfo) dragInfo,originView);
			return false;
		}
		ItemInfo info = (ItemInfo)dragInfo;

		boolean accept = false;
		// The drop is aimed at the dock when the dock's cell layout is on the path of views under
		// the pointer.
		boolean isDock =paths.contains(mLauncher.getDockspace().getCellLayout());
		if (info.isAppWidget() || info.isDxWidget() || info.isWidget() || isDock){
			// Items not dragged from this workspace have no mDragInfo and are treated as 1x1 with
			// no cell to ignore.
			final int spanX = mDragInfo == null ? 1 : mDragInfo.spanX;
			final int spanY = mDragInfo == null ? 1 : mDragInfo.spanY;
			if (isDock) {
				// Dx widgets are refused on the dock
				boolean dockAccepts = !info.isDxWidget();
				if (dockAccepts && info.isAppWidget()){
					LauncherAppWidgetInfo wi = (LauncherAppWidgetInfo)dragInfo;
					dockAccepts = (wi.spanX == 1) && (wi.spanY == 1);
				}
				// x and y are shifted by xOffset and yOffset, as in onDrop, so
				// acceptance and placement work from the same point.
				accept = dockAccepts ? ((CellLayout)getChildAt(Dockspace.DOCK_SCREEN)).acceptChildDrop(x-xOffset,y-yOffset,spanX,spanY,mDragInfo == null ? null : mDragInfo.cell) : false;
			}
			else
				accept = ((CellLayout)getChildAt(mCurrentScreen)).acceptChildDrop(x-xOffset,y-yOffset,spanX,spanY,mDragInfo == null ? null : mDragInfo.cell);
		}
		else {
			// This call fills the vacancy cache for the current drop layout; the acceptance itself
			// rests on findCellForSpan finding room in that cache, not on the point estimated.
			estimateDropLocation(source,x,y,xOffset,yOffset,originView,dragInfo,estimateDropLocationRect);
			CellLayout layout = getCurrentDropLayout();
			final int spanX = mDragInfo == null ? 1 : mDragInfo.spanX;
			final int spanY = mDragInfo == null ? 1 : mDragInfo.spanY;
			if (mVacantCache == null) {
				mVacantCache = layout.findAllVacantCells(null);
			}
			accept = mVacantCache.findCellForSpan(mTempEstimate, spanX, spanY, false);
		}
		return accept;
	}

	/**
	 * Converts the target cell to a pixel point so the shortcut goes through the same
	 * onDropExternal path as a drag from outside, landing in the nearest vacant cell to that
	 * point.
	 */
	void addApplicationShortcut(AppInfo appInfo, CellLayout.CellInfo cellInfo) {
		CellLayout layout = (CellLayout) getChildAt(cellInfo.screen);
		int[] result = new int[2];
		appInfo.screen = cellInfo.screen;
		layout.cellToPoint(cellInfo.cellX, cellInfo.cellY, result);
		onDropExternal(result[0], result[1], appInfo, layout);
	}

	@Override
	public void addFocusables(ArrayList<View> views, int direction) {
		if (mLauncher.isDrawerDown()) {
			final Folder openFolder = getOpenFolder();
			if (openFolder == null) {
				getChildAt(mCurrentScreen).addFocusables(views, direction);
				int currentScreen = getCurrentScreen();
				if (direction == View.FOCUS_LEFT) {
					if (currentScreen != SCREEN_LEFT) {
						if (Launcher.enableCenterScreen && currentScreen == SCREEN_RIGHT)
							getChildAt(SCREEN_CENTER).addFocusables(views, direction);
						else
							getChildAt(SCREEN_LEFT).addFocusables(views, direction);
					}
				} else if (direction == View.FOCUS_RIGHT) {
					if (currentScreen != SCREEN_RIGHT) {
						if (Launcher.enableCenterScreen && currentScreen == SCREEN_LEFT)
							getChildAt(SCREEN_CENTER).addFocusables(views, direction);
						else
							getChildAt(SCREEN_RIGHT).addFocusables(views, direction);
					}
				} else if (direction == View.FOCUS_UP) {
					if (currentScreen != SCREEN_TOP) {
						if (Launcher.enableCenterScreen && currentScreen == SCREEN_BOTTOM)
							getChildAt(SCREEN_CENTER).addFocusables(views, direction);
						else
							getChildAt(SCREEN_TOP).addFocusables(views, direction);
					}
				} else if (direction == View.FOCUS_DOWN) {
					if (currentScreen != SCREEN_BOTTOM) {
						if (Launcher.enableCenterScreen && currentScreen == SCREEN_TOP)
							getChildAt(SCREEN_CENTER).addFocusables(views, direction);
						else
							getChildAt(SCREEN_BOTTOM).addFocusables(views, direction);
					}
				}
			} else {
				openFolder.addFocusables(views, direction);
			}
		}
	}

	void addInCurrentScreen(View child, int x, int y, int spanX, int spanY) {
		addInScreen(child, mCurrentScreen, x, y, spanX, spanY,false);
	}

	void addInCurrentScreen(View child, int x, int y, int spanX, int spanY,boolean isDock) {
		addInScreen(child, mCurrentScreen, x, y, spanX, spanY, isDock);
	}

	void addInScreen(View child, int screen, int x, int y, int spanX, int spanY) {
		addInScreen(child, screen, x, y, spanX, spanY, false);
	}

	void addInScreen(View child, int screen, int x, int y, int spanX, int spanY, boolean isDock) {
		addInScreen(child, screen, x, y, spanX, spanY, isDock, null);
	}

	/**
	 * Adds a child at a given cell of a screen or the dock and gives it the workspace long-click
	 * listener, except for folders.
	 */
	void addInScreen(View child, int screen, int x, int y, int spanX, int spanY, boolean isDock, String tag) {
		// The dock index lies outside the child range because getChildAt maps it to the dock's
		// layout separately, so it is exempt from the range check.
		if (screen != Dockspace.DOCK_SCREEN && (screen < 0 || screen >= getChildCount())) {
			throw new IllegalStateException("The screen must be >= 0 and < " + getChildCount());
		}
		// Occupancy is about to change, so any cached vacancy map is stale.
		clearVacantCache();
		CellLayout layout = (CellLayout) getChildAt(screen);
		// A folder opened from the dock is placed on the current home screen, since the dock's
		// layout is not used to show an open folder.
		if (screen == Dockspace.DOCK_SCREEN){
			if (child instanceof Folder){
				layout = (CellLayout)getChildAt(mCurrentScreen);
			}
		}
		// Existing layout params are rewritten in place instead of replaced, so a child moved
		// between screens keeps its params object.
		CellLayout.LayoutParams lp = (CellLayout.LayoutParams) child.getLayoutParams();
		if (lp == null) {
			lp = layout.makeLayoutParams(x, y, spanX, spanY);
		} else {
			lp.cellX = x;
			lp.cellY = y;
			lp.cellHSpan = spanX;
			lp.cellVSpan = spanY;
		}

		if (cellVisible(screen, x, y)) {
			// Dock children are inserted at index 0; other children are appended with index -1.
			layout.addView(child, isDock?0:-1, lp);
			child.requestLayout();
			if (!(child instanceof Folder)) {
				child.setOnLongClickListener(mLongClickListener);
			}
		}
	}

	@Override
	public void addView(View child) {
		// Each addView overload enforces that every direct child is a CellLayout, which the many
		// casts of getChildAt results throughout this class rely on.
		if (!(child instanceof CellLayout)) {
			throw new IllegalArgumentException("A Workspace can only have CellLayout children.");
		}
		super.addView(child);
	}

	@Override
	public void addView(View child, int index) {
		if (!(child instanceof CellLayout)) {
			throw new IllegalArgumentException("A Workspace can only have CellLayout children.");
		}
		super.addView(child, index);
	}

	@Override
	public void addView(View child, int width, int height) {
		if (!(child instanceof CellLayout)) {
			throw new IllegalArgumentException("A Workspace can only have CellLayout children.");
		}
		super.addView(child, width, height);
	}

	@Override
	public void addView(View child, int index, LayoutParams params) {
		if (!(child instanceof CellLayout)) {
			throw new IllegalArgumentException("A Workspace can only have CellLayout children.");
		}
		super.addView(child, index, params);
	}

	@Override
	public void addView(View child, LayoutParams params) {
		if (!(child instanceof CellLayout)) {
			throw new IllegalArgumentException("A Workspace can only have CellLayout children.");
		}
		super.addView(child, params);
	}

	void addWidget(View view, Widget cellInfo) {
		addInScreen(view,cellInfo.screen,cellInfo.getCellX(),cellInfo.getCellY(),cellInfo.getSpanX(),cellInfo.getSpanY(),false);
	}

	void addWidget(View view, Widget cellInfo, boolean isDock) {
		addInScreen(view, cellInfo.screen, cellInfo.getCellX(), cellInfo.getCellY(), cellInfo.getSpanX(), cellInfo.getSpanY(),isDock);
	}

	public boolean allowLongPress() {
		return mAllowLongPress;
	}

	public void cellToRect(int cellX, int cellY, int cellHSpan, int cellVSpan, RectF rect) {
		final CellLayout cellLayout = (CellLayout) getChildAt(mCurrentScreen);
		cellLayout.cellToRect(cellX, cellY, cellHSpan, cellVSpan, rect);
	}

	private boolean cacheEnabled;

	/**
	 * Turns off drawing with the children's cache on every screen and on the dock, if the dock
	 * exists; returns whether the cache had been on, and does nothing when it was already off.
	 */
	boolean clearChildrenCache() {
		boolean cleared = cacheEnabled;
		if (cacheEnabled) {
			final int count = getChildCount();
			for (int i = 0; i < count; i++) {
				final CellLayout layout = (CellLayout) getChildAt(i);
				layout.setChildrenDrawnWithCacheEnabled(false);
			}
			if (mLauncher != null && mLauncher.getDockspace() != null){
				((CellLayout)getChildAt(Dockspace.DOCK_SCREEN)).setChildrenDrawnWithCacheEnabled(false);
			}
			cacheEnabled = false;
		}

		return cleared;
	}

	//
	// Folder callbacks
	//
	public void closeFolder(Folder folder) {
		// The folder is marked closed before it is detached, and onClose runs after it has left
		// its parent.
		folder.getInfo().opened = false;
		ViewGroup parent = (ViewGroup) folder.getParent();
		if (parent != null) {
			parent.removeView(folder);
		}
		folder.onClose();
	}

	@Override
	public void computeScroll() {
		// While the Scroller runs, each frame scrolls to its current point and posts another
		// redraw; on the first call after it finishes with a target pending, the target becomes
		// the current screen and the layout, widgets and caches are updated once.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		} else if (mNextScreen != SCREEN_INVALID) {
			int lastScreen = mCurrentScreen;
			mCurrentScreen = mNextScreen;
			Launcher.setScreen(mCurrentScreen);
			mNextScreen = SCREEN_INVALID;
			setScrollLayout();
			// Runs after mCurrentScreen is updated, so the screen left gets onViewportOut and the
			// new one onViewportIn.
			notifyScrollableWidgets(lastScreen);
			clearChildrenCache();
		}
	}

	/**
	 * Unlike clearChildrenCache, this turns off the children's drawing cache itself, and it does
	 * so unconditionally, including on the dock.
	 */
	void destroyChildrenCache(){
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final CellLayout layout = (CellLayout) getChildAt(i);
			layout.setChildrenDrawingCacheEnabled(false);
		}
		CellLayout layout = (CellLayout) getChildAt(Dockspace.DOCK_SCREEN);
		layout.setChildrenDrawingCacheEnabled(false);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		int restoreCount = 0;

		// At rest with no snap pending only the current screen is drawn and the saved wallpaper
		// position can be reused.
		final boolean fastDraw = mTouchState == TOUCH_STATE_REST && mNextScreen == SCREEN_INVALID;
		final int sX = getScrollX();
		final int sY = getScrollY();
		if (fastDraw) {
			if (mLauncher.isDrawerUp()) {
				// Skip drawing when the clipped area lies entirely under the drawer
				Rect mClipBounds = this.mClipBounds;
				// Clip bounds are moved into view coordinates; if the area to redraw lies wholly
				// under the open drawer nothing is drawn.
				canvas.getClipBounds(mClipBounds);
				mClipBounds.offset(-sX, -sY);
				if (mDrawerBounds.contains(mClipBounds)) return;
			} else if (mLauncher.isDrawerMoving()) {
				// Continue only if we are not in the visible area of the drawer
				restoreCount = canvas.save(Canvas.CLIP_SAVE_FLAG);
				// While the drawer moves, its content rectangle below the handle is cut out of the
				// clip, so the screens are painted only around it.
				View drawerHandle = mLauncher.getDrawerHandle();
				int handleBottom = drawerHandle.getTop()+drawerHandle.getHeight();
				canvas.clipRect(sX, handleBottom, sX+mDrawerContentWidth,
						handleBottom+mDrawerContentHeight, Region.Op.DIFFERENCE);
			}
		}

		// Only use this once when the Drawer is going back to close position (neither up nor moving, as
		// in dispatchDrawWallpaper).
		if (!mLauncher.isDrawerUp() && !mLauncher.isDrawerMoving() && !mDrawerBounds.isEmpty()) {
			mDrawerBounds.setEmpty();
			invalidate();
			// Just back from opened to close, restore the canvas
			canvas.restore();
		}

		int wallpaperHeight = mWallpaperHeight;
		int wallpaperWidth = mWallpaperWidth;

		float floatWidth = mFloatWidth;
		float floatHeight = mFloatHeight;

		int currentScreen = mCurrentScreen;
		float wallpaperX = mSavedWallX;
		float wallpaperY = mSavedWallY;

		// Recalculate the wallpaper position while scrolling or when the screen changed
		if (!fastDraw || mSavedScreen != currentScreen) {
			// Parallax: the wallpaper moves mWallpaperOffsetX per pixel scrolled. With view width
			// 480 and wallpaper width 960 the factor is 0.5; at scrollX 960, two screens across,
			// the wallpaper sits at 480 and its right edge meets the view's right edge.
			wallpaperX = sX * mWallpaperOffsetX;
			// A wallpaper narrower than the scrolled offset would leave a gap, so it is pinned to
			// end at the view's right or bottom edge.
			if (wallpaperX + wallpaperWidth < getWidth()) {
				wallpaperX = getWidth() - wallpaperWidth;
			}
			wallpaperY = sY * mWallpaperOffsetY;
			if (wallpaperY + wallpaperHeight < getHeight()) {
				wallpaperY = getHeight() - wallpaperHeight;
			}

			// When the current screen has been laid beside its neighbour by setScrollLayout, a
			// vertical scroll from a side screen also slides the wallpaper sideways by
			// mInvWallpaperOffsetX times the fraction of a screen scrolled, so on reaching the top
			// or bottom screen it sits where it would over the middle column. Horizontal movement
			// is only adjusted when the vertical scroll equals the screen's top.
			final View v = getChildAt(currentScreen);
			if (sY < v.getTop()){
				if (currentScreen == SCREEN_LEFT)
					wallpaperX -= mInvWallpaperOffsetX * ((v.getTop() - sY) / floatHeight);
				else if (currentScreen == SCREEN_RIGHT)
					wallpaperX += mInvWallpaperOffsetX * ((v.getTop() - sY) / floatHeight);
				else if ((!Launcher.enableCenterScreen)&&(currentScreen== SCREEN_BOTTOM))
					wallpaperY += mInvWallpaperOffsetY * ((v.getTop() - sY) / floatHeight);
			}
			else if (sY > v.getTop()){
				if (currentScreen == SCREEN_LEFT)
					wallpaperX -= mInvWallpaperOffsetX * ((sY - v.getTop()) / floatHeight);
				else if (currentScreen == SCREEN_RIGHT)
					wallpaperX += mInvWallpaperOffsetX * ((sY - v.getTop()) / floatHeight);
				else if ((!Launcher.enableCenterScreen)&&(currentScreen == SCREEN_TOP))
					wallpaperY -= mInvWallpaperOffsetY * ((sY - v.getTop()) / floatHeight);
			}
			else if (sX > v.getLeft()){
				if (currentScreen == SCREEN_TOP)
					wallpaperY += mInvWallpaperOffsetY * ((v.getLeft() - sX) / floatWidth);
				else if (currentScreen == SCREEN_BOTTOM)
					wallpaperY -= mInvWallpaperOffsetY * ((v.getLeft() - sX) / floatWidth);
				else if ((!Launcher.enableCenterScreen)&&(currentScreen== SCREEN_LEFT))
					wallpaperX += mInvWallpaperOffsetX * ((v.getLeft() - sX) / floatWidth);
			}
			else if (sX < v.getLeft()){
				if (currentScreen == SCREEN_TOP)
					wallpaperY += mInvWallpaperOffsetY * ((sX - v.getLeft()) / floatWidth);
				else if (currentScreen == SCREEN_BOTTOM)
					wallpaperY -= mInvWallpaperOffsetY * ((sX - v.getLeft()) / floatWidth);
				else if ((!Launcher.enableCenterScreen)&&(currentScreen ==SCREEN_RIGHT))
					wallpaperX -= mInvWallpaperOffsetX * ((sX - v.getLeft()) / floatWidth);
			}

			try {
				// From SDK 5 the system draws the wallpaper, so the position becomes a 0..1
				// fraction of its spare width: width 480, wallpaper 960, scrollX 480 gives
				// wallpaperX 240 and (480 - 240) / (960 - 480) = 0.5.
				if (Launcher.SDK_VERSION >= 5){
					wallpaperY = (sY - wallpaperY) / (wallpaperHeight - floatHeight);
					wallpaperX = (sX - wallpaperX) / (wallpaperWidth - floatWidth);
				}
				mSavedScreen = currentScreen;
				mSavedWallX = wallpaperX;
				mSavedWallY = wallpaperY;
			}
			catch(Exception e)
			{
				// Any failure marks the position unknown and fills the view with opaque black, and
				// the wallpaper is not drawn or offset this frame.
				mSavedScreen = SCREEN_INVALID;
				canvas.drawRect(0.0f, 0.0f, getWidth(), getHeight(), mPaint);
			}
		}

		// Below SDK 5 the bitmap is drawn at the computed point; from 5 the fractions are handed
		// to the launcher instead of drawing.
		if (mSavedScreen != SCREEN_INVALID){
			try {
				if (Launcher.SDK_VERSION < 5)
					canvas.drawBitmap(mWallpaper, wallpaperX, wallpaperY, mPaint);
				else
					mLauncher.setWallpaperOffsets(getWindowToken(), wallpaperX, wallpaperY);
			}
			catch(Exception e){
				mSavedScreen = SCREEN_INVALID;
				canvas.drawRect(0.0f, 0.0f, getWidth(), getHeight(), mPaint);
			}
		}

		try{
			long drawingTime = getDrawingTime();
			{
				// Only the current screen and at most one horizontal and one vertical neighbour
				// are drawn, never every child.
				final View v = getChildAt(currentScreen);
				if (v.getVisibility() == VISIBLE){
					if (fastDraw) {
						drawChild(canvas, v, drawingTime);
					}
					else {
						int childTop = v.getTop();
						int childLeft = v.getLeft();
						// The transition flags set below are read by getChildStaticTransformation
						// during drawChild, so each flag must be set before the child is drawn and
						// cleared before the next child that should not use it.
						int baseTransition = Launcher.mTransition;

						if (baseTransition == TRANSITION_SLIDE){
							drawChild(canvas, v, drawingTime);
						}
						else if (baseTransition == TRANSITION_FADE){
							// Fade: the canvas is shifted by the scroll distance so the current
							// screen stays still while its alpha falls, 1 minus the larger of the
							// horizontal and vertical fractions scrolled; with 120 of 480 pixels
							// scrolled it is drawn at 0.75.
							int diff_x = getScrollX() - v.getLeft();
							int diff_y = getScrollY() - v.getTop();
							setStaticTransformationsEnabled(true);
							mTransformCurrentChild = true;
							mTransformChildAlpha = true;
							mTransformAmount = 1.0f - Math.max(Math.abs(diff_x)/floatWidth,Math.abs(diff_y)/floatHeight);
							canvas.translate(diff_x,diff_y);
							drawChild(canvas, v, drawingTime);
							canvas.translate(-diff_x,-diff_y);
							mTransformCurrentChild = false;
							// The amount is inverted for the neighbour drawn next, so with the
							// current screen at 0.75 the incoming one is drawn at 0.25.
							mTransformAmount = 1.0f - mTransformAmount;
						}
						else if (baseTransition == TRANSITION_SQUISH){
							// Squish: the current screen is drawn through the cube mapping with a
							// negative amount, flipped to positive and held in place by the canvas
							// shift when the scroll has moved past it toward larger coordinates.
							boolean swapDirection = true;

							int diff_x = getScrollX() - v.getLeft();
							int diff_y = getScrollY() - v.getTop();
							setStaticTransformationsEnabled(true);
							mTransformChildCube = true;
							mTransformChildSquishX = (childLeft != getScrollX());
							mTransformChildSquishY = (childTop != getScrollY());
							mTransformAmount = -Math.max(Math.abs(diff_x)/floatWidth,Math.abs(diff_y)/floatHeight);
							if (Launcher.SDK_VERSION >= 5)
								canvas.setDrawFilter(sFilterBitmap);
							mTransformCurrentChild = true;
							swapDirection = (childLeft < getScrollX() || childTop < getScrollY());

							if (swapDirection){
								mTransformAmount = -mTransformAmount;
								canvas.translate(diff_x,diff_y);
							}
							drawChild(canvas, v, drawingTime);
							if (swapDirection){
								canvas.translate(-diff_x,-diff_y);
							}
							if (Launcher.SDK_VERSION >= 5)
								canvas.setDrawFilter(sFilterRemoveBitmap);
							mTransformCurrentChild = false;
							mTransformChildCube = false;
							// Transforms are switched off before the neighbours are drawn, so in
							// this mode only the outgoing screen is squished.
							setStaticTransformationsEnabled(false);
						}
						else if (baseTransition == TRANSITION_SPIN){
							// Spin: rotation is the fraction scrolled times 90 degrees; the pivot
							// and sign chosen below turn the screen about its left or bottom edge
							// or its origin depending on which side the scroll has left it.
							int diff_x = getScrollX() - v.getLeft();
							int diff_y = getScrollY() - v.getTop();
							mTransformAmount = Math.max(Math.abs(diff_x)/floatWidth,Math.abs(diff_y)/floatHeight);
							setStaticTransformationsEnabled(true);
							mTransformChildSpin = true;
							if (childLeft < getScrollX()){
								mTransformSpinX = 0;
								mTransformSpinY = 0;
							}
							else if (childLeft > getScrollX()){
								mTransformSpinX = (int)floatWidth;
								mTransformSpinY = 0;
								mTransformAmount = -mTransformAmount;
							}
							else if (childTop < getScrollY()){
								mTransformSpinX = 0;
								mTransformSpinY = 0;
								mTransformAmount = -mTransformAmount;
							}
							else if (childTop > getScrollY()){
								mTransformSpinX = 0;
								mTransformSpinY = (int)floatHeight;
							}
							if (Launcher.SDK_VERSION >= 5)
								canvas.setDrawFilter(sFilterBitmap);
							canvas.translate(diff_x,diff_y);
							drawChild(canvas, v, drawingTime);
							canvas.translate(-diff_x,-diff_y);
							if (Launcher.SDK_VERSION >= 5)
								canvas.setDrawFilter(sFilterRemoveBitmap);
							mTransformChildSpin = false;
							setStaticTransformationsEnabled(false);
						}
						else if (baseTransition == TRANSITION_CUBE){
							// Cube: both the current screen and the neighbour are drawn through
							// the cube mapping; mCubeAlpha fades in over the first quarter of the
							// scroll, stays at 255 in the middle and fades out over the last
							// quarter.
							boolean swapDirection = true;
							int diff_x = getScrollX() - v.getLeft();
							int diff_y = getScrollY() - v.getTop();
							setStaticTransformationsEnabled(true);
							mTransformChildCube = true;
							mTransformCurrentChild = true;
							mTransformChildSquishX = (childLeft != getScrollX());
							mTransformChildSquishY = (childTop != getScrollY());
							mTransformAmount = Math.max(Math.abs(diff_x)/floatWidth,Math.abs(diff_y)/floatHeight);
							// Amount 0.1 gives 255 × 0.4 = 102; amount 0.9 gives 255 × 4 × 0.1 =
							// 102; amount 0.5 gives 255.
							if (mTransformAmount < 0.25){
								CellLayout.mCubeAlpha = (int)(255.0f * (4 * mTransformAmount));
							}
							else if (mTransformAmount > 0.75){
								CellLayout.mCubeAlpha = (int)(255.0f * (4 * (1.0f - mTransformAmount)));
							}
							else{
								CellLayout.mCubeAlpha = 255;
							}
							if (Launcher.SDK_VERSION >= 5)
								canvas.setDrawFilter(sFilterBitmap);
							swapDirection = (childLeft < getScrollX() || childTop < getScrollY());

							if (swapDirection){
								mTransformAmount = -mTransformAmount;
								canvas.translate(diff_x,diff_y);
							}
							drawChild(canvas, v, drawingTime);
							if (swapDirection){
								mTransformAmount = -mTransformAmount;
								canvas.translate(-diff_x,-diff_y);
							}
							else{
								// After the current screen is drawn the amount is switched to the
								// neighbour's side: restored to positive if it was negated,
								// otherwise set to -(1 - amount), so the incoming face moves in
								// step with the outgoing one.
								mTransformAmount = -(1.0f - mTransformAmount);
							}
							mTransformCurrentChild = false;
						}
						// The neighbour is chosen from which side the current screen has been
						// scrolled away from; from an edge screen toward the middle the center is
						// drawn when it is enabled.
						if (childLeft > getScrollX()) {
							if (Launcher.enableCenterScreen  && (currentScreen == SCREEN_RIGHT)){
								drawChild(canvas, getChildAt(SCREEN_CENTER), drawingTime);
							} else drawChild(canvas, getChildAt(SCREEN_LEFT), drawingTime);
						} else if (childLeft < getScrollX()) {
							if (Launcher.enableCenterScreen  && (currentScreen == SCREEN_LEFT)){
								drawChild(canvas, getChildAt(SCREEN_CENTER), drawingTime);
							} else drawChild(canvas, getChildAt(SCREEN_RIGHT), drawingTime);
						}
						if (childTop > getScrollY()) {
							if (Launcher.enableCenterScreen  && (currentScreen == SCREEN_BOTTOM)){
								drawChild(canvas, getChildAt(SCREEN_CENTER), drawingTime);
							} else drawChild(canvas, getChildAt(SCREEN_TOP), drawingTime);
						} else if (childTop < getScrollY()) {
							if (Launcher.enableCenterScreen  && (currentScreen == SCREEN_TOP)){
								drawChild(canvas, getChildAt(SCREEN_CENTER), drawingTime);
							} else drawChild(canvas, getChildAt(SCREEN_BOTTOM), drawingTime);
						}
						// Fade and cube keep transforms on through the neighbour's draw, so they
						// are switched off only here.
						if (baseTransition == TRANSITION_FADE){
							mTransformChildAlpha = false;
							setStaticTransformationsEnabled(false);
						}
						else if (baseTransition == TRANSITION_CUBE){
							mTransformChildCube = false;
							setStaticTransformationsEnabled(false);
							if (Launcher.SDK_VERSION >= 5)
								canvas.setDrawFilter(sFilterRemoveBitmap);
						}
					}
				}
			}
		}
		catch (Exception e) {
			// Any drawing failure is logged and the frame ends without the rest of the screens.
			Log.e("dxTop","Workspace.dispatchDraw",e);
		}
		// save returns a count of 1 or more, so a positive count means the drawer clip was pushed
		// in this call and must be popped.
		if (restoreCount > 0) {
			canvas.restoreToCount(restoreCount);
		}
	}

	/**
	 * Repeats dispatchDraw's wallpaper placement without caching, then uses it to offset the
	 * system wallpaper or draw the bitmap unless the wall widget supplies the wallpaper, and to
	 * lay out the wall widget's view over the same area.
	 */
	protected void dispatchDrawWallpaper(Canvas canvas) {
		int restoreCount = 0;

		if (mLauncher.isDrawerUp()) {
			// Checks if we are in the visible area of the drawer
			Rect mClipBounds = this.mClipBounds;
			canvas.getClipBounds(mClipBounds);
			mClipBounds.offset(-getScrollX(), -getScrollY());
			if (mDrawerBounds.contains(mClipBounds)) return;
		} else if (mLauncher.isDrawerMoving()) {
			// Continue only if we are not in the visible area of the drawer
			restoreCount = canvas.save(Canvas.CLIP_SAVE_FLAG);
			View drawerHandle = mLauncher.getDrawerHandle();
			int handleBottom = drawerHandle.getTop()+drawerHandle.getHeight();
			canvas.clipRect(getScrollX(), handleBottom, getScrollX()+mDrawerContentWidth,
					handleBottom+mDrawerContentHeight, Region.Op.DIFFERENCE);
		} else {
			// Only use this once when the Drawer is going back to close position.
			if (!mDrawerBounds.isEmpty()) {
				mDrawerBounds.setEmpty();
				invalidate();
				// Just back from opened to close, restore the canvas
				canvas.restore();
			}
		}

		final int sX = getScrollX();
		final int sY = getScrollY();

		int currentScreen = mCurrentScreen;
		float wallpaperX = sX * mWallpaperOffsetX;
		if (wallpaperX + mWallpaperWidth < getWidth()) {
			wallpaperX = getWidth() - mWallpaperWidth;
		}
		float wallpaperY = sY * mWallpaperOffsetY;
		if (wallpaperY + mWallpaperHeight < getHeight()) {
			wallpaperY = getHeight() - mWallpaperHeight;
		}

		final View v = getChildAt(currentScreen);
		if (sY < v.getTop()){
			if (currentScreen == SCREEN_LEFT)
				wallpaperX -= mInvWallpaperOffsetX * ((v.getTop() - sY) / mFloatHeight);
			else if (currentScreen == SCREEN_RIGHT)
				wallpaperX += mInvWallpaperOffsetX * ((v.getTop() - sY) / mFloatHeight);
			else if (currentScreen== SCREEN_BOTTOM)
				wallpaperY += mInvWallpaperOffsetY * ((v.getTop() - sY) / mFloatHeight);
		}
		else if (sY > v.getTop()){
			if (currentScreen == SCREEN_LEFT)
				wallpaperX -= mInvWallpaperOffsetX * ((sY - v.getTop()) / mFloatHeight);
			else if (currentScreen == SCREEN_RIGHT)
				wallpaperX += mInvWallpaperOffsetX * ((sY - v.getTop()) / mFloatHeight);
			else if (currentScreen == SCREEN_TOP)
				wallpaperY -= mInvWallpaperOffsetY * ((sY - v.getTop()) / mFloatHeight);
		}
		else if (sX > v.getLeft()){
			if (currentScreen == SCREEN_TOP)
				wallpaperY += mInvWallpaperOffsetY * ((v.getLeft() - sX) / mFloatWidth);
			else if (currentScreen == SCREEN_BOTTOM)
				wallpaperY -= mInvWallpaperOffsetY * ((v.getLeft() - sX) / mFloatWidth);
			else if (currentScreen== SCREEN_LEFT)
				wallpaperX += mInvWallpaperOffsetX * ((v.getLeft() - sX) / mFloatWidth);
		}
		else if (sX < v.getLeft()){
			if (currentScreen == SCREEN_TOP)
				wallpaperY += mInvWallpaperOffsetY * ((sX - v.getLeft()) / mFloatWidth);
			else if (currentScreen == SCREEN_BOTTOM)
				wallpaperY -= mInvWallpaperOffsetY * ((sX - v.getLeft()) / mFloatWidth);
			else if (currentScreen == SCREEN_RIGHT)
				wallpaperX -= mInvWallpaperOffsetX * ((sX - v.getLeft()) / mFloatWidth);
		}

		// Wallpaper position relative to the visible area: the difference between its scrolled
		// position and the scroll.
		int offsetCompensationX = ((int)wallpaperX - sX);
		int offsetCompensationY = ((int)wallpaperY - sY);

		// With no wall widget nothing is drawn or laid out here; with one, the wallpaper itself is
		// drawn only when the widget does not use its own.
		DxWallWidgetHandler mWallWidget = mLauncher.mDragLayer.mWallWidget;
		if (mWallWidget != null && !mWallWidget.useWidgetWallpaper){
			try {
				if (Launcher.SDK_VERSION < 5)
					canvas.drawBitmap(mWallpaper, offsetCompensationX, offsetCompensationY, mPaint);
				else {
					float wallpaperYC = (sY - offsetCompensationY) / (mWallpaperHeight - mFloatHeight);
					float wallpaperXC = (sX - offsetCompensationX) / (mWallpaperWidth - mFloatWidth);
					mLauncher.setWallpaperOffsets(getWindowToken(), wallpaperXC, wallpaperYC);
				}

			} catch (Exception e) {
				canvas.drawRect(0.0f, 0.0f, getWidth(), getHeight(), mPaint);
			}
		}

		if (mWallWidget != null){
			try{
				// The widget view is laid out at the wallpaper's relative position with the
				// bitmap's size; failures here are ignored.
				mWallWidget.widgetView.layout(offsetCompensationX, offsetCompensationY, offsetCompensationX+mWallpaper.getWidth(), offsetCompensationY+mWallpaper.getHeight());
				mWallWidget.widgetView.forceLayout();
			}
			catch(Exception e){
			}
		}

		if (restoreCount > 0) {
			canvas.restoreToCount(restoreCount);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Refusing the down event while locked or with the drawer not down means the rest of that
		// gesture is not delivered to this view or its children.
		if ((ev.getAction() == MotionEvent.ACTION_DOWN) && (mLocked || (!mLauncher.isDrawerDown()))) {
			return false;
		} else
			return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean dispatchUnhandledMove(View focused, int direction) {
		final int currentScreen;
		if (Launcher.thisInstance.isDrawerDown()) {
			currentScreen = getCurrentScreen();
			if (direction == View.FOCUS_LEFT) {
				if (currentScreen != SCREEN_LEFT) {
					if (Launcher.enableCenterScreen && currentScreen == SCREEN_RIGHT)
						snapToScreen(SCREEN_CENTER);
					else
						snapToScreen(SCREEN_LEFT);
					return true;
				}
			} else if (direction == View.FOCUS_RIGHT) {
				if (currentScreen != SCREEN_RIGHT) {
					if (Launcher.enableCenterScreen && currentScreen == SCREEN_LEFT)
						snapToScreen(SCREEN_CENTER);
					else
						snapToScreen(SCREEN_RIGHT);
					return true;
				}
			} else if (direction == View.FOCUS_UP) {
				if (currentScreen != SCREEN_TOP) {
					if (Launcher.enableCenterScreen && currentScreen == SCREEN_BOTTOM)
						snapToScreen(SCREEN_CENTER);
					else
						snapToScreen(SCREEN_TOP);
					return true;
				}
			} else if (direction == View.FOCUS_DOWN) {
				if (currentScreen != SCREEN_BOTTOM) {
					if (Launcher.enableCenterScreen && currentScreen == SCREEN_TOP)
						snapToScreen(SCREEN_CENTER);
					else
						snapToScreen(SCREEN_BOTTOM);
					return true;
				}
			}
		}
		return super.dispatchUnhandledMove(focused, direction);
	}

	/**
	 * Turns on children's drawing caches on every screen and the dock once, before a scroll, so
	 * scrolling redraws cached bitmaps; clearChildrenCache turns the drawn-with-cache flag back
	 * off when the snap ends.
	 */
	void enableChildrenCache() {
		if (!cacheEnabled) {
			final int count = getChildCount();
			for (int i = 0; i < count; i++) {
				final CellLayout layout = (CellLayout) getChildAt(i);
				layout.setChildrenDrawnWithCacheEnabled(true);
				layout.setChildrenDrawingCacheEnabled(true);
			}
			CellLayout layout = (CellLayout) getChildAt(Dockspace.DOCK_SCREEN);
			layout.setChildrenDrawnWithCacheEnabled(true);
			layout.setChildrenDrawingCacheEnabled(true);
			cacheEnabled = true;
		}
	}

	private Rect estimateDropLocationRect;

	/**
	 * Returns the pixel rectangle of the nearest vacant area for the dragged span on the current
	 * drop layout, measured from the point shifted by the drag offset, or null when none fits.
	 */
	public Rect estimateDropLocation(DragSource source, int x, int y,
			int xOffset, int yOffset, View dragView, Object dragInfo, Rect recycle) {
		final CellLayout layout = getCurrentDropLayout();

		final CellLayout.CellInfo dragCellInfo = mDragInfo;
		final int spanX = dragCellInfo == null ? 1 : dragCellInfo.spanX;
		final int spanY = dragCellInfo == null ? 1 : dragCellInfo.spanY;
		final View ignoreView = dragCellInfo == null ? null : dragCellInfo.cell;
		final Rect r = recycle != null ? recycle : new Rect();
		final int[] result = estimateDropCell(x - xOffset, y - yOffset, spanX, spanY, ignoreView,
				layout, mTempCell);
		if (result == null) {
			return null;
		} else {
			layout.cellToPoint(result[0], result[1], mTempEstimate);
			r.left = mTempEstimate[0];
			r.top = mTempEstimate[1];

			// The far corner is the point of the cell just past the span: a result of (1,2) with a
			// 2x1 span gives a rectangle from cellToPoint(1,2) to cellToPoint(3,3).
			layout.cellToPoint(result[0] + spanX, result[1] + spanY, mTempEstimate);
			r.right = mTempEstimate[0];
			r.bottom = mTempEstimate[1];

			return r;
		}
	}

	/**
	 * Returns null only when the current screen has no child at that index.
	 */
	CellLayout.CellInfo findAllVacantCells(boolean[] occupied) {
		CellLayout group = (CellLayout) getChildAt(mCurrentScreen);
		if (group != null) {
			return group.findAllVacantCells(occupied);
		}
		return null;
	}

	public Search findSearchWidgetOnCurrentScreen() {
		return (Search) findSearchWidget((CellLayout) getChildAt(mCurrentScreen));
	}

	void fitInCurrentScreen(View view, int spanX, int spanY) {
		fitInScreen(view, mCurrentScreen, spanX, spanY);
	}

	/**
	 * Adds the view in the first vacant area that fits the span; if the screen has no such area
	 * the view is not added and no error is raised.
	 */
	void fitInScreen(View view, int screen, int spanX, int spanY) {
		if (screen < 0 || screen >= getChildCount()) {
			throw new IllegalStateException("The screen must be >= 0 and < " + getChildCount());
		}
		final CellLayout layout = (CellLayout) getChildAt(screen);
		if (layout.getVacantCell(mTempCell, spanX, spanY)) {
			layout.addView(view, layout.makeLayoutParams(mTempCell[0], mTempCell[1], spanX, spanY));
			if (!(view instanceof Folder)) {
				view.setOnLongClickListener(mLongClickListener);
			}
		}
	}

	@Override
	public View focusSearch(View focused, int direction) {
		View retView = null;
		if (direction == View.FOCUS_LEFT) {
			ViewGroup cl = (ViewGroup) getChildAt(Launcher.enableCenterScreen && (mCurrentScreen == SCREEN_RIGHT)?SCREEN_CENTER:SCREEN_LEFT);
			// A zero-width rectangle at the left screen's right edge makes the finder pick the
			// view nearest that edge, as if focus entered from the right.
			Rect r = new Rect(cl.getWidth(), 0, cl.getWidth(), cl.getHeight());
			retView = FocusFinder.getInstance().findNextFocusFromRect(cl, r, direction);
		} else if (direction == View.FOCUS_RIGHT) {
			if (!Launcher.isLandscape(this)) {
				ViewGroup cl = (ViewGroup) getChildAt(Launcher.enableCenterScreen&&(mCurrentScreen == SCREEN_LEFT)?SCREEN_CENTER:SCREEN_RIGHT);
				Rect r = new Rect(0, 0, 0, cl.getHeight());
				retView = FocusFinder.getInstance().findNextFocusFromRect(cl, r, direction);
			} else
				retView = mLauncher.getDockspace().focusSearch(direction);
		} else if (direction == View.FOCUS_UP) {
			ViewGroup cl = (ViewGroup) getChildAt(Launcher.enableCenterScreen && mCurrentScreen == SCREEN_BOTTOM?SCREEN_CENTER:SCREEN_TOP);
			Rect r = new Rect(0, cl.getHeight(), cl.getWidth(), cl.getHeight());
			retView = FocusFinder.getInstance().findNextFocusFromRect(cl, r, direction);
		} else if (direction == View.FOCUS_DOWN) {
			if (Launcher.isLandscape(this)) {
				ViewGroup cl = (ViewGroup) getChildAt(Launcher.enableCenterScreen && mCurrentScreen == SCREEN_TOP?SCREEN_CENTER:SCREEN_BOTTOM);
				Rect r = new Rect(0, 0, cl.getWidth(), 0);
				retView = FocusFinder.getInstance().findNextFocusFromRect(cl, r, direction);
			} else
				retView = mLauncher.getDockspace().focusSearch(direction);
		} else
			retView = FocusFinder.getInstance().findNextFocus(this, focused, direction);
		return retView;
	}

	@Override
	public View getChildAt(int index) {
		// Every getChildAt call, including those from the framework, sees the dock's cell layout
		// at DOCK_SCREEN, while getChildCount still counts only home screens; loops over
		// getChildCount therefore skip the dock, which is why several methods handle it
		// separately.
		return (index == Dockspace.DOCK_SCREEN)?mLauncher.getDockspace().getCellLayout():super.getChildAt(index);
	}

	@Override
	protected boolean getChildStaticTransformation(View v, Transformation t) {
		float amount = mTransformAmount;
		if (mTransformChildAlpha){
			t.setTransformationType(Transformation.TYPE_ALPHA);
			t.setAlpha(amount);
			return true;
		}
		else if (mTransformChildSpin){
			// With amount 0.3 the child turns 27 degrees and keeps full alpha; from amount 0.5 on,
			// alpha is (1 - |amount|) × 2, so at 0.8 it is 0.4.
			t.getMatrix().setRotate(amount * 90,mTransformSpinX,mTransformSpinY);
			float alpha = 1.0f - Math.abs(amount);
			if (alpha < 0.5f){
				t.setTransformationType(Transformation.TYPE_BOTH);
				t.setAlpha(alpha * 2);
			}
			else{
				t.setTransformationType(Transformation.TYPE_MATRIX);
				t.setAlpha(1);
			}
			return true;
		}
		else if (mTransformChildCube){
			// Maps the child's four corners onto a trapezoid: one edge shrinks by at most a third
			// (offset 3) while the screen is squeezed along the scroll axis, which gives the cube
			// look.
			Matrix m = t.getMatrix();
			float w = v.getWidth();
			float h = v.getHeight();
			float offset = 3.0f;
			float[] src = new float[] { 0,0,
					w,0,
					w,h,
					0,h };
			float[] dst = new float[] {	0,0,
					w,0,
					w,h,
					0,h };

			if (mTransformChildSquishY){
				if (amount < 0){
					// With width 480 and amount -0.3 the top edge runs from x 48 to 432; for the
					// current screen the bottom edge rises to 70% of the height.
					dst[2] *= 1 - (-amount)/offset;
					dst[0] = w - dst[2];
					if (mTransformCurrentChild){
						dst[7] *= 1 - (-amount);
						dst[5] = dst[7];
					}
					else{
						dst[1] = dst[7] * (-amount);
						dst[3] = dst[1];
					}
				}
				else{
					if (mTransformCurrentChild){
						dst[4] *= 1 - amount/offset;
						dst[6] = w - dst[4];
						dst[7] *= 1 - amount;
						dst[5] = dst[7];
					}
					else{
						dst[4] *= 1 - (1 - amount)/offset;
						dst[6] = w - dst[4];
						dst[7] *= amount;
						dst[5] = dst[7];
					}
				}
				// src.length >> 1 is 4, so all four corner pairs are mapped.
				m.setPolyToPoly(src,0,dst,0,src.length >> 1);
			}
			else{
				if (amount < 0){
					dst[7] *= 1 - (-amount)/offset;
					dst[1] = h - dst[7];
					if (mTransformCurrentChild){
						dst[2] *= 1 - (-amount);
						dst[4] = dst[2];
					}
					else{
						dst[0] = dst[2] * (-amount);
						dst[6] = dst[0];
					}
				}
				else{
					if (mTransformCurrentChild){
						dst[5] *= 1 - amount/offset;
						dst[3] = h - dst[5];
						dst[2] *= 1 - amount;
						dst[4] = dst[2];
					}
					else{
						dst[5] *= 1 - (1 - amount)/offset;
						dst[3] = h - dst[5];
						dst[2] *= amount;
						dst[4] = dst[2];
					}
				}
				m.setPolyToPoly(src,0,dst,0,src.length >> 1);
			}
			// The alpha is the visible share of the face; below 0.5 the transform fades the child
			// to alpha × 2, above it only the matrix applies.
			float alpha = Math.abs(amount);
			if (mTransformCurrentChild)
				alpha = 1.0f - alpha;
			else {
				if (amount <= 0.0f)
					alpha = 1 - alpha;
			}
			if (alpha < 0.5){
				t.setTransformationType(Transformation.TYPE_BOTH);
				t.setAlpha(alpha * 2);
			}
			else{
				t.setTransformationType(Transformation.TYPE_MATRIX);
				t.setAlpha(1);
			}
			return true;
		}
		return super.getChildStaticTransformation(v,t);
	}

	public int getCurrentScreen() {
		return mCurrentScreen;
	}

	/**
	 * Return the current view group for acceptDrop
	 *
	 * @return ViewGroup for the current screen
	 */
	public ViewGroup getCurrentViewGroup() {
		return (ViewGroup) getChildAt(mCurrentScreen);
	}

	/**
	 * A folder counts as open when it spans the whole configured grid; the match is by identity
	 * with the folder's info.
	 */
	public Folder getFolderForTag(Object tag) {
		int screenCount = getChildCount();
		for (int screen = 0; screen < screenCount; screen++) {
			CellLayout currentScreen = ((CellLayout) getChildAt(screen));
			int count = currentScreen.getChildCount();
			for (int i = 0; i < count; i++) {
				View child = currentScreen.getChildAt(i);
				CellLayout.LayoutParams lp = (CellLayout.LayoutParams) child.getLayoutParams();
				if (lp.cellHSpan == Launcher.getHomescreenColumns() && lp.cellVSpan == Launcher.getHomescreenRows()
						&& child instanceof Folder) {
					Folder f = (Folder) child;
					if (f.getInfo() == tag) {
						return f;
					}
				}
			}
		}
		return null;
	}

	@Override
	public Activity getLauncherActivity() {
		return mLauncher;
	}

	Folder getOpenFolder() {
		return getOpenFolder(mCurrentScreen);
	}

	/**
	 * Returns the first Folder child spanning the full grid of that screen, or null; the screen
	 * index may be DOCK_SCREEN, which reads the dock's layout.
	 */
	Folder getOpenFolder(int screen) {
		CellLayout currentScreen = (CellLayout) getChildAt(screen);
		int count = currentScreen.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = currentScreen.getChildAt(i);
			CellLayout.LayoutParams lp = (CellLayout.LayoutParams) child.getLayoutParams();
			if (lp.cellHSpan == Launcher.getHomescreenColumns() && lp.cellVSpan == Launcher.getHomescreenRows()
					&& child instanceof Folder) {
				return (Folder) child;
			}
		}
		return null;
	}

	/**
	 * Because of the break, at most one open folder is collected per screen, and the dock is not
	 * searched.
	 */
	ArrayList<Folder> getOpenFolders() {
		final int screens = getChildCount();
		ArrayList<Folder> folders = new ArrayList<Folder>(screens);
		for (int screen = 0; screen < screens; screen++) {
			CellLayout currentScreen = ((CellLayout) getChildAt(screen));
			int count = currentScreen.getChildCount();
			for (int i = 0; i < count; i++) {
				View child = currentScreen.getChildAt(i);
				CellLayout.LayoutParams lp = (CellLayout.LayoutParams) child.getLayoutParams();
				if (lp.cellHSpan == Launcher.getHomescreenColumns() && lp.cellVSpan == Launcher.getHomescreenRows()
						&& child instanceof Folder) {
					folders.add((Folder) child);
					break;
				}
			}
		}
		return folders;
	}

	final Rect mDrawerBounds = new Rect();
	final Rect mClipBounds = new Rect();
	/**
	 * Returns the RecentActivity child whose bounds strictly contain the event point; a point on
	 * an edge does not match.
	 */
	public RecentActivity getRecentActivity(MotionEvent e) {
		int t,l,r,b,count;
		View v;
		CellLayout currentScreen = (CellLayout) getChildAt(mCurrentScreen);
		count = currentScreen.getChildCount();
		for (int i = 0; i < count; i++) {
			v = currentScreen.getChildAt(i);
			if (v instanceof RecentActivity) {
				t = v.getTop();
				b = v.getBottom();
				l = v.getLeft();
				r = v.getRight();
				if ((e.getX() > l && e.getX() < r) && (e.getY() < b && e.getY() > t)) return (RecentActivity)v;
			}
		}
		return null;
	}

	/**
	 * Compares the view's parent with each home screen, so views on the dock give SCREEN_INVALID.
	 */
	public int getScreenForView(View v) {
		int result = SCREEN_INVALID;
		if (v != null) {
			ViewParent vp = v.getParent();
			int count = getChildCount();
			for (int i = 0; i < count; i++) {
				if (vp == getChildAt(i)) {
					return i;
				}
			}
		}
		return result;
	}

	boolean getVacantCell(int[] vacant, int spanX, int spanY) {
		CellLayout group = (CellLayout) getChildAt(mCurrentScreen);
		if (group != null) {
			return group.getVacantCell(vacant, spanX, spanY);
		}
		return false;
	}

	/**
	 * Searches all home screens, then the dock, by identity of the tag; the first match wins.
	 */
	public View getViewForTag(Object tag) {
		int screenCount = getChildCount();
		for (int screen = 0; screen < screenCount; screen++) {
			CellLayout currentScreen = ((CellLayout) getChildAt(screen));
			int count = currentScreen.getChildCount();
			for (int i = 0; i < count; i++) {
				View child = currentScreen.getChildAt(i);
				if (child.getTag() == tag) {
					return child;
				}
			}
		}
		CellLayout currentScreen = ((CellLayout) getChildAt(Dockspace.DOCK_SCREEN));
		int count = currentScreen.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = currentScreen.getChildAt(i);
			if (child.getTag() == tag) {
				return child;
			}
		}
		return null;
	}

	boolean isDefaultScreenShowing() {
		return mCurrentScreen == mDefaultScreen;
	}

	boolean isLocked() {
		return mLocked;
	}

	/**
	 * True while a finger scroll is in progress or a snap is still animating.
	 */
	boolean isMoving() {
		return mTouchState != TOUCH_STATE_REST || mNextScreen != SCREEN_INVALID;
	}
	private boolean mWallpaperLoaded;

	/**
	 * mWallpaperLoaded false means the current bitmap is the scaled copy made by onMeasure, owned
	 * here, so only then is it recycled on replacement; passing the same bitmap again never
	 * recycles it.
	 */
	void loadWallpaper(Bitmap b) {
		if(!mWallpaperLoaded && mWallpaper != null && mWallpaper != b) {
			mWallpaper.recycle();
		}
		mWallpaper = b;
		mWallpaperLoaded = true;
		requestLayout();
		invalidate();
	}

	public void lock() {
		mLocked = true;
	}

	void moveToDefaultScreen() {
		snapToScreen(mDefaultScreen);
		getChildAt(mDefaultScreen).requestFocus();
	}

	@Override
	public void onDragEnter(DragSource source, View originView, int x, int y, int xOffset, int yOffset, Object dragInfo, List<View> paths) {
		if (((ItemInfo)dragInfo).container == ItemInfo.NO_ID){
			mLauncher.closeAllApplications();
			mLauncher.getDockspace().onDragStart(this, source, dragInfo, -1);
		}
		clearVacantCache();
	}

	@Override
	public void onDragExit(DragSource source, View originView, int x, int y,
			int xOffset, int yOffset, Object dragInfo, List<View> paths, boolean accepted) {
		clearVacantCache();
	}

	@Override
	public void onDragMoved(DragSource source, View originView, int x, int y,
			int xOffset, int yOffset, Object dragInfo, List<View> paths) {
		ItemInfo item = (ItemInfo)dragInfo;
		if (item.container != ItemInfo.NO_ID) {
			originView.startAnimation(DragLayer.getDragAnimation());
			originView.setVisibility(GONE);
			mLauncher.getDockspace().onDragStart(this, source, dragInfo, -1);
		}
	}

	@Override
	public void onDragOver(DragSource source, View originView, int x, int y, int xOffset, int yOffset, Object dragInfo, List<View> paths) {
		// Do nothing
	}

	@Override
	public void onDragStart(DragSource source, View originView, int x, int y,
			int xOffset, int yOffset, Object dragInfo, List<View> paths) {
	}

	@Override
	public void onDrop(DragSource source, View originView, int x, int y,
			int xOffset, int yOffset, Object dragInfo, List<View> paths, boolean drop) {
		final ItemInfo item = (ItemInfo) dragInfo;
		CellLayout currentDropLayout = (CellLayout) getChildAt(mCurrentScreen);
		item.screen = mCurrentScreen;

		if (paths.contains(mLauncher.getDockspace().getCellLayout())) {
			currentDropLayout = (CellLayout) getChildAt(Dockspace.DOCK_SCREEN);
			item.screen = Dockspace.DOCK_SCREEN;
		}

		// Applications, shortcuts, user folders and live folders
		final boolean isWorkspaceOrFolderApplication = (item.itemType == Favorites.ITEM_TYPE_APPLICATION || item.itemType == Favorites.ITEM_TYPE_SHORTCUT || item.itemType == Favorites.ITEM_TYPE_USER_FOLDER || item.itemType == Favorites.ITEM_TYPE_LIVE_FOLDER);
		// An icon or folder from another source is always rebuilt as a new view; widgets from
		// elsewhere, with no mDragInfo, are ignored.
		if (source != this && isWorkspaceOrFolderApplication) {
			onDropExternal(x - xOffset, y - yOffset, dragInfo, currentDropLayout);
		} else if (mDragInfo != null) {
			// Move internally
			int screen = mCurrentScreen;

			if (paths.contains(mLauncher.getDockspace().getCellLayout())) {
				screen = Dockspace.DOCK_SCREEN;
			}
			ItemInfo info = (ItemInfo) originView.getTag();

			// Changing screens first detaches the view from its original layout.
			if (screen != mDragInfo.screen) {
				((CellLayout) getChildAt(mDragInfo.screen)).removeView(originView);
				if (isWorkspaceOrFolderApplication) {
					// Between two home screens, or from the dock back onto the dock, the item is
					// dropped from the model and rebuilt by onDropExternal, which also stores it
					// again; moving between the dock and a home screen instead re-attaches the
					// same view.
					if (screen != Dockspace.DOCK_SCREEN && !info.isOnDock()) {
						Launcher.getModel().removeDesktopItem(info);
						onDropExternal(x - xOffset, y - yOffset, dragInfo, currentDropLayout);
						return;
					} else if (screen == Dockspace.DOCK_SCREEN && info.isOnDock()) {
						Launcher.getModel().removeDesktopItem(info);
						CellLayout dockLayout = (CellLayout) getChildAt(Dockspace.DOCK_SCREEN);
						onDropExternal(x - xOffset, y - yOffset, dragInfo, dockLayout);
						return;
					} else
						currentDropLayout.addView(originView);
				} else
					currentDropLayout.addView(originView);
			}

			// Widgets are positioned by the pixel point; icons by the nearest vacant area for
			// their span, ignoring their own old cell.
			if (item.isAppWidget() || item.isDxWidget() || item.isWidget()){
				currentDropLayout.onDropChild(originView,x-xOffset,y-yOffset);
			}
			else {
				final View cell = mDragInfo.cell;
				mTargetCell = estimateDropCell(x - xOffset, y
						- yOffset, mDragInfo.spanX, mDragInfo.spanY,
						cell, currentDropLayout, mTargetCell);
				if (mTargetCell != null) {
					currentDropLayout.onDropChild(cell, mTargetCell);
				}
			}

			// The cell saved is the one the view holds after placement; if no vacant area was
			// found it keeps its earlier cell.
			CellLayout.LayoutParams lp = (CellLayout.LayoutParams) originView.getLayoutParams();
			LauncherModel.moveItemInDatabase(mLauncher, info, Favorites.CONTAINER_DESKTOP,
					screen, lp.cellX, lp.cellY);
		}
	}

	@Override
	public void onDropCompleted(View originView, boolean success) {
		if (success) {
			// When another target took the item, the original view is removed from its layout and
			// the item from the model; a drop back on this workspace or the dock was already
			// handled by onDrop.
			if (originView != this && originView != mLauncher.getDockspace() && mDragInfo != null) {
				((CellLayout) getChildAt(mDragInfo.screen)).removeView(mDragInfo.cell);
				Object tag = mDragInfo.cell.getTag();
				Launcher.getModel().removeDesktopItem((ItemInfo) tag);
			}
		} else {
			// A failed drop returns the original view to its cell.
			if (mDragInfo != null) {
				final CellLayout cellLayout = (CellLayout) getChildAt(mDragInfo.screen);
				cellLayout.onDropAborted(mDragInfo.cell);
			}
		}
		// Always cleared, so the next drag from outside is seen as having no drag info.
		mDragInfo = null;
	}

	private OnLongClickListener mLongClickListener;

	/**
	 * Decides whether to take over the gesture from the children. Horizontal movement needs 1.2
	 * times the slop (about 19 pixels for a slop of 16) while vertical needs the slop itself, and
	 * a vertical move first yields to a folder, a RecentActivity or a scrollable widget that can
	 * still scroll in that direction.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		if (mLocked || (!mLauncher.isDrawerDown())) return false;

		final int action = ev.getAction();
		// Once an axis is locked, every later move goes straight to onTouchEvent.
		if ((action == MotionEvent.ACTION_MOVE) && (mTouchState != TOUCH_STATE_REST)) {
			return true;
		}

		final float x = ev.getX();
		final float y = ev.getY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = x;
			mLastMotionY = y;
			mAllowLongPress = true;
			// A down during a snap animation keeps the current state, so the finger catches the
			// moving screens and onTouchEvent aborts the Scroller.
			mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : mTouchState;
			break;
		case MotionEvent.ACTION_MOVE:
			int deltaX = (int) (x - mLastMotionX);
			int deltaY = (int) (y - mLastMotionY);
			boolean xMoved = Math.abs(deltaX) > (mTouchSlop * 1.2);
			boolean yMoved = Math.abs(deltaY) > (mTouchSlop);
			if (yMoved) {
				// if we are scrolling within a folder, don't make the scroll on the folder.
				Folder f = getOpenFolder();
				// Dragging down (positive deltaY) stays with a folder not at its top, dragging up
				// with one not at its bottom.
				if (f != null) {
					if (deltaY > 0 && !f.isScrolledToTop()) {
						mTouchState = TOUCH_STATE_REST;
						return false;
					}
					if (deltaY < 0&&!f.isScrolledToBottom()) {
						mTouchState = TOUCH_STATE_REST;
						return false;
					}
				}
				if (f == null){
					// if we are scrolling within a recent activity widget, don't make the scroll on the homescreen.
					final RecentActivity ra = getRecentActivity(ev);
					// Same rule for a RecentActivity under the finger, checked only with no folder
					// open.
					if (ra != null) {
						if (deltaY > 0 && !ra.isScrolledToTop()) {
							mTouchState = TOUCH_STATE_REST;
							return false;
						}
						if (deltaY < 0&&!ra.isScrolledToBottom()) {
							mTouchState = TOUCH_STATE_REST;
							return false;
						}
					}
					// if we are scrolling within a scrollable widget, don't make the scroll on the homescreen.
					AppWidgetHostView custom = widgetAtLocation((int)x, (int)y);
					// A scrollable widget that can still scroll keeps the gesture, and its long
					// press is cancelled so the move is not read as a long press.
					if (custom != null) {
						mTouchedScrollableWidget = isWidgetScrollable(custom.getAppWidgetId());
						if (mTouchedScrollableWidget) {
							if (deltaY > 0 && !isWidgetScrolledToTop(custom.getAppWidgetId())) {
								mTouchState = TOUCH_STATE_REST;
								mAllowLongPress = false;
								custom.cancelLongPress();
								return false;
							}
							if (deltaY < 0&&!isWidgetScrolledToBottom(custom.getAppWidgetId())) {
								mTouchState = TOUCH_STATE_REST;
								mAllowLongPress = false;
								custom.cancelLongPress();
								return false;
							}
						}
					}
				}
			}
			if (xMoved || yMoved) {
				// An axis already locked is kept when the finger drifts along both; from rest the
				// arrangement around the current screen is refreshed before scrolling begins, and
				// caching is enabled for the scroll.
				if (xMoved && (!yMoved || mTouchState != TOUCH_STATE_SCROLLING_Y)) {
					// Scroll if the user moved far enough along the X axis
					if (mTouchState == TOUCH_STATE_REST) setScrollLayout();
					mTouchState = TOUCH_STATE_SCROLLING_X;
					enableChildrenCache();
				} else if (yMoved && (!xMoved || mTouchState != TOUCH_STATE_SCROLLING_X)) {
					if (mTouchState == TOUCH_STATE_REST) setScrollLayout();
					mTouchState = TOUCH_STATE_SCROLLING_Y;
					enableChildrenCache();
				}
				// Any movement past the slop cancels a pending long press on the current screen
				// once.
				if (mAllowLongPress) {
					mAllowLongPress = false;
					getChildAt(mCurrentScreen).cancelLongPress();
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// A tap that never scrolled and did not land on an occupied cell is forwarded to the
			// wallpaper as a tap command at the touch point, from SDK 7.
			if (mTouchState == TOUCH_STATE_REST && Launcher.SDK_VERSION >= 7 && !((CellLayout)getChildAt(mCurrentScreen)).lastDownOnOccupiedCell()){
				Launcher.thisInstance.sendWallpaperCommand(getWindowToken(), WallpaperManager.COMMAND_TAP, (int)ev.getX(), (int)ev.getY(), 0, null);
			}
			mTouchState = TOUCH_STATE_REST;
			mAllowLongPress = false;
			break;
		}
		return mTouchState != TOUCH_STATE_REST;
	}

	/**
	 * All layout work is in setDefaultLayout, which ignores the given bounds and positions
	 * children from their measured sizes and ids.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		setDefaultLayout();
	}

	/**
	 * Measures every screen at the view's size, sets the wallpaper size and the parallax factors,
	 * and on the first pass scrolls to the current screen; below SDK 5 it also rescales the
	 * wallpaper bitmap when a new one arrives or the view size changes.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
		if (Launcher.SDK_VERSION >= 5){
			mWallpaperWidth = mLauncher.getWallpaperDesiredMinimumWidth();
			mWallpaperHeight = mLauncher.getWallpaperDesiredMinimumHeight();
		} else if (mWallpaper != null && (mWallpaperLoaded || (mFloatHeight != measuredHeight) || (mFloatWidth != measuredWidth))) {
			// A size change rescales from the launcher's source bitmap rather than the earlier
			// scaled copy, which is recycled first.
			if(!mWallpaperLoaded){
				Log.d("dxTopWorkspace", "in !mWallpaperLoaded");
				mWallpaper.recycle();
				mWallpaper = Launcher.sWallpaper;
			}

			if (mWallpaper == null || mWallpaper.isRecycled()) {
				Log.d("dxTopWorkspace", "in mWallpaper == null || mWallpaper.isRecycled()");
				Launcher.thisInstance.loadWallpaper();
				mWallpaper = Launcher.sWallpaper;
			}

			int pw = mWallpaper.getWidth();
			int ph = mWallpaper.getHeight();

			// The larger ratio makes the bitmap cover both dimensions; a 1920x1600 wallpaper on a
			// 480x800 view gives max(0.25, 0.5) = 0.5, raised by 0.03 to 0.53, so 1017x848.
			float wallpaperScale = Math.max(measuredWidth/(float)pw, measuredHeight/(float)ph);
			if (wallpaperScale < 1) wallpaperScale += 0.03;
			int width = (int)(pw * wallpaperScale);
			int height = (int)(ph * wallpaperScale);

			// Scale the wallpaper so that it covers the whole view
			Bitmap newWallpaper = Bitmap.createScaledBitmap(mWallpaper, width, height, true);

			// Marking the copy as not freshly loaded lets loadWallpaper and the next rescale
			// recycle it.
			mWallpaperLoaded = false;
			mWallpaper = newWallpaper;
			mWallpaperWidth = mWallpaper.getWidth();
			mWallpaperHeight = mWallpaper.getHeight();
		}

		final int wallpaperWidth = mWallpaperWidth;
		final int wallpaperHeight = mWallpaperHeight;
		// The factor makes the wallpaper's far edge meet the view's far edge after scrolling two
		// screens: (3 × 480 - 960) / (2 × 480) = 0.5; a wallpaper no wider than the view gets 1
		// and moves with the content.
		mWallpaperOffsetX = wallpaperWidth > measuredWidth ?
				((3 * measuredWidth - wallpaperWidth) / (2.0f * measuredWidth)) :
					1;
		mWallpaperOffsetY = wallpaperHeight > measuredHeight ?
				((3 * measuredHeight - wallpaperHeight) / (2.0f * measuredHeight)) :
					1;

		// Horizontal shift between neighbouring columns used by the vertical-scroll adjustment in
		// the draw code: 480 × (1 - 0.5) = 240.
		mInvWallpaperOffsetX = measuredWidth * (1-mWallpaperOffsetX);
		mInvWallpaperOffsetY = measuredHeight * (1-mWallpaperOffsetY);

		mFloatHeight = measuredHeight;
		mFloatWidth = measuredWidth;

		// The first scroll must wait for a measure, since it needs the measured size.
		if (mFirstLayout) {
			scrollCurrentScreen(mCurrentScreen);
			mFirstLayout = false;
		}
	}

	private float mInvWallpaperOffsetX;
	private float mInvWallpaperOffsetY;
	private float mWallpaperOffsetX,mWallpaperOffsetY;
	private float mFloatWidth;
	private float mFloatHeight;

	/**
	 * Gives focus to the open folder, or else to the screen a snap is heading for, falling back to
	 * the current one; while the drawer is up or the launcher is cleaned up nothing is focused,
	 * and the result is false whenever no folder takes focus.
	 */
	@Override
	protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
		if (!Launcher.thisInstance.mCleanedUp && mLauncher.isDrawerDown()) {
			final Folder openFolder = getOpenFolder();
			if (openFolder != null) {
				return openFolder.requestFocus(direction, previouslyFocusedRect);
			} else {
				int focusableScreen;
				if (mNextScreen != SCREEN_INVALID) {
					focusableScreen = mNextScreen;
				} else {
					focusableScreen = mCurrentScreen;
				}
				getChildAt(focusableScreen).requestFocus(direction, previouslyFocusedRect);
			}
		}
		return false;
	}

	/**
	 * States that are not AbsSavedState are ignored entirely; -1 means no screen was saved.
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof AbsSavedState)) return;
		super.onRestoreInstanceState(((AbsSavedState) state).getSuperState());
		if (state instanceof SavedState) {
			final SavedState savedState = (SavedState) state;
			if (savedState.currentScreen != -1) {
				mCurrentScreen = savedState.currentScreen;
				Launcher.setScreen(mCurrentScreen);
			}
		}
	}

	/**
	 * Only the current screen index is saved.
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		final SavedState state = new SavedState(super.onSaveInstanceState());
		state.currentScreen = mCurrentScreen;
		return state;
	}

	/**
	 * Consumes every event, even while locked or with the drawer up. Moves scroll along the locked
	 * axis without passing the outer screens, and release either flings one screen or snaps to the
	 * nearest.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mLocked || (!mLauncher.isDrawerDown())) {
			return true;
		}

		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);

		final int action = ev.getAction();
		final float x = ev.getX();
		final float y = ev.getY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Remember where the motion event started
			if (!mScroller.isFinished()) {
				// Stops a running snap so the finger takes over from the current scroll position.
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mTouchState == TOUCH_STATE_SCROLLING_X) {
				// Scroll to follow the motion event
				final int deltaX = (int) (mLastMotionX - x);
				mLastMotionX = x;

				if (deltaX < 0) {
					// Scrolling toward the left stops at the left screen's left edge: with scrollX
					// 100 and that edge at 0, a step of -150 is cut to -100.
					final int availableToScroll = getScrollX() - getChildAt(SCREEN_LEFT).getLeft();
					if (availableToScroll > 0) {
						scrollBy(Math.max(-availableToScroll, deltaX), 0);
					}
				} else if (deltaX > 0) {
					final int availableToScroll = getChildAt(SCREEN_RIGHT).getRight()
					- getScrollX() - getWidth();

					if (availableToScroll > 0) {
						scrollBy(Math.min(availableToScroll, deltaX), 0);
					}
				}
			} else if (mTouchState == TOUCH_STATE_SCROLLING_Y) {
				// Same clamping vertically, between the top screen's top and the bottom screen's
				// bottom.
				final int deltaY = (int) (mLastMotionY - y);
				mLastMotionY = y;

				if (deltaY < 0) {
					final int availableToScroll = getScrollY() - getChildAt(SCREEN_TOP).getTop();
					if (availableToScroll > 0) {
						scrollBy(0, Math.max(-availableToScroll, deltaY));
					}
				} else if (deltaY > 0) {
					final int availableToScroll = getChildAt(SCREEN_BOTTOM).getBottom()
					- getScrollY() - getHeight();
					if (availableToScroll > 0) {
						scrollBy(0, Math.min(availableToScroll, deltaY));
					}
				}
				// Returns at once for vertical moves; horizontal ones reach the common return
				// below.
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mTouchState == TOUCH_STATE_SCROLLING_X) {
				final VelocityTracker velocityTracker = mVelocityTracker;
				// Velocity in pixels per second; a positive value means the finger moved right,
				// which brings in the screen on the left.
				velocityTracker.computeCurrentVelocity(1000);
				int velocityX = (int) velocityTracker.getXVelocity();

				// A fling never passes the edge screen in its direction, and from an edge screen
				// toward the middle it stops at the center when enabled.
				if (velocityX > SNAP_X_VELOCITY && mCurrentScreen != SCREEN_LEFT) {
					// Fling hard enough to move left.
					// Don't fling across more than one screen at a time.
					if (Launcher.enableCenterScreen && mCurrentScreen==SCREEN_RIGHT){
						snapToScreen(SCREEN_CENTER);
					}
					else
						snapToScreen(SCREEN_LEFT);
				} else if (velocityX < -SNAP_X_VELOCITY && mCurrentScreen != SCREEN_RIGHT) {
					// Fling hard enough to move right
					// Don't fling across more than one screen at a time.
					if (Launcher.enableCenterScreen && mCurrentScreen==SCREEN_LEFT){
						snapToScreen(SCREEN_CENTER);
					}
					else
						snapToScreen(SCREEN_RIGHT);
				} else {
					snapToDestination();
				}
				// The tracker is released only after an axis-locked gesture and obtained afresh on
				// the next event.
				if (mVelocityTracker != null) {
					mVelocityTracker.recycle();
					mVelocityTracker = null;
				}
			}
			else if (mTouchState == TOUCH_STATE_SCROLLING_Y) {
				final VelocityTracker velocityTracker = mVelocityTracker;
				velocityTracker.computeCurrentVelocity(1000);
				int velocityY = (int) velocityTracker.getYVelocity();

				if (velocityY > SNAP_Y_VELOCITY && mCurrentScreen != SCREEN_TOP) {
					// Fling hard enough to move up
					// Don't fling across more than one screen at a time.
					if (Launcher.enableCenterScreen && mCurrentScreen==SCREEN_BOTTOM){
						snapToScreen(SCREEN_CENTER);
					}
					else
						snapToScreen(SCREEN_TOP);
				} else if (velocityY < -SNAP_Y_VELOCITY && mCurrentScreen != SCREEN_BOTTOM) {
					// Fling hard enough to move down
					// Don't fling across more than one screen at a time.
					if (Launcher.enableCenterScreen && mCurrentScreen==SCREEN_TOP){
						snapToScreen(SCREEN_CENTER);
					}
					else
						snapToScreen(SCREEN_BOTTOM);
				} else {
					snapToDestination();
				}
				if (mVelocityTracker != null) {
					mVelocityTracker.recycle();
					mVelocityTracker = null;
				}
			}
			// Any release ends the gesture state, whatever it was.
			mTouchState = TOUCH_STATE_REST;
			break;

		case MotionEvent.ACTION_CANCEL:
			mTouchState = TOUCH_STATE_REST;

		}

		return true;
	}

	/**
	 * Runs the removal over every home screen and then the dock, sharing one list of views to
	 * remove.
	 */
	void removeShortcutsForPackage(String packageName) {
		final ArrayList<View> childrenToRemove = new ArrayList<View>();
		final LauncherModel model = Launcher.getModel();
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			CellLayout layout = (CellLayout) getChildAt(i);
			removeShortcutOnLayout(packageName, childrenToRemove, model, layout);
		}
		// for dock
		CellLayout layout = (CellLayout) getChildAt(Dockspace.DOCK_SCREEN);
		removeShortcutOnLayout(packageName, childrenToRemove, model, layout);
	}

	/**
	 * A child that is not current, or a screen while a snap still runs, is brought into view by
	 * snapping unless the desktop is locked; the rectangle counts as handled either way.
	 */
	@Override
	public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
		int screen = indexOfChild(child);
		if (screen != mCurrentScreen || !mScroller.isFinished()) {
			if (!mLauncher.mDesktopLocked)
				snapToScreen(screen);
			return true;
		}
		return false;
	}

	/**
	 * Clamps the index to the existing screens, so 7 with five screens becomes 4, then jumps there
	 * without animation and rearranges the neighbours.
	 */
	void scrollCurrentScreen(int curScreen) {
		mCurrentScreen = Math.max(0, Math.min(curScreen, getChildCount() - 1));
		Launcher.setScreen(mCurrentScreen);
		final View v = getChildAt(mCurrentScreen);
		scrollTo(v.getLeft(), v.getTop());
		setScrollLayout();
	}

	@Override
	public void scrollDown() {
		clearVacantCache();
		// Drag scrolling ignores the request while a snap is pending or running, so holding a
		// dragged item at the edge moves one screen at a time.
		if (mNextScreen == SCREEN_INVALID && mCurrentScreen != SCREEN_BOTTOM && mScroller.isFinished()) {
			if (Launcher.enableCenterScreen && mCurrentScreen==SCREEN_TOP){
				// Don't fling across screens
				snapToScreen(SCREEN_CENTER);
			}
			else
				snapToScreen(SCREEN_BOTTOM);
		}
	}

	//
	// Implementation of DragScroller
	//

	@Override
	public void scrollLeft() {
		clearVacantCache();
		// From the right screen with the center enabled, moving left stops at the center instead
		// of jumping over it.
		if (mNextScreen == SCREEN_INVALID && mCurrentScreen != SCREEN_LEFT
				&& mScroller.isFinished()) {
			if (Launcher.enableCenterScreen && mCurrentScreen==SCREEN_RIGHT){
				// Don't fling across screens
				snapToScreen(SCREEN_CENTER);
			}
			else
				snapToScreen(SCREEN_LEFT);
		}
	}

	@Override
	public void scrollRight() {
		clearVacantCache();
		if (mNextScreen == SCREEN_INVALID && mCurrentScreen != SCREEN_RIGHT
				&& mScroller.isFinished()) {
			if (Launcher.enableCenterScreen && mCurrentScreen==SCREEN_LEFT){
				// Don't fling across screens
				snapToScreen(SCREEN_CENTER);
			}
			else
				snapToScreen(SCREEN_RIGHT);
		}
	}

	@Override
	public void scrollUp() {
		clearVacantCache();
		if (mNextScreen == SCREEN_INVALID && mCurrentScreen != SCREEN_TOP && mScroller.isFinished()) {
			if (Launcher.enableCenterScreen && mCurrentScreen==SCREEN_BOTTOM){
				// Don't fling across screens
				snapToScreen(SCREEN_CENTER);
			}
			else
				snapToScreen(SCREEN_TOP);
		}
	}

	public void setAllowLongPress(boolean allowLongPress) {
		mAllowLongPress = allowLongPress;
	}

	/**
	 * Clears the vacancy cache, jumps without animation and redraws.
	 */
	void setCurrentScreen(int currentScreen) {
		clearVacantCache();
		scrollCurrentScreen(currentScreen);
		invalidate();
	}

	@Override
	public void setDragger(DragController dragger) {
		mDragger = dragger;
	}

	void setLauncher(Launcher launcher) {
		mLauncher = launcher;
	}

	/**
	 * Stores the listener for children added later and applies it to each home screen; the dock's
	 * layout is not included in this loop.
	 */
	@Override
	public void setOnLongClickListener(OnLongClickListener listener) {	
		mLongClickListener = listener;	
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			getChildAt(i).setOnLongClickListener(listener);
		}
	}

	/**
	 * Focuses the current screen's first Search child if present, otherwise the screen itself as
	 * if entered from above.
	 */
	void setPerferredFocus() {
		CellLayout currentScreen = (CellLayout) getChildAt(mCurrentScreen);
		View searchBox = findSearchWidget(currentScreen);
		if (searchBox != null) {
			searchBox.requestFocus();
		} else {
			currentScreen.requestFocus(View.FOCUS_DOWN);
		}
	}

	void showDefaultScreen() {
		setCurrentScreen(mDefaultScreen);
	}

	/**
	 * Starts an animated scroll to the screen and records it in mNextScreen; computeScroll makes
	 * it current when the animation ends. Nothing happens without a launcher, once it is cleaned
	 * up, or while it is not focused.
	 */
	void snapToScreen(int whichScreen) {
		clearVacantCache();
		if (mLauncher==null||mLauncher.mCleanedUp||!Launcher.isFocused) return;
		enableChildrenCache();
		mNextScreen = whichScreen;
		Launcher.thisInstance.getDockspace().setScreen(mNextScreen);
		View focusedChild = getChildAt(whichScreen);
		if (focusedChild != null) {
			final int dx = focusedChild.getLeft() - getScrollX();
			final int dy = focusedChild.getTop() - getScrollY();
			// The duration is twice the longer distance in milliseconds: moving 480 pixels across
			// takes 960 ms.
			final int duration = Math.max(Math.abs(dx), Math.abs(dy)) * 2;
			mScroller.startScroll(getScrollX(), getScrollY(), dx, dy, duration);
			mLauncher.postInvalidate();
			if (!isInTouchMode()) {
				requestFocus(); // a key moved the screen: focus follows it (onRequestFocusInDescendants)
			}
		}
	}

	/**
	 * Looks for a Search child on the current screen, then alternately one step further left and
	 * right until one is found or both ends are reached. From screen 2 of five the order is 2, 1,
	 * 3, 0, 4.
	 */
	public Search snapToSearch() {
		int screen = mCurrentScreen;
		int screenIteratorLeft = mCurrentScreen;
		int screenIteratorRight = mCurrentScreen;
		boolean movedLeft = false;
		int count = getChildCount();

		while (true) {
			Search search = focusOnSearch(screen);
			if (search != null) {
				enableChildrenCache();
				return search;
			}
			// Once one side is exhausted only the other side advances, so every screen is visited
			// exactly once.
			boolean hitRight = (screenIteratorRight == (count - 1));
			boolean hitLeft = (screenIteratorLeft == 0);
			if (hitRight && hitLeft) break;
			// Alternate between the screens on the left and on the right
			if (!hitLeft && (!movedLeft || hitRight)) {
				screenIteratorLeft--;
				screen = screenIteratorLeft;
				movedLeft = true;
			} else {
				screenIteratorRight++;
				screen = screenIteratorRight;
				movedLeft = false;
			}
		}
		return null;
	}

	/**
	 * Starts a move drag only from touch mode, or for Search children or Dx widgets, which start
	 * it by long click; the drag is recorded with the current screen unless it comes from the
	 * dock, and the layout is told which child is leaving.
	 */
	void startDrag(CellLayout.CellInfo cellInfo) {
		View child = cellInfo.cell;
		// Make sure the drag was started by a long press as opposed to a long
		// click. Search widgets are an exception since they use a long click
		// to bring up the keyboard for search.
		if ( (child.isInTouchMode() || child instanceof Search || child.getId() == DxWidgetHandler.DX_WIDGET_ID)) {
			mDragInfo = cellInfo;
			if (mDragInfo.screen != Dockspace.DOCK_SCREEN)
				mDragInfo.screen = mCurrentScreen;
			CellLayout dragLayout = (CellLayout) getChildAt(mDragInfo.screen);
			dragLayout.onDragChild(child);
			mDragger.startDrag(child, this, child.getTag(), DragController.DRAG_ACTION_MOVE);
			invalidate();
		}
	}

	public void unbindWidgetScrollableViews() {
		unbindWidgetScrollable();
	}

	public void unlock() {
		mLocked = false;
	}

	/**
	 * Reloads icons for applications and shortcuts of the package on every screen and, as the
	 * extra last pass, on the dock; only main-action intents are handled, since others may carry
	 * no component.
	 */
	void updateShortcutsForPackage(String packageName) {
		final int count = getChildCount();
		for (int i = 0; i < count + 1; i++) {
			// The loop runs count + 1 times so that the final pass covers the dock.
			boolean isDock = (i == count);
			CellLayout layout;
			if (isDock){
				layout = (CellLayout) getChildAt(Dockspace.DOCK_SCREEN);
			}
			else {
				layout = (CellLayout) getChildAt(i);
			}
			int childCount = layout.getChildCount();
			for (int j = 0; j < childCount; j++) {
				final View view = layout.getChildAt(j);
				Object tag = view.getTag();

				if (tag instanceof AppInfo) {
					AppInfo info = (AppInfo) tag;
					// We need to check for ACTION_MAIN otherwise getComponent()
					// might
					// return null for some shortcuts (for instance, for
					// shortcuts to
					// web pages.)
					final Intent intent = info.intent;
					// Without ACTION_MAIN or a component the item is skipped, so shortcuts such as
					// links are left untouched.
					final ComponentName name = intent.getComponent();
					// applications and shortcuts only
					if ((info.itemType == Favorites.ITEM_TYPE_APPLICATION || info.itemType == Favorites.ITEM_TYPE_SHORTCUT)
							&& Intent.ACTION_MAIN.equals(intent.getAction()) && name != null) {
						if (packageName.equals(name.getPackageName())) {
							Launcher.sModel.dropAppFromCache(name);
							// An icon that can reload itself is released and checked again; any
							// other icon is detached from its callback and replaced by a reloading
							// drawable, and the item is marked filtered.
							if(info.icon instanceof IconReloaderDrawable) {
								IconReloaderDrawable replacer = (IconReloaderDrawable)info.icon;
								replacer.releaseIcon(false);
								replacer.checkIcon(false);
							} else {
								info.icon.setCallback(null);
								info.icon = null;
								info.icon = new IconReloaderDrawable(info);
								info.filtered = true;
							}
							// The new drawable is set on the view only on home screens; dock views
							// are not updated here.
							if (i!=count)
								((TextView) view).setCompoundDrawablesWithIntrinsicBounds(null, info.icon, null, null);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Saves the current screen across state restores; -1 means none.
	 */
	public static class SavedState extends BaseSavedState {
		int currentScreen = -1;

		/**
		 * Reads fields in the order writeToParcel writes them, the superclass state first and then
		 * the screen.
		 */
		private SavedState(Parcel in) {
			super(in);
			currentScreen = in.readInt();
		}

		SavedState(Parcelable superState) {
			super(superState);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(currentScreen);
		}
	}

}
