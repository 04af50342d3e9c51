/*
 * Shows drawer applications as a grid. A click launches the app, or shows a toast for a
 * service-only entry, and a long click starts a copy drag. When the grid sits inside an
 * AppsCategoryExpandableListView, the drag is started through that list so the list is the source;
 * otherwise the grid is. A themed bitmap can be tiled behind the cells. A centered loading message
 * is drawn over the grid while showLoadingMessage is set and the model reports applications as not
 * yet loaded.
 */
package com.android.dxtop.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import java.util.List;

/**
 * Displays the applications of the drawer as a grid.
 * 
 */
public 	class AppsGridView extends GridView implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DragSource {

    /**
     * Cached by setParent only when the grid's parent is a category list; stays null otherwise.
     */
    private AppsCategoryExpandableListView appsCategoryExpandableListViewParent;
    public Bitmap mTexture;
    Paint mTexturePaint;
    private int mTextureWidth;
    private int mTextureHeight;
    /**
     * Display density read at construction; it scales the loading text to 15 dp.
     */
    final float scale = getContext().getResources().getDisplayMetrics().density;

    public AppsGridView(Context context) {
	super(context);
    }

    DragController mDragger;

    public AppsGridView(final Context context, final AttributeSet attrs) {
	this(context, attrs, android.R.attr.gridViewStyle);
    }

    public AppsGridView(final Context context, final AttributeSet attrs, final int defStyle) {
	super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
	// Listeners are attached only here, so a grid created in code without XML inflation gets no
	// click or long-click handling.
	setOnItemClickListener(this);
	setOnItemLongClickListener(this);
    }

    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
	final Launcher launcher = Launcher.thisInstance;
	launcher.animateLaunch(view);
	// The adapter must return an AppInfo for every position.
	final AppInfo info = (AppInfo) parent.getItemAtPosition(position);
	if (!info.serviceOnly) {
	    launcher.startFromDrawerSafely(info.intent);
	} else {
	    Toast.makeText(getContext(), R.string.cant_run_services, Toast.LENGTH_SHORT).show();
	}
    }

    public boolean onItemLongClick(final AdapterView<?> parent, final View v, final int position, final long id) {
	Log.d("dxAppsGridView", "onItemLongClick");
	if (!v.isInTouchMode()) {
	    return false;
	}
	final AppInfo item = (AppInfo) parent.getItemAtPosition(position);

	final AppInfo app = new AppInfo(item);
	// The parent is cached before the test so the nested branch can use it.
	setParent();
	if (getParent() instanceof AppsCategoryExpandableListView) {
	    appsCategoryExpandableListViewParent.startDrag(v, app);
	} else {
	    // Service-only apps skip dragging and go straight to the edit dialog. In the nested branch
	    // this check is left to the list, whose onDragMoved ends the drag for them.
	    if (app.serviceOnly) {
		Launcher.thisInstance.showEditDialog(this, app, v);
	    } else {
		mDragger.startDrag(v, this, app, DragController.DRAG_ACTION_COPY);
	    }
	}

	return true;
    }

    /**
     * Always returns false; a failed drag opens the edit dialog for the dragged object, which must
     * be an ItemInfo.
     */
    public boolean acceptDrop(final DragSource source, final View dragView, final int x, final int y, final int xOffset,
	    final int yOffset, final Object dragObject, List<View> parents, final boolean success) {
	if (!success) {
	    Launcher.thisInstance.showEditDialog(source, (ItemInfo) dragObject, dragView);
	}
	return false;
    }

    public void onDragEnter(final DragSource source, final View dragView, final int x, final int y, final int xOffset,
	    final int yOffset, final Object dragObject, List<View> parents) {
    }

    public void onDragExit(final DragSource source, final View dragView, final int x, final int y, final int xOffset,
	    final int yOffset, final Object dragObjet, List<View> parents, final boolean success) {

    }

    public void onDragMoved(final DragSource source, final View dragView, final int x, final int y, final int xOffset,
	    final int yOffset, Object dragObject, final List<View> parents) {
	// The category list waits for the pointer to near an edge, but the grid closes the drawer and
	// hands a non-service app's drag to the dockspace on every move. A service-only app ends the
	// drag instead.
	if (!((AppInfo) dragObject).serviceOnly) {
	Launcher launcher = Launcher.thisInstance;
	    launcher.closeAllApplications();
	    launcher.getDockspace().onDragStart(this, source, dragObject, -1);
	} else {
	    Launcher.thisInstance.mDragLayer.endDrag();
	}
    }

    public void onDragOver(final DragSource source, final View dragView, final int x, final int y, final int xOffset,
	    final int yOffset, final Object dragObjet, List<View> parents) {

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
     * Loading overlay state: the path and paint are rebuilt whenever width plus height differs
     * from emptyMessagepathSize.
     */
    int emptyMessagepathSize = 0;
    Path emptyMessagepath = null;
    Paint emptyMessagePaint;
    boolean showLoadingMessage = false;

    @Override
    protected void dispatchDraw(Canvas canvas) {
	super.dispatchDraw(canvas);
	// Drawn after the children so the message sits on top; it stops once the model reports the
	// applications loaded.
	if (showLoadingMessage && !Launcher.sModel.isApplicationsLoaded()) {
	    // The cache key is the sum of the sides; for example, a 480 x 800 view stores 1280.
	    if (emptyMessagepath == null || emptyMessagepathSize != (getHeight() + getWidth())) {
		emptyMessagepathSize = getHeight() + getWidth();
		emptyMessagePaint = new Paint();
		emptyMessagePaint.setColor(ThemeManager.drawerFontColor);
		emptyMessagePaint.setTextAlign(Paint.Align.CENTER);
		emptyMessagePaint.setTextSize(15 * this.scale);
		emptyMessagePaint.setAntiAlias(true);
		emptyMessagepath = new Path();
		// A horizontal line through the vertical middle; with CENTER alignment and zero offsets,
		// the text is centered on it.
		emptyMessagepath.moveTo(0, getHeight() / 2);
		emptyMessagepath.lineTo(getWidth(), getHeight() / 2);
		LOADING_MESSAGE = getContext().getString(R.string.loading) + "...";
	    }
	    canvas.drawTextOnPath(LOADING_MESSAGE, emptyMessagepath, 0.0f, 0.0f, emptyMessagePaint);
	}
    }

    private String LOADING_MESSAGE;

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
	    // Tiles the texture from the top-left corner before super.draw, so the grid cells paint
	    // over it.
	    for (; x < width; x += textureWidth) {
		for (int y = 0; y < height; y += textureHeight) {
		    canvas.drawBitmap(texture, x, y, texturePaint);
		}
	    }
	}
	super.draw(canvas);
    }

    /**
     * Only a BitmapDrawable background becomes the texture; otherwise the earlier texture, or
     * none, stays in use.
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
    public void setDragger(DragController dragger) {
	this.mDragger = dragger;
    }

    void setParent() {
	// The parent is cached once, and only when it is a category list; a later parent change does
	// not update it.
	if (appsCategoryExpandableListViewParent == null && getParent() instanceof AppsCategoryExpandableListView) {
	    appsCategoryExpandableListViewParent = (AppsCategoryExpandableListView) getParent();
	}
    }
}
