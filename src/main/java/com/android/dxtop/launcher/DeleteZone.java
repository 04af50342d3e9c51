/*
 * Acts as a drop target that accepts every drag and removes the dropped item. Items dragged from
 * all apps have no container, so dropping one opens its app size info instead of deleting
 * anything. Other items are removed from the desktop or from their source folder in the model. A
 * dropped folder also loses its contents' rows, and a dropped widget releases its host id. The
 * item's own database row is deleted last. skin() must run before any drag, because the enter and
 * exit highlights use the transition it installs.
 */
package com.android.dxtop.launcher;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.dxtop.launcher.LauncherSettings.Favorites;

import java.util.List;

public class DeleteZone extends FrameLayout implements DropTarget {
  private static final int TRANSITION_DURATION = 250;

  private boolean mTrashMode;
  private ImageView imageView;

  private TransitionDrawable mTransition;

  public DeleteZone(Context context) {
    super(context);
  }

  public DeleteZone(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public DeleteZone(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    final TypedArray a =
        context.obtainStyledAttributes(attrs, R.styleable.DeleteZone, defStyle, 0);
    a.recycle();
  }

  public boolean acceptDrop(DragSource source, View v, int x, int y, int xOffset, int yOffset, Object dragInfo,
      List<View> cells, boolean drop) {
    // Accepts any item at any position.
    return true;
  }

  boolean isTrashMode() {
    return mTrashMode;
  }

  public void onDragEnter(DragSource source, View v, int x, int y, int xOffset, int yOffset, Object dragInfo,
      List<View> cells) {
    // Each enter first resets the transition and then animates it over 250 ms. onDragExit reverses
    // the direction again.
    mTransition.resetTransition();
    mTransition.reverseTransition(TRANSITION_DURATION);
  }

  public void onDragExit(DragSource source, View v, int x, int y, int xOffset, int yOffset, Object dragInfo,
      List<View> cells, boolean accepted) {
    mTransition.reverseTransition(TRANSITION_DURATION);
  }

  public void onDragMoved(DragSource source, View v, int x, int y, int xOffset, int yOffset, Object dragInfo,
      List<View> cells) {
  }

  public void onDragOver(DragSource source, View v, int x, int y, int xOffset, int yOffset, Object dragInfo,
      List<View> cells) {
  }

  public void onDragStart(DragSource source, View v, int x, int y, int xOffset, int yOffset, Object dragInfo,
      List<View> cells) {
  }

  public void onDrop(DragSource source, View v, int x, int y, int xOffset, int yOffset, Object dragInfo,
      List<View> cells, boolean drop) {
    ItemInfo info = (ItemInfo) dragInfo;
    LauncherModel model = Launcher.getModel();
    // No container means the drag began in all apps, so the item is an AppInfo and is only
    // inspected, never deleted.
    if (info.container == ItemInfo.NO_ID) {
      // the drag started from all apps:
      ((AppInfo) dragInfo).launchAppInfo(Launcher.thisInstance);
    } else {
      // item has been delete from container
      if (info.container == Favorites.CONTAINER_DESKTOP) {
        if (info.isAppWidget()) {
          model.removeDesktopAppWidget((LauncherAppWidgetInfo) info);
        } else {
          model.removeDesktopItem(info);
        }
      } else if (source instanceof UserFolder) {
        // The item is in an UserFolder
        UserFolderInfo userFolderInfo = (UserFolderInfo) ((UserFolder) source).getInfo();
        // The folder's info comes from the drag source, not from the dropped item.
        model.removeUserFolderItem(userFolderInfo, info);
      }
      // If we actually want to delete the folder attempt
      if (info instanceof UserFolderInfo) {
        UserFolderInfo userFolderInfo = (UserFolderInfo) info;
        LauncherModel.deleteUserFolderContentsFromDatabase(Launcher.thisInstance, userFolderInfo);
        model.removeUserFolder(userFolderInfo);
      } else if (info.isAppWidget()) {
        final LauncherAppWidgetInfo launcherInfo = (LauncherAppWidgetInfo) info;
        // The host may not exist yet, and in that case the widget id is left as it is.
        if (Launcher.thisInstance.mAppWidgetHost != null) {
          Launcher.thisInstance.mAppWidgetHost.deleteAppWidgetId(launcherInfo.appWidgetId);
        }
      }
      // Runs for every item that had a container, including folders and widgets.
      LauncherModel.deleteItemFromDatabase(Launcher.thisInstance, info);
    }
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

  }

  /**
   * Installs the themed icon and the transition background. onDragEnter and onDragExit need the
   * transition that this sets.
   */
  void skin(ThemeManager themeManager) {
  imageView = (ImageView) this.findViewById(R.id.delete_zone_image);
  mTransition = (TransitionDrawable) themeManager.getDrawableNoRootInflator("delete_zone_selector", R.drawable.delete_zone_selector);
  imageView.setImageDrawable(themeManager.getDrawableNoRootInflator("ic_delete", R.drawable.ic_delete));
  imageView.setBackgroundDrawable(mTransition);
  }
}
