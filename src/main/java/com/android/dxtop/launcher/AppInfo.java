/*
 * Represents one launcher entry, either an installed app or a shortcut, and carries its launch
 * intent, size stats, running and service flags, install time, hidden flag and drawer category.
 * Identity comes from a key built once from package name, title and id, and that key drives
 * equals, hashCode and toString. buildIcon resolves the drawable: application entries go through
 * the model's app cache, and other entries go through their icon resource, with the platform
 * default icon as the last resort. The class also writes title and intent to database rows, opens
 * the app's size info or store page, and offers a kill-processes action.
 */
package com.android.dxtop.launcher;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.dxtop.launcher.LauncherSettings.Favorites;

import java.util.ArrayList;

public class AppInfo extends ItemInfo {
  public Intent intent;
  PackageStats packageStats;
  String packageName;
  String name;
  boolean running;
  boolean service;
  boolean serviceOnly;
  public long apkDate;
  boolean hidden = false;
  /**
   * Filled lazily by hashCode() and never cleared. A later change to packageName, title or id
   * therefore leaves both the hash and equality on the old key.
   */
  private Integer hashCode = null;
  private String hashCodeString = null;
  String category = ""; // Category under which to group apps

  static final String HIDDEN_APP_PREFIX = "Hidden: ";

  /**
   * A new entry starts as a shortcut. setActivity later switches it to an application, and that
   * switch changes the path buildIcon takes.
   */
  AppInfo() {
    itemType = Favorites.ITEM_TYPE_SHORTCUT;
  }

  /**
   * Copies every field except the two key caches, so the copy builds its own key on first use. The
   * intent is duplicated, but packageStats is shared with the source.
   */
  public AppInfo(AppInfo info) {
    super(info);
    intent = new Intent(info.intent);
    name = info.name;
    packageName = info.packageName;
    running = info.running;
    service = info.service;
    serviceOnly = info.serviceOnly;
    packageStats = info.packageStats;
    apkDate = info.apkDate;
    hidden = info.hidden;
    category = info.category;
  }

  /**
   * On SDK 8 and up this skips the dialog and calls launcher.killAll(true, true, true) at once.
   * Below that, it shows a dialog with four choices, and each choice passes a different pair of
   * true flags with one false, except the second choice, which passes all three as true.
   */
  static void killAll(final Launcher launcher) {
    if (Launcher.SDK_VERSION >= 8) {
      launcher.killAll(true, true, true);
    } else {
      View killAllView = View.inflate(launcher, R.layout.application_list, null);
      Drawable icon =
          launcher.getAndroidDrawable("ic_menu_close_clear_cancel",
              android.R.drawable.ic_menu_close_clear_cancel,
              R.drawable.ic_menu_close_clear_cancel);
      AlertDialog.Builder builder = new AlertDialog.Builder(launcher);
      builder.setView(killAllView);
      builder.setTitle(R.string.kill_process);
      builder.setIcon(icon);
      builder.setCancelable(true);

      // Choices follow the order of the items added below
      DialogInterface.OnClickListener lForceStop = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();

          // which is the tapped row's position in titles. For example, the second row (index 1)
          // makes the same killAll(true, true, true) call that newer SDKs make directly.
          if (which == 0) {
            launcher.killAll(true, true, false);
          } else if (which == 1) {
            launcher.killAll(true, true, true);
          } else if (which == 2) {
            launcher.killAll(true, false, true);
          } else if (which == 3) {
            launcher.killAll(false, true, true);
          }

          launcher.toast(launcher.getString(R.string.killed_all_done), Toast.LENGTH_SHORT);
        }
      };
      ArrayList<ContextMenuAdapter.Item> titles = new ArrayList<ContextMenuAdapter.Item>();
      titles.add(new ContextMenuAdapter.Item(launcher.getString(
          R.string.killed_all_no_widgets_action), null));
      titles.add(new ContextMenuAdapter.Item(launcher.getString(R.string.killed_all_action), null));
      titles.add(new ContextMenuAdapter.Item(launcher.getString(R.string.killed_all_apps_action),
          null));
      titles.add(new ContextMenuAdapter.Item(launcher.getString(
          R.string.killed_all_services_action), null));

      ContextMenuAdapter contextMenuAdapter = new ContextMenuAdapter(launcher, titles);
      builder.setAdapter(contextMenuAdapter, lForceStop);

      builder.create().show();
    }
  }

  /**
   * A custom icon is returned untouched. Otherwise the result comes from the app cache for
   * application entries or from iconResource for shortcuts, and bitmaps are rewrapped as
   * IconBitmapDrawable. Any exception on the way, such as an unknown package, ends in the flagged
   * default icon.
   */
  Drawable buildIcon(Launcher launcher) {
    Drawable rVal = icon;
    if (!customIcon) {
      PackageManager packageManager = launcher.getPackageManager();
      try {
        if (itemType == Favorites.ITEM_TYPE_APPLICATION) {
          // On a cache miss, getAppInfo with true builds a fresh entry, and only its icon is kept.
          AppInfo appInfoTemp = Launcher.sModel.getAppFromCache(intent.getComponent());
          if (appInfoTemp == null) {
            appInfoTemp = Launcher.sModel.getAppInfo(launcher, packageManager, intent, true);
            rVal = appInfoTemp.icon;
          } else {
            rVal = appInfoTemp.icon;
            // A reloader whose inner icon is missing or is itself a reloader is refilled from a
            // fresh getAppInfo. Storing the new icon back into it lets later calls take the
            // shorter branch.
            if (rVal instanceof IconReloaderDrawable) {
              IconReloaderDrawable iconReloaderDrawable = (IconReloaderDrawable) appInfoTemp.icon;

              if (iconReloaderDrawable.icon != null
                  && !(iconReloaderDrawable.icon instanceof IconReloaderDrawable)) {
                rVal = iconReloaderDrawable.icon;
              } else {
                appInfoTemp = Launcher.sModel.getAppInfo(launcher, packageManager, intent, true);
                rVal = appInfoTemp.icon;
                iconReloaderDrawable.icon = rVal;
              }
            } else if (rVal == null) {
              // Not sure how this happens sometimes sometimes.
              appInfoTemp = Launcher.sModel.getAppInfo(launcher, packageManager, intent, true);
              rVal = appInfoTemp.icon;
            }
          }
        } else {
          // Shortcut path: try the launcher's own icon lookup first. Its exceptions are swallowed
          // so the next fallbacks still run.
          rVal = null;
          try {
            rVal = launcher.getIcon(iconResource.resourceName, iconResource.packageName);
          } catch (Exception e) {
          }
          // A plain default activity icon counts as a miss, so the component icon and then a
          // resource lookup by name are tried. Only icons found by these fallbacks are
          // thumbnailed.
          if (rVal == null || rVal == packageManager.getDefaultActivityIcon()) {
            try {
              rVal =
                  packageManager.getActivityIcon(new ComponentName(iconResource.packageName,
                      iconResource.resourceName));
            } catch (Exception e) {
            }
            // Fall back to looking the drawable up in the package's resources
            if (rVal == null) {
              // An unknown package throws here and lands in the outer catch.
              Resources r = packageManager.getResourcesForApplication(iconResource.packageName);
              int identifier =
                  r.getIdentifier(iconResource.resourceName, null, null);
              rVal = r.getDrawable(identifier);
            }

            if (rVal != null) {
              rVal = Utilities.createIconThumbnail(rVal);
            }
          }
        }
        // Wrap plain bitmaps in an IconBitmapDrawable
        if (rVal instanceof BitmapDrawable) {
          rVal = new IconBitmapDrawable(((BitmapDrawable) rVal).getBitmap());
        }
      } catch (Exception e) {
        // The platform default icon (adaptive on newer platforms) is drawn on a bitmap first.
        BitmapDrawable defaultIcon =
            (BitmapDrawable) Utilities.createIconThumbnail(packageManager.getDefaultActivityIcon());
        // The flag lets callers tell a defaulted icon from a real one.
        rVal = new IconBitmapDrawable(defaultIcon.getBitmap());
        ((IconBitmapDrawable) rVal).defaultApp = true;
        Log.i("dxIcon", "buildIcon: Defaulted: " + intent, e);
      }
    }
    return rVal;
  }

  @Override
  public boolean equals(Object object) {
    // Equality follows the cached key of package name, title and id.
    return object instanceof AppInfo && hashCodeString().equals(((AppInfo) object).hashCodeString());
  }

  String getIntentClassName() {
    if (intent == null || intent.getComponent() == null) {
      return null;
    } else {
      return intent.getComponent().getClassName();
    }
  }

  String getIntentPackageName() {
    if (intent == null || intent.getComponent() == null) {
      return null;
    } else {
      return intent.getComponent().getPackageName();
    }
  }

  @Override
  public int hashCode() {
    // Computed once from the key string and reused after that.
    if (hashCode == null) {
      hashCode = hashCodeString().hashCode();
    }
    return hashCode;
  }

  public String hashCodeString() {
    // For example, packageName "com.example", title "Mail" and id 5 give "com.example:Mail:5". A
    // null part shows up as the text "null".
    if (hashCodeString == null) hashCodeString = packageName + ":" + title + ":" + id;
    return hashCodeString;
  }

  /**
   * Asks the package manager for the package's size asynchronously, and the observer handles the
   * result. If the request throws, the user gets a short activity-not-found toast instead.
   */
  void launchAppInfo(Context context) {
    try {
      final String packageName = getIntentPackageName();

      ItemInfo.PackageStatsObserver observer =
          new ItemInfo.PackageStatsObserver(context, packageName);
      context.getPackageManager().getPackageSizeInfo(packageName, observer);
    } catch (Exception e) {
      Toast.makeText(context, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
    }
  }

  void launchMarketItem(Context context) {
    try {
      Launcher.openSkuMarketToPackagenameDefaultMarket(context, getIntentPackageName());
    } catch (Exception e) {
      Toast.makeText(context, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Adds title and intent to the base columns. The intent is stored as its URI string, and a null
   * title or intent is stored as null.
   */
  @Override
  void onAddToDatabase(ContentValues values) {
    super.onAddToDatabase(values);
    String titleStr = title != null ? title.toString() : null;
    values.put("title", titleStr);

    final String uri = intent != null ? intent.toURI() : null;
    values.put("intent", uri);
  }

  /**
   * Builds a MAIN/LAUNCHER intent for the component. setFlags replaces any earlier flags. The
   * entry also becomes an application, so buildIcon will use the app cache.
   */
  final void setActivity(ComponentName className, int launchFlags) {
    intent = new Intent(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_LAUNCHER);
    intent.setComponent(className);
    intent.setFlags(launchFlags);
    itemType = Favorites.ITEM_TYPE_APPLICATION;
  }

  @Override
  public String toString() {
    return hashCodeString();
  }

}
