/*
 * Shows the app drawer as a scrolling list over a tiled background, and builds the dialog that
 * switches the drawer's view mode. A tap launches the tapped app's intent, or shows a toast for a
 * service-only entry. A long press in touch mode starts a copy-drag through the DragController
 * passed to setDragger. As a drop target the list accepts nothing: a failed drop opens the edit
 * dialog, and a drag moving over it closes the drawer and passes the drag to the dockspace. skin
 * supplies the texture that draw tiles behind the rows.
 */
package com.android.dxtop.launcher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppsListView extends ListView implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DragSource, DropTarget {

	/**
	 * Set by setDragger; onItemLongClick needs it non-null before the first long press in touch
	 * mode.
	 */
	private DragController mDragger;

	public AppsListView(Context context) {
		super(context);
	}

	public AppsListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public AppsListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Builds and shows a dialog whose six rows are, in order, grid, categories, list by date, list
	 * by size, grid with hidden apps, and refresh. The click index picks the branch in
	 * dialogListener, so reordering the items means renumbering those branches.
	 */
	static void setListView(final Launcher launcher) {
		final View view = View.inflate(launcher, R.layout.application_list, null);
		// When true, rows 2 to 4 are marked disabled, and tapping them opens the upgrade prompt
		// instead of changing the mode.
		final boolean disabled = Launcher.isLite();
		AlertDialog.Builder builder = new AlertDialog.Builder(launcher);
		builder.setView(view);
		builder.setTitle(launcher.getString(R.string.all_apps_view_sort_by));
		builder.setCancelable(true);
		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog stays open in this case, because dismiss runs only in the else
				// branch.
				if (disabled && (which == 2 || which == 3 || which == 4)) {
					Launcher.showUpgrade(Launcher.thisInstance);
				} else {
					dialog.dismiss();
					// Grid, categories and the hidden-apps grid also set Launcher.mHideShowState:
					// 1 for the first two and -1 for the hidden grid. The adapter is cleared and
					// the loader restarted only when that value changes. Example: from the hidden
					// grid (-1), picking grid sets 1 and reloads; picking grid again reloads
					// nothing.
					if (which == 0) {
						launcher.setAllAppsViewMode(0);
						if (Launcher.mHideShowState != 1) {
							Launcher.mHideShowState = 1;
							Launcher.sModel.getApplicationsAdapter().clear();
							Launcher.sModel.startApplicationsLoader(launcher);
						}
					} else if (which == 1) {
						launcher.setAllAppsViewMode(3);
						if (Launcher.mHideShowState != 1) {
							Launcher.mHideShowState = 1;
							Launcher.sModel.getApplicationsAdapter().clear();
							Launcher.sModel.startApplicationsLoader(launcher);
						}
					} else if (which == 2) {
						launcher.setAllAppsViewMode(1);
					} else if (which == 3) {
						launcher.setAllAppsViewMode(2);
					} else if (which == 4) {
						launcher.setAllAppsViewMode(0);
						if (Launcher.mHideShowState != -1) {
							Launcher.mHideShowState = -1;
							Launcher.sModel.getApplicationsAdapter().clear();
							Launcher.sModel.startApplicationsLoader(launcher);
						}
					} else if (which == 5) {
						Launcher.sModel.releaseApplications();
						Launcher.sModel.startApplicationsLoader(launcher);
					}
					// Runs for every enabled row, refresh included, so the views are rebuilt for
					// the mode just set.
					launcher.setAllAppsViews();
				}
			}
		};

		ArrayList<ContextMenuAdapter.Item> items = new ArrayList<ContextMenuAdapter.Item>();
		ContextMenuAdapter.Item item;
		// app_grid
		Drawable drawable = launcher.getAndroidDrawable("ic_menu_sort_alphabetically", android.R.drawable.ic_menu_sort_alphabetically, R.drawable.ic_menu_sort_alphabetically);
		item = new ContextMenuAdapter.Item(launcher.getString(R.string.all_apps_view_grid), drawable);
		items.add(item);
		// app_cat
		drawable = launcher.getAndroidDrawable("ic_menu_archive", R.drawable.ic_menu_archive);
		item = new ContextMenuAdapter.Item("Categories", drawable);
		items.add(item);
		// app_list_date
		drawable = launcher.getAndroidDrawable("ic_menu_today", android.R.drawable.ic_menu_today, R.drawable.ic_menu_today);
		item = new ContextMenuAdapter.Item(launcher.getString(R.string.all_apps_view_list_date), drawable, disabled);
		items.add(item);
		// app_list_size
		drawable = launcher.getAndroidDrawable("ic_menu_sort_by_size", android.R.drawable.ic_menu_sort_by_size, R.drawable.ic_menu_sort_by_size);
		item = new ContextMenuAdapter.Item(launcher.getString(R.string.all_apps_view_list_size), drawable, disabled);
		items.add(item);
		// app_grid_hidden
		drawable = launcher.getAndroidDrawable("ic_menu_view", android.R.drawable.ic_menu_view, R.drawable.ic_menu_view);
		item = new ContextMenuAdapter.Item(launcher.getString(R.string.all_apps_view_grid_hidden), drawable, disabled);
		items.add(item);
		// app_refresh
		drawable = launcher.getAndroidDrawable("ic_menu_refresh", R.drawable.ic_menu_refresh);
		item = new ContextMenuAdapter.Item(launcher.getString(R.string.all_apps_view_list_refresh), drawable);
		items.add(item);

		ListAdapter adapter = new ContextMenuAdapter(launcher, items, disabled);
		builder.setAdapter(adapter, dialogListener);
		Dialog dialog = builder.create();
		dialog.show();

	}

	/**
	 * Never takes a drop: it always returns false, and when the drop failed it first opens the
	 * launcher's edit dialog for the dragged item and view.
	 */
	@Override
	public boolean acceptDrop(DragSource dragSource, View view, int x, int y,
			int xOffset, int yOffset, Object dragInfo, List<View> alternateViews, boolean success) {
		if (!success) {
			Launcher.thisInstance.showEditDialog(dragSource, (ItemInfo) dragInfo, view);
		}
		return false;
	}


	/**
	 * Set by skin only when the themed background is a bitmap; while mTexture is null, draw adds
	 * nothing behind the rows.
	 */
	Paint mTexturePaint;
	private Bitmap mTexture;
	private int mTextureWidth;
	private int mTextureHeight;

	/**
	 * Tiles the texture from the top-left corner in steps of the bitmap's size, then lets the list
	 * draw its rows on top. Example: a 480x800 view with a 64x64 tile gets x = 0, 64, ..., 448 (8
	 * columns) and 13 rows; the canvas clips the last column and row.
	 */
	@Override
	public void draw(Canvas canvas) {
		if (mTexture != null) {
			Bitmap texture = mTexture;
			Paint texturePaint = mTexturePaint;
			int width = getWidth();
			int height = getHeight();
			int tileWidth = mTextureWidth;
			int tileHeight = mTextureHeight;
			for (int x = 0; x < width; x += tileWidth) {
				for (int y = 0; y < height; y += tileHeight) {
					canvas.drawBitmap(texture, x, y, texturePaint);
				}
			}
		}
		super.draw(canvas);
	}

	@Override
	public void onDragEnter(DragSource dragSource, View view, int x, int y,
			int xOffset, int yOffset, Object dragInfo, List<View> alternateViews) {
	}

	@Override
	public void onDragExit(DragSource dragSource, View view, int x, int y,
			int xOffset, int yOffset, Object dragInfo, List<View> alternateViews, boolean success) {
	}

	/**
	 * Any move of a drag from this list leaves the drawer. A normal app closes all applications
	 * and restarts the drag on the dockspace with index -1, while a service-only entry just ends
	 * the drag.
	 */
	@Override
	public void onDragMoved(DragSource dragSource, View view, int x, int y,
			int xOffset, int yOffset, Object dragInfo, List<View> alternateViews) {
		if (!((AppInfo) dragInfo).serviceOnly) {
			Launcher.thisInstance.closeAllApplications();
			Launcher.thisInstance.getDockspace().onDragStart(this, dragSource, dragInfo, -1);
		} else {
			Launcher.thisInstance.mDragLayer.endDrag();
		}
	}

	@Override
	public void onDragOver(DragSource dragSource, View view, int x, int y,
			int xOffset, int yOffset, Object dragInfo, List<View> alternateViews) {
	}

	@Override
	public void onDragStart(DragSource dragSource, View view, int x, int y,
			int xOffset, int yOffset, Object dragInfo, List<View> alternateViews) {
	}

	@Override
	public void onDrop(DragSource dragSource, View view, int x, int y, int xOffset,
			int yOffset, Object dragInfo, List<View> alternateViews, boolean success) {
	}

	@Override
	public void onDropCompleted(View view, boolean success) {

	}

	/**
	 * Registers this view for taps and long presses. onFinishInflate runs only when the view comes
	 * from a layout, so an instance built in code gets no listeners here.
	 */
	@Override
	protected void onFinishInflate() {
		setOnItemClickListener(this);
		setOnItemLongClickListener(this);
	}

	/**
	 * The launch animation starts before the entry type is checked, so it also plays for
	 * service-only entries, which only get a toast.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Launcher.thisInstance.animateLaunch(view);
		AppInfo info = (AppInfo) parent.getItemAtPosition(position);
		if (!info.serviceOnly)
			Launcher.thisInstance.startFromDrawerSafely(info.intent);
		else
			Toast.makeText(getContext(), R.string.cant_run_services, Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Returning false outside touch mode leaves the long press to default handling instead of
		// starting a drag.
		if (!view.isInTouchMode()) {
			return false;
		}
		final AppInfo appInfo = (AppInfo) parent.getItemAtPosition(position);
		// Drop targets therefore receive a separate AppInfo object, not the one held by the list's
		// adapter.
		final AppInfo spawn = new AppInfo(appInfo);
		// drag a copy of the entry
		mDragger.startDrag(view, this, spawn, DragController.DRAG_ACTION_COPY);
		// Returning true consumes the long press, so no item click follows it.
		return true;
	}

	@Override
	public void setDragger(DragController dragger) {
		mDragger = dragger;
	}

	static File dataDirectory = Environment.getDataDirectory();

	/**
	 * Loads the themed tray pattern. Only a BitmapDrawable can be tiled, so any other drawable
	 * leaves the current texture, if there is one, in place.
	 */
	void skin(ThemeManager manager) {
		Drawable background = manager.getDrawable("pattern_tray_background", R.drawable.pattern_tray_background);
		if (background instanceof BitmapDrawable) {
			mTexture = ((BitmapDrawable) background).getBitmap();
			mTextureWidth = mTexture.getWidth();
			mTextureHeight = mTexture.getHeight();
			mTexturePaint = new Paint();
			mTexturePaint.setDither(false);
		}
	}

}
