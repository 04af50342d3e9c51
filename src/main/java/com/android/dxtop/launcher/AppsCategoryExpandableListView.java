/*
 * Shows the drawer's applications grouped under expandable category headers. A click launches an
 * app, and a long click either opens a rename/delete dialog for a category or starts a copy drag
 * of an app. As a drop target it handles drags that start here. Each drag-over first computes
 * scroll zones from the view's measured size and posts a delayed one-group scroll when the pointer
 * is near the top or bottom. When the pointer nears an edge it closes the drawer and hands the
 * drag to the dockspace. Expand and collapse requests go to both the launcher's main and dial-bar
 * category lists, and a themed bitmap can be tiled behind the rows.
 */
package com.android.dxtop.launcher;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays the applications of the drawer grouped into expandable categories.
 * 
 */
public class AppsCategoryExpandableListView extends ExpandableListView implements View.OnClickListener, View.OnLongClickListener, DragSource,
		DropTarget, AdapterView.OnItemSelectedListener, ExpandableListView.OnGroupExpandListener {

    /**
     * Scroll states; SCROLL_WAITING means a ScrollRunnable is already posted, so further drag-over
     * events in the same zone do not post another one.
     */
    private static final int SCROLL_OUTSIDE_ZONE = 0;
    private static final int SCROLL_WAITING = 1;
    /**
     * Direction codes for ScrollRunnable; they share numeric values with the scroll states but are
     * only compared against its mDirection.
     */
    private static final int SCROLL_DOWN = 0;
    private static final int SCROLL_UP = 1;
    /**
     * Milliseconds before each one-group scroll, so autoscroll moves at most one group per half
     * second while the pointer stays in a zone.
     */
    private final static long SCROLL_DELAY = 500;
    private Bitmap mTexture;
    private Paint mTexturePaint;
    private int mTextureWidth;
    private int mTextureHeight;
    /**
     * Group last selected by drag autoscroll; -1 until the first step, then clamped by
     * setGroupPosition on every step.
     */
    private int selectedGroup;
    private final float scale;
    private final int screenWidth;
    private final int screenHeight;
    /**
     * Measured size captured once by setDragOffsets; closeDrawer compares against these, so they
     * stay -1 until the first drag-over.
     */
    private int measuredScreenHeight;
    private int measuredScreenWidth;
    /**
     * Autoscroll zone limits in pixels; -1 is the "not yet computed" marker checked by
     * setDragOffsets.
     */
    private int TOP_DRAG_OFFSET;
    private int BOTTOM_DRAG_OFFSET;
    private final int VERTICAL_DRAG_OFFSET;
    private final int TOP_LANDSCAPE_DRAG_OFFSET;
    private final int LEFT_PORTRAIT_CLOSE_OFFSET;
    private final int CLOSE_OFFSET;
    private ScrollRunnable mScrollRunnable = new ScrollRunnable();
    private int mScrollState = SCROLL_OUTSIDE_ZONE;

    DragController mDragger;

    /**
     * Constructor.
     * 
     * @param context
     *            This parameter is of type Context.
     * @param attrs
     *            This parameter is of type AttributeSet.
     */
    public AppsCategoryExpandableListView(final Context context, final AttributeSet attrs) {
	super(context, attrs);
	scale = context.getResources().getDisplayMetrics().density;
	screenWidth = context.getResources().getDisplayMetrics().widthPixels;
	screenHeight = context.getResources().getDisplayMetrics().heightPixels;
	selectedGroup = -1;
	measuredScreenHeight = -1;
	measuredScreenWidth = -1;
	TOP_DRAG_OFFSET = -1;
	BOTTOM_DRAG_OFFSET = -1;
	// Each offset is a dp value times density, truncated to int; at density 1.5 these give 105,
	// 150, 45 and 22 pixels.
	VERTICAL_DRAG_OFFSET = (int) (70 * scale);
	TOP_LANDSCAPE_DRAG_OFFSET = (int) (100 * scale);
	LEFT_PORTRAIT_CLOSE_OFFSET = (int) (30 * scale);
	CLOSE_OFFSET = (int) (15 * scale);

	final Drawable indicator = Launcher.thisInstance.getDrawable("category_expander_group", R.drawable.category_expander_group);
	setGroupIndicator(indicator);
	setDividerHeight(0);
	setOnGroupExpandListener(this);
	setOnItemSelectedListener(this);
	setFocusable(false);
    }

    /**
     * onClick launches an application, or toggles the clicked category.
     */
    public void onClick(final View v) {
	// The tag decides the action: app rows carry an AppInfo, and category headers carry the
	// category name as a String.
	if (v.getTag() instanceof AppInfo) {
	    final Launcher launcher = Launcher.thisInstance;
	    launcher.animateLaunch(v);
	    launcher.startFromDrawerSafely(((AppInfo) v.getTag()).intent);
	} else {
	    expandGroup((String) v.getTag(), true);
	}
    }

    /**
     * Finds the group whose adapter item equals category and toggles it: it collapses the group
     * when allowCollapse is set and the group is expanded, and otherwise expands it. The change is
     * applied at the same index to the launcher's main and dial-bar category lists, not just to
     * this view, so both lists need the same group order. A null category, an unknown name or a
     * missing adapter changes nothing.
     */
    public void expandGroup(final String category, boolean allowCollapse) {
	final ExpandableListAdapter ela = getExpandableListAdapter();
	if (ela == null) {
	    return;
	}
	final int count = ela.getGroupCount();
	for (int i = 0; i < count; i++) {
	    if (category == null || !category.equals(ela.getGroup(i))) {
		continue;
	    }
	    // This is the group, if it's expanded, collapse it by clicking it.
	    if (allowCollapse && isGroupExpanded(i)) {
		// Expansion is tested on this view but the collapse is applied to both lists.
		Launcher.thisInstance.getApplicationsCategory().collapseGroup(i);
		Launcher.thisInstance.getDialBarApplicationsCategory().collapseGroup(i);
		break;
	    }
	    // also expand it
	    Launcher.thisInstance.getApplicationsCategory().expandGroup(i);
	    Launcher.thisInstance.getDialBarApplicationsCategory().expandGroup(i);
	    break;
	}
    }

    /**
     * onLongClick opens the category dialog for a category header, or starts
     * dragging a copy of an application.
     */
    public boolean onLongClick(final View v) {
	// Return early if this widget is not in touch mode.
	if (!v.isInTouchMode()) {
	    return false;
	}
	// A String tag marks a category header; any other tag is cast to AppInfo, so app rows must
	// carry one.
	if (v.getTag() instanceof String) {
	    changeCategory((String) v.getTag());
	} else {
	    final AppInfo item = (AppInfo) v.getTag();
	    // The drag carries a new AppInfo built from the row's item rather than the adapter's own
	    // object.
	    final AppInfo info = new AppInfo(item);
	    mDragger.startDrag(v, this, info, DragController.DRAG_ACTION_COPY);
	}
	return true;
    }

    /**
     * Always returns false. When the drag has not succeeded, it opens the launcher's edit dialog
     * for the dragged object, which must be an ItemInfo.
     */
    public boolean acceptDrop(final DragSource source, final View dragView, final int x, final int y, final int xOffset,
	    final int yOffset, final Object dragObjet, List<View> parents, final boolean success) {
	if (!success) {
	    Launcher.thisInstance.showEditDialog(source, (ItemInfo) dragObjet, dragView);
	}
	return false;
    }

    public void onDragEnter(final DragSource source, final View dragView, final int x, final int y, final int xOffset,
	    final int yOffset, final Object dragObjet, List<View> parents) {
    }

    public void onDragExit(final DragSource source, final View dragview, final int x, final int y, final int xOffset,
	    final int yOffset, final Object dragObjet, List<View> parents, final boolean success) {
	// Leaving the view cancels any posted scroll and resets the state, so a later re-entry can
	// schedule a fresh step.
	mScrollState = SCROLL_OUTSIDE_ZONE;
	removeCallbacks(mScrollRunnable);
    }

    public void onDragMoved(final DragSource source, final View dragView, final int x, final int y, final int xOffset,
	    final int yOffset, Object dragObject, final List<View> parents) {
	// A service-only app ends the drag at its first move; the dragged object must be an AppInfo.
	if (((AppInfo) dragObject).serviceOnly) {
	    Launcher.thisInstance.mDragLayer.endDrag();
	}
    }

    public void onDragOver(final DragSource source, final View dragView, final int x, final int y, final int xOffset,
	    final int yOffset, final Object dragObjet, List<View> parents) {
	// Must run before closeDrawer, because setDragOffsets inside it fills the measured size that
	// closeDrawer compares against.
	checkForScroll(x, y);
	// Hide drawer
	if (closeDrawer(x, y)) {
	    final Launcher launcher = Launcher.thisInstance;
	    // The drawer closes and the dockspace is told a drag started with this view as its source
	    // and a slot of -1.
	    launcher.closeAllApplications();
	    launcher.getDockspace().onDragStart(this, source, dragObjet, -1);
	}
    }

    public void onDragStart(final DragSource source, final View dragView, final int x, final int y, final int xOffset,
	    final int yOffset, final Object dragObjet, List<View> parents) {
    }

    public void onDrop(final DragSource source, final View dragView, final int x, final int y, final int xOffset, final int yOffset,
	    final Object dragObjet, List<View> parents, final boolean success) {

    }

    public void onDropCompleted(final View target, final boolean success) {

    }

    /**
     * Prompt the user to rename or delete a category.
     */
    private void changeCategory(final String category) {
	// Show a dialog that lets the user pick
	final Launcher launcher = Launcher.thisInstance;
	final AlertDialog.Builder builder = new AlertDialog.Builder(launcher);
	builder.setTitle(R.string.category_change_title);
	builder.setIcon(0);
	builder.setCancelable(true);

	final DialogInterface.OnCancelListener dialogOnCancelListener = new DialogInterface.OnCancelListener() {
	    public void onCancel(final DialogInterface dialog) {

	    }
	};
	final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
	    public void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
		// which is the row position in items, so 0 and 1 match the rename and delete entries,
		// which are added below in that order.
		switch (which) {
		case 0:
		    launcher.renameCategory(category);
		    break;
		case 1:
		    launcher.deleteCategory(category);
		    break;
		default:
		    // should not get here
		    break;
		}
	    }
	};

	final ArrayList<ContextMenuAdapter.Item> items = new ArrayList<ContextMenuAdapter.Item>();
	items.add(new ContextMenuAdapter.Item(launcher.getString(R.string.category_rename), null));
	items.add(new ContextMenuAdapter.Item(launcher.getString(R.string.category_delete), null));

	final ContextMenuAdapter adapter = new ContextMenuAdapter(launcher, items);
	builder.setAdapter(adapter, dialogListener);
	builder.setOnCancelListener(dialogOnCancelListener);
	builder.create().show();

    }

    /**
     * Only a BitmapDrawable background becomes the texture; for any other drawable the earlier
     * texture, or none, stays in use.
     */
    void skin(ThemeManager themeManager) {
	final Drawable background = themeManager.getDrawable("pattern_tray_background", R.drawable.pattern_tray_background);
	if (background instanceof BitmapDrawable) {
	    mTexture = ((BitmapDrawable) background).getBitmap();
	    mTextureWidth = mTexture.getWidth();
	    mTextureHeight = mTexture.getHeight();
	    mTexturePaint = new Paint();
	    mTexturePaint.setDither(false);
	}
    }

    @Override
    public void draw(final Canvas canvas) {
	if (mTexture != null) {
	    final Bitmap texture = mTexture;
	    final Paint texturePaint = mTexturePaint;
	    final int width = getWidth();
	    final int height = getHeight();
	    final int textureWidth = mTextureWidth;
	    final int textureHeight = mTextureHeight;
	    int x = 0;
	    // Tiles from the top-left corner in steps of the texture size; a 100 px wide texture on a
	    // 480 px view draws columns at 0, 100, 200, 300 and 400, and the last column is clipped.
	    // Tiling runs before super.draw, so the list paints over it.
	    for (; x < width; x += textureWidth) {
		for (int y = 0; y < height; y += textureHeight) {
		    canvas.drawBitmap(texture, x, y, texturePaint);
		}
	    }
	}
	super.draw(canvas);
    }

    /**
     * Above TOP_DRAG_OFFSET a step up is scheduled, below BOTTOM_DRAG_OFFSET a step down, and
     * between them any pending step is cancelled. A step is posted only from SCROLL_OUTSIDE_ZONE,
     * and ScrollRunnable resets the state after each step, so holding the pointer in a zone
     * scrolls one group every SCROLL_DELAY.
     */
    private void checkForScroll(final int x, final int y) {
	setDragOffsets();
	final int top = TOP_DRAG_OFFSET;
	final int bottom = BOTTOM_DRAG_OFFSET;
	if (y < top) {
	    if (mScrollState == SCROLL_OUTSIDE_ZONE) {
		mScrollState = SCROLL_WAITING;
		mScrollRunnable.setDirection(SCROLL_UP);
		postDelayed(mScrollRunnable, SCROLL_DELAY);
	    }
	} else if (y > bottom) {
	    if (mScrollState == SCROLL_OUTSIDE_ZONE) {
		mScrollState = SCROLL_WAITING;
		mScrollRunnable.setDirection(SCROLL_DOWN);
		postDelayed(mScrollRunnable, SCROLL_DELAY);
	    }
	} else {
	    mScrollState = SCROLL_OUTSIDE_ZONE;
	    removeCallbacks(mScrollRunnable);
	}
    }

    /**
     * Returns true near the edges. In landscape that means within CLOSE_OFFSET of the right, top
     * or bottom. In portrait it means within LEFT_PORTRAIT_CLOSE_OFFSET of the left or
     * CLOSE_OFFSET of the right or bottom. For example, at density 1.5 on a 720 px wide portrait
     * view, x below 45 or above 698 closes the drawer.
     */
    private boolean closeDrawer(int x, int y) {
	if (Launcher.isLandscape()) {
	    if (x > measuredScreenWidth - CLOSE_OFFSET || y < CLOSE_OFFSET || y > measuredScreenHeight - CLOSE_OFFSET) {
		return true;
	    }
	} else {
	    if (x < LEFT_PORTRAIT_CLOSE_OFFSET || x > measuredScreenWidth - CLOSE_OFFSET || y > measuredScreenHeight - CLOSE_OFFSET) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Runs its body only while both limits are still -1, so later calls keep the first measured
     * size and orientation even if the view changes afterwards.
     */
    private void setDragOffsets() {
	if (TOP_DRAG_OFFSET == -1 && BOTTOM_DRAG_OFFSET == -1) {
	    measuredScreenHeight = getMeasuredHeight();
	    measuredScreenWidth = getMeasuredWidth();
	    if (Launcher.isLandscape()) {
		TOP_DRAG_OFFSET = TOP_LANDSCAPE_DRAG_OFFSET;
		BOTTOM_DRAG_OFFSET = measuredScreenHeight - VERTICAL_DRAG_OFFSET;
	    } else {
		// The portrait top limit adds the screen height not covered by the view to 70 dp. Density
		// 2, screen height 1280 and measured height 1000 give a top of 280 + 140 = 420 and a
		// bottom of 1000 - 140 = 860.
		TOP_DRAG_OFFSET = screenHeight - measuredScreenHeight + VERTICAL_DRAG_OFFSET;
		BOTTOM_DRAG_OFFSET = measuredScreenHeight - VERTICAL_DRAG_OFFSET;
	    }
	}
    }

    public void scrollLeft() {
	// do nothing
    }

    public void scrollRight() {
	// do nothing
    }

    /**
     * Starting from -1, both the first scrollUp (-2) and the first scrollDown (0) land on group 0
     * after clamping.
     */
    public void scrollUp() {
	selectedGroup = selectedGroup - 1;
	setGroupPosition();
	this.setSelectedGroup(selectedGroup);
    }

    public void scrollDown() {
	selectedGroup = selectedGroup + 1;
	setGroupPosition();
	this.setSelectedGroup(selectedGroup);
    }

    /**
     * Needs a non-null adapter; with no groups the upper bound is -1, so selectedGroup becomes -1.
     */
    void setGroupPosition() {
	// Clamps below at 0 and above at the last group.
	if (selectedGroup < 0) {
	    selectedGroup = 0;
	} else if (selectedGroup > this.getExpandableListAdapter().getGroupCount() - 1) {
	    selectedGroup = this.getExpandableListAdapter().getGroupCount() - 1;
	}
	Log.i("dxCategoryExpandable", "selectedGroup: " + selectedGroup);
    }

    /**
     * Performs one group step in the stored direction. It runs on the view's handler through
     * postDelayed and is cancelled with removeCallbacks.
     */
    private class ScrollRunnable implements Runnable {
	private int mDirection;

	ScrollRunnable() {
	}

	public void run() {
	    try {
		if (mDirection == SCROLL_DOWN) {
		    scrollDown();
		} else if (mDirection == SCROLL_UP) {
		    scrollUp();
		}
		// The state resets only after a step that does not throw. After an exception it stays
		// SCROLL_WAITING, and no further step is scheduled until the pointer returns to the middle
		// band or leaves the view.
		mScrollState = SCROLL_OUTSIDE_ZONE;
	    } catch (Exception e) {
		Log.i("dxTop", "Error in ScrollRunnable", e);
	    }
	}

	void setDirection(final int direction) {
	    mDirection = direction;
	}
    }

    @Override
    public void setDragger(DragController dragger) {
	this.mDragger = dragger;
    }

    @Override
    public void onGroupExpand(int position) {
	// The installed adapter must be a CategoryAdapter.
	final CategoryAdapter adapter = (CategoryAdapter) this.getExpandableListAdapter();
	int index = 0;
	// Computes the flat row index of the expanded group's header: one row per earlier group, plus
	// the children of each earlier expanded group. With group 0 collapsed and group 1 expanded
	// with 3 children, expanding group 2 gives 1 + 1 + 3 = 5.
	for (int i = 0; i < position; i++) {
	    index = index + 1;
	    if (this.isGroupExpanded(i)) {
		index = index + adapter.getChildrenCount(i);
	    }
	}
	// Scrolls so the new header sits half a fading-edge length below the top.
	setSelectionFromTop(index, this.getVerticalFadingEdgeLength() / 2);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int index, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /** Set the adapter, then save a reference to this in the adapter. */
    public void setAdapter(CategoryAdapter adapter) {
	// Both setters install the adapter on this view and differ only in which back-reference the
	// adapter records: main list or dial bar.
	super.setAdapter(adapter);
	if (adapter != null) {
	    adapter.setListView(this);
	}
    }

    /** Set the adapter, then save a reference to this in the adapter. */
    public void setDialBarAdapter(CategoryAdapter adapter) {
	super.setAdapter(adapter);
	if (adapter != null) {
	    adapter.setDialBarListView(this);
	}
    }

    /**
     * Used by AppsGridView when a grid is nested in this list, so this list rather than the grid
     * is the drag source.
     */
    public void startDrag(View v, Object dragInfo) {
	mDragger.startDrag(v, this, dragInfo, DragController.DRAG_ACTION_COPY);
    }
}
