/*
 * Keeps the launcher's in-memory state in step with the package manager and the favorites
 * provider. startLoader runs the app loader, then the desktop loader, then has the Launcher bind;
 * package broadcasts rerun or trim the app lists. mApplications, its sorted copy and the recent
 * list are shared with adapters that are rebuilt whenever Launcher.thisInstance changes, and
 * applicationsChanged must follow any change to those lists. mAppInfoCache keeps the AppInfo
 * instances across reloads so flags, sizes and icons stay on the same objects; it is the only
 * state read under a lock. The static helpers write favorites rows and keep an item's position
 * fields equal to its row.
 */
package com.android.dxtop.launcher;

import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.android.dxtop.launcher.LauncherSettings.Favorites;
import com.android.dxtop.launcher.database.DatabaseApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * The launcher's data. The drawers' apps come from the package manager (with their categories and
 * hidden state from DatabaseApp) and fill the ApplicationsAdapter and CategoryAdapter kept here.
 * The desktop's items, folders and widgets come from LauncherProvider. Both loaders run on the
 * calling (UI) thread; icons load later, through IconReloaderDrawable.
 */
class LauncherModel {
	private static final String TAG = "dxTop";

	/** Apps by title, ignoring case. */
	static final Comparator<AppInfo> mAppSorter = new Comparator<AppInfo>() {
		public int compare(AppInfo a, AppInfo b) {
			// String.valueOf turns a null title into the text "null", so such an app sorts as that
			// word instead of throwing.
			return String.valueOf(a.title).compareToIgnoreCase(String.valueOf(b.title));
		}
	};

	/** The drawers' apps: the visible ones, or the hidden ones when Launcher.mHideShowState is -1. */
	private final ArrayList<AppInfo> mApplications = new ArrayList<AppInfo>();
	/** mApplications in the order of the list view. */
	private final ArrayList<AppInfo> mApplicationsList = new ArrayList<AppInfo>();
	/**
	 * Apps of recent tasks first, then the other running ones, each once.
	 */
	private final ArrayList<AppInfo> mRecentApplications = new ArrayList<AppInfo>();
	/**
	 * These three adapters are replaced by ownAdapter whenever they belong to an earlier Launcher.
	 */
	private ApplicationsAdapter mApplicationsAdapter;
	private ApplicationsAdapter mApplicationsListAdapter;
	private ApplicationsAdapter mRecentAdapter;
	private CategoryAdapter mCategoryAdapter;
	/**
	 * CategoryAdapter is built without a context, so the Launcher it was made for is recorded here
	 * to detect a new instance.
	 */
	private Launcher mCategoryAdapterOwner;
	/**
	 * Set by the app loader, cleared only by releaseApplications.
	 */
	private boolean mApplicationsLoaded;

	/** Every launchable activity seen, hidden or not. */
	private final HashMap<ComponentName, AppInfo> mAppInfoCache = new HashMap<ComponentName, AppInfo>();

	/** Desktop and dock items, widgets included. */
	private final ArrayList<ItemInfo> mDesktopItems = new ArrayList<ItemInfo>();
	/**
	 * Keyed by row id; holds user and live folders, and a user folder can appear here before its
	 * own row is read.
	 */
	private final HashMap<Long, FolderInfo> mFolders = new HashMap<Long, FolderInfo>();
	private boolean mDesktopItemsLoaded;

	// ---------------------------------------------------------------- loading

	/**
	 * Loads the drawers' apps and, unless they are loaded and reload is false, the desktop's
	 * items; then calls launcher.onDesktopItemsLoaded(), which binds getDesktopItems().
	 */
	void startLoader(Launcher launcher, boolean reload) {
		startApplicationsLoader(launcher);
		loadUserItems(reload, launcher);
		// Called even when loadUserItems returned early, so a new Launcher rebinds the items
		// already loaded.
		launcher.onDesktopItemsLoaded();
	}

	// ---------------------------------------------------------------- apps

	/**
	 * Loads the launchable apps into the drawers' adapters.
	 */
	void startApplicationsLoader(Launcher launcher) {
		final PackageManager packageManager = launcher.getPackageManager();
		final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Flags 0: every package's launcher activities, hidden ones included.
		final List<ResolveInfo> apps = packageManager.queryIntentActivities(mainIntent, 0);

		final DatabaseApp db = new DatabaseApp(launcher);
		final HashMap<String, String> categories = db.getCategories();
		final HashSet<String> hidden = db.getHiddenApps();
		// The database is read once per load and closed before the loop; lookups use the flattened
		// component name.
		db.close();

		final ActivityManager am = (ActivityManager) launcher.getSystemService(Context.ACTIVITY_SERVICE);
		final HashSet<String> running = runningPackages(am, true, false);
		// Two separate sets so app.running and app.service can differ for the same package.
		final HashSet<String> services = runningPackages(am, false, true);

		final boolean showHidden = Launcher.mHideShowState == -1;
		// Only the list is cleared; cached AppInfo objects are reused, keeping sizes and icons
		// already obtained.
		mApplications.clear();
		for (ResolveInfo info : apps) {
			final ComponentName name = new ComponentName(info.activityInfo.applicationInfo.packageName,
					info.activityInfo.name);
			AppInfo app;
			// Locked because the cache is also read and trimmed through the other cache methods;
			// new entries are made without an icon, which IconReloaderDrawable supplies later.
			synchronized (mAppInfoCache) {
				app = mAppInfoCache.get(name);
				if (app == null) {
					app = makeAppInfo(launcher, packageManager, info.activityInfo, false);
					mAppInfoCache.put(name, app);
				}
			}
			final String key = name.flattenToString();
			// All four flags are set again on each load, so a package no longer in either set or
			// in DatabaseApp loses them.
			app.hidden = hidden.contains(key);
			app.category = categories.get(key);
			app.running = running.contains(app.packageName);
			app.service = services.contains(app.packageName);
			try {
				// The size arrives later through SizeObserver, so a size sort right after loading
				// can still see packageStats null.
				packageManager.getPackageSizeInfo(app.packageName, new SizeObserver(app));
			} catch (Exception e) {
				// the platform refuses size queries: the list shows no size
			}
			// Keeps only the kind the drawers show: with showHidden false an app marked hidden is
			// skipped, with true only the hidden ones stay.
			if (app.hidden == showHidden) {
				mApplications.add(app);
			}
		}
		Collections.sort(mApplications, mAppSorter);

		// recent: the apps of the recent tasks, then the other running ones
		mRecentApplications.clear();
		// Up to 20 tasks; a task whose base component is not in the cache (not a launcher
		// activity, or none) is skipped.
		for (ActivityManager.RecentTaskInfo task : am.getRecentTasks(20, 0)) {
			final AppInfo app = task.baseIntent != null ? getAppFromCache(task.baseIntent.getComponent()) : null;
			// Entries come from the cache, so the same app is the same instance and contains finds
			// it.
			if (app != null && !mRecentApplications.contains(app)) {
				mRecentApplications.add(app);
			}
		}
		// Running apps are taken from mApplications only, so they are of the kind the drawers
		// show.
		for (AppInfo app : mApplications) {
			if ((app.running || app.service) && !mRecentApplications.contains(app)) {
				mRecentApplications.add(app);
			}
		}

		// Set before applicationsChanged, and icons are requested only after every adapter has
		// been notified.
		mApplicationsLoaded = true;
		applicationsChanged();
		IconReloaderDrawable.loadIcons();
	}

	/** The packages of the running processes (apps) and of the running services (services). */
	static HashSet<String> runningPackages(ActivityManager am, boolean apps, boolean services) {
		final HashSet<String> packages = new HashSet<String>();
		// getRunningAppProcesses can return null, hence the check below; one process can list
		// several packages.
		final List<ActivityManager.RunningAppProcessInfo> processes = apps ? am.getRunningAppProcesses() : null;
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				if (process.pkgList != null) {
					Collections.addAll(packages, process.pkgList);
				}
			}
		}
		if (services) {
			// At most 100 services are asked for.
			for (ActivityManager.RunningServiceInfo service : am.getRunningServices(100)) {
				packages.add(service.service.getPackageName());
			}
		}
		return packages;
	}

	/**
	 * Refills the list and category adapters from the loaded apps and notifies all adapters.
	 */
	private void applicationsChanged() {
		getApplicationsAdapter().mSections = null;
		getApplicationsAdapter().notifyDataSetChanged();
		getRecentApplicationsAdapter().notifyDataSetChanged();
		// sortApplicationsList rebuilds the list copy and notifies its own adapter; the category
		// adapter is refilled from mApplications.
		sortApplicationsList();
		fillCategories(getCategoryAdapter()).notifyDataSetChanged();
	}

	/**
	 * Orders the list adapter for Launcher.mAllAppsViewMode: newest first (1), largest first (2),
	 * else by title. The Launcher calls it when that mode changes.
	 */
	void sortApplicationsList() {
		// Reads Launcher.thisInstance, so a Launcher must exist when this runs.
		final int mode = Launcher.thisInstance.mAllAppsViewMode;
		mApplicationsList.clear();
		// A copy, so mApplications keeps title order for the grid and categories; any mode other
		// than 1 or 2 leaves the copy in that order.
		mApplicationsList.addAll(mApplications);
		if (mode == 1) {
			Collections.sort(mApplicationsList, new Comparator<AppInfo>() {
				public int compare(AppInfo a, AppInfo b) {
					// b before a gives descending order: apkDate 200 comes before 100, and an
					// unknown date (0) comes last.
					return Long.compare(b.apkDate, a.apkDate);
				}
			});
		} else if (mode == 2) {
			Collections.sort(mApplicationsList, new Comparator<AppInfo>() {
				public int compare(AppInfo a, AppInfo b) {
					// Descending size; apps with no stats yet give -1 and sort last, and the
					// stable sort keeps title order among ties.
					return Long.compare(size(b), size(a));
				}
			});
		}
		getApplicationsListAdapter().notifyDataSetChanged();
	}

	private static long size(AppInfo app) {
		// Code plus data bytes, for example 3 MB code and 1 MB data give 4 MB; -1 when no stats
		// have arrived.
		return app.packageStats == null ? -1 : app.packageStats.codeSize + app.packageStats.dataSize;
	}

	boolean isApplicationsLoaded() {
		return mApplicationsLoaded;
	}

	/*
	 * The adapters belong to the current Launcher: a new Launcher instance gets new ones.
	 */

	/** The drawers' grid of the loaded apps, by title. */
	ApplicationsAdapter getApplicationsAdapter() {
		return mApplicationsAdapter = ownAdapter(mApplicationsAdapter, mApplications, false, false);
	}

	/** The drawers' list of the loaded apps, ordered by sortApplicationsList. */
	ApplicationsAdapter getApplicationsListAdapter() {
		return mApplicationsListAdapter = ownAdapter(mApplicationsListAdapter, mApplicationsList, true, false);
	}

	/** Recent and running apps. */
	ApplicationsAdapter getRecentApplicationsAdapter() {
		return mRecentAdapter = ownAdapter(mRecentAdapter, mRecentApplications, false, true);
	}

	/** The adapter, or a new one over apps when it belongs to an earlier Launcher. */
	private static ApplicationsAdapter ownAdapter(ApplicationsAdapter adapter, ArrayList<AppInfo> apps, boolean list,
			boolean recent) {
		// Compares the adapter's context by identity with the current Launcher; a recreated
		// Launcher gets fresh adapters over the same shared lists.
		if (adapter == null || adapter.getContext() != Launcher.thisInstance) {
			adapter = new ApplicationsAdapter(Launcher.thisInstance, apps, list, recent, false);
		}
		return adapter;
	}

	/** The loaded apps grouped by category, the uncategorized ones under null. */
	CategoryAdapter getCategoryAdapter() {
		// The new adapter starts from an empty map and is filled from mApplications at once.
		if (mCategoryAdapter == null || mCategoryAdapterOwner != Launcher.thisInstance) {
			mCategoryAdapter = fillCategories(new CategoryAdapter(new HashMap<String, ArrayList<AppInfo>>()));
			mCategoryAdapterOwner = Launcher.thisInstance;
		}
		return mCategoryAdapter;
	}

	private CategoryAdapter fillCategories(CategoryAdapter adapter) {
		// Cleared first, so refilling twice never duplicates an app.
		adapter.clear();
		for (AppInfo app : mApplications) {
			adapter.add(app);
		}
		adapter.groupSort();
		return adapter;
	}

	/**
	 * Forgets the loaded apps; the next load reads them afresh.
	 */
	void releaseApplications() {
		// Adapters are emptied before the cache, so after this the next load creates new AppInfo
		// objects with no stored sizes or icons.
		releaseApplicationAdapters();
		synchronized (mAppInfoCache) {
			mAppInfoCache.clear();
		}
		mApplicationsLoaded = false;
	}

	/**
	 * Empties the drawers' adapters until the next load.
	 */
	void releaseApplicationAdapters() {
		// The cache and mApplicationsLoaded are left as they are; only the lists and their
		// adapters go empty.
		mApplications.clear();
		mRecentApplications.clear();
		applicationsChanged();
	}

	/**
	 * A new package: its apps join the drawers.
	 */
	void addPackage(Launcher launcher, String packageName) {
		// Reruns the whole loader; the new package's activities are not cached yet, so they get
		// fresh AppInfo objects.
		startApplicationsLoader(launcher);
	}

	/**
	 * A changed package: its apps are read again.
	 */
	void updatePackage(Launcher launcher, String packageName) {
		// The cache is dropped first so changed labels and activities are read again rather than
		// reused.
		dropPackageFromCache(packageName);
		startApplicationsLoader(launcher);
	}

	/**
	 * Takes a package's apps out of the drawers and the cache.
	 */
	void removePackage(Launcher launcher, String packageName) {
		dropPackageFromCache(packageName);
		removePackage(mApplications, packageName);
		removePackage(mRecentApplications, packageName);
		// Adapters are notified only after both lists are trimmed.
		applicationsChanged();
	}

	private static void removePackage(ArrayList<AppInfo> list, String packageName) {
		final Iterator<AppInfo> apps = list.iterator();
		// The iterator's remove lets matches be dropped while walking the list.
		while (apps.hasNext()) {
			if (packageName.equals(apps.next().packageName)) {
				apps.remove();
			}
		}
	}

	private void dropPackageFromCache(String packageName) {
		synchronized (mAppInfoCache) {
			final Iterator<ComponentName> names = mAppInfoCache.keySet().iterator();
			while (names.hasNext()) {
				// Removing through the keySet iterator takes the whole map entry away.
				if (packageName.equals(names.next().getPackageName())) {
					names.remove();
				}
			}
		}
	}

	AppInfo getAppFromCache(ComponentName name) {
		synchronized (mAppInfoCache) {
			return mAppInfoCache.get(name);
		}
	}

	void dropAppFromCache(ComponentName name) {
		synchronized (mAppInfoCache) {
			mAppInfoCache.remove(name);
		}
	}

	/**
	 * A new AppInfo for the activity the intent resolves to, or null when none does; with
	 * loadIcon its icon is loaded now, else it loads later. It goes into the cache unless the
	 * activity is there already.
	 */
	AppInfo getAppInfo(Launcher launcher, PackageManager packageManager, Intent intent, boolean loadIcon) {
		final ResolveInfo info = packageManager.resolveActivity(intent, 0);
		if (info == null || info.activityInfo == null) {
			return null;
		}
		final AppInfo app = makeAppInfo(launcher, packageManager, info.activityInfo, loadIcon);
		// An entry already cached is kept, so the returned app may be a different instance from
		// the one getAppFromCache returns.
		synchronized (mAppInfoCache) {
			final ComponentName name = app.intent.getComponent();
			if (!mAppInfoCache.containsKey(name)) {
				mAppInfoCache.put(name, app);
			}
		}
		return app;
	}

	private static AppInfo makeAppInfo(Launcher launcher, PackageManager packageManager,
			ActivityInfo activityInfo, boolean loadIcon) {
		final AppInfo app = new AppInfo();
		app.title = activityInfo.loadLabel(packageManager);
		// Falls back to the activity's class name so the title is never null here.
		if (app.title == null) {
			app.title = activityInfo.name;
		}
		app.packageName = activityInfo.applicationInfo.packageName;
		app.name = activityInfo.name;
		// New-task and reset-if-needed flags, so the app opens in its own task at its root state.
		app.setActivity(new ComponentName(app.packageName, activityInfo.name),
				Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		try {
			// When the package is not found apkDate stays 0, which sorts last by newest.
			app.apkDate = packageManager.getPackageInfo(app.packageName, 0).firstInstallTime;
		} catch (PackageManager.NameNotFoundException e) {
		}
		app.icon = loadIcon ? launcher.getIcon(packageManager, activityInfo) : new IconReloaderDrawable(app);
		app.filtered = true;
		return app;
	}

	/**
	 * Keeps the app's package size for the list by size.
	 */
	private static class SizeObserver extends IPackageStatsObserver.Stub {
		private final AppInfo mApp;

		SizeObserver(AppInfo app) {
			mApp = app;
		}

		/**
		 * Binder callback; a failed query keeps any stats set earlier.
		 */
		public void onGetStatsCompleted(PackageStats stats, boolean succeeded) {
			if (succeeded && stats != null) {
				mApp.packageStats = stats;
			}
		}
	}

	// ---------------------------------------------------------------- categories and hidden apps

	/**
	 * Stores the app's category ("" or null: none) and moves it to that group.
	 */
	void setCategory(AppInfo info, String category) {
		// "" becomes null so the database and the adapter see a single value for no category.
		if (category != null && category.length() == 0) {
			category = null;
		}
		final ComponentName name = info.intent.getComponent();
		final DatabaseApp db = new DatabaseApp(Launcher.thisInstance);
		db.setCategory(name.flattenToString(), category);
		db.close();

		// Both the given object and the cached one are updated, since getAppInfo can hand out an
		// object that is not the cached one.
		info.category = category;
		AppInfo app = getAppFromCache(name);
		if (app == null) {
			app = info;
		}
		final CategoryAdapter categoryAdapter = getCategoryAdapter();
		categoryAdapter.remove(app);
		app.category = category;
		// Re-added only when it is among the loaded apps, so an app of the kind the drawers do not
		// show stays out of the groups.
		if (mApplications.contains(app)) {
			categoryAdapter.add(app);
		}
		categoryAdapter.groupSort();
		categoryAdapter.notifyDataSetChanged();
	}

	/**
	 * Renames a category; to "" (or null) empties it into the unnamed group.
	 */
	void renameCategory(Launcher launcher, String oldCategory, String newCategory) {
		if (newCategory != null && newCategory.length() == 0) {
			newCategory = null;
		}
		final DatabaseApp db = new DatabaseApp(launcher);
		db.renameCategory(oldCategory, newCategory);
		db.close();
		for (AppInfo app : mApplications) {
			// oldCategory must not be null; apps with no category are never matched.
			if (oldCategory.equals(app.category)) {
				app.category = newCategory;
			}
		}
		getCategoryAdapter().renameCategory(oldCategory, newCategory);
	}

	/**
	 * Stores whether the app is hidden; it leaves the drawers, which show the other kind.
	 */
	void setHidden(Launcher launcher, AppInfo info, boolean hidden) {
		final ComponentName name = info.intent.getComponent();
		final DatabaseApp db = new DatabaseApp(launcher);
		db.setHidden(name.flattenToString(), hidden);
		db.close();

		info.hidden = hidden;
		AppInfo app = getAppFromCache(name);
		if (app == null) {
			app = info;
		}
		app.hidden = hidden;
		// Leaves the lists only when its new state differs from the kind shown: hiding an app
		// while visible apps are shown gives true != false and removes it. An app that becomes
		// shown joins only at the next load; a remove that finds nothing skips the refresh.
		if (hidden != (Launcher.mHideShowState == -1) && mApplications.remove(app)) {
			mRecentApplications.remove(app);
			applicationsChanged();
		}
	}

	// ---------------------------------------------------------------- desktop

	/**
	 * Reads the desktop's items from the provider (the first run fills it with the default
	 * workspace), unless they are loaded and reload is false.
	 */
	void loadUserItems(boolean reload, Launcher launcher) {
		// Returns before clearing, so the loaded items stay as they are.
		if (mDesktopItemsLoaded && !reload) {
			return;
		}
		mDesktopItems.clear();
		mFolders.clear();

		final ContentResolver cr = launcher.getContentResolver();
		final Cursor c = cr.query(Favorites.getContentUri(launcher), null, null, null, null);
		// With no cursor the lists stay empty and mDesktopItemsLoaded is not set, so the next call
		// tries again.
		if (c == null) {
			return;
		}
		try {
			// A missing column throws here, outside the per-row catch; the finally below still
			// closes the cursor.
			final int idIndex = c.getColumnIndexOrThrow(Favorites._ID);
			final int titleIndex = c.getColumnIndexOrThrow(Favorites.TITLE);
			final int intentIndex = c.getColumnIndexOrThrow(Favorites.INTENT);
			final int containerIndex = c.getColumnIndexOrThrow(Favorites.CONTAINER);
			final int screenIndex = c.getColumnIndexOrThrow(Favorites.SCREEN);
			final int cellXIndex = c.getColumnIndexOrThrow(Favorites.CELLX);
			final int cellYIndex = c.getColumnIndexOrThrow(Favorites.CELLY);
			final int spanXIndex = c.getColumnIndexOrThrow(Favorites.SPANX);
			final int spanYIndex = c.getColumnIndexOrThrow(Favorites.SPANY);
			final int itemTypeIndex = c.getColumnIndexOrThrow(Favorites.ITEM_TYPE);
			final int appWidgetIdIndex = c.getColumnIndexOrThrow(Favorites.APPWIDGET_ID);
			final int iconTypeIndex = c.getColumnIndexOrThrow(Favorites.ICON_TYPE);
			final int iconPackageIndex = c.getColumnIndexOrThrow(Favorites.ICON_PACKAGE);
			final int iconResourceIndex = c.getColumnIndexOrThrow(Favorites.ICON_RESOURCE);
			final int iconIndex = c.getColumnIndexOrThrow(Favorites.ICON);
			final int uriIndex = c.getColumnIndexOrThrow(Favorites.URI);
			final int displayModeIndex = c.getColumnIndexOrThrow(Favorites.DISPLAY_MODE);

			while (c.moveToNext()) {
				final int itemType = c.getInt(itemTypeIndex);
				final long id = c.getLong(idIndex);
				final String title = c.getString(titleIndex);
				final int spanX = c.getInt(spanXIndex);
				final int spanY = c.getInt(spanYIndex);
				ItemInfo item;
				// Per-row catch: a row that fails, for example on an unparsable intent, is logged
				// and skipped while the rest load.
				try {
					switch (itemType) {
					case Favorites.ITEM_TYPE_APPLICATION:
					case Favorites.ITEM_TYPE_SHORTCUT:
						final AppInfo app = new AppInfo();
						app.itemType = itemType;
						app.intent = Intent.parseUri(c.getString(intentIndex), 0);
						final ComponentName component = app.intent.getComponent();
						if (component != null) {
							app.packageName = component.getPackageName();
							app.name = component.getClassName();
						}
						if (!c.isNull(iconTypeIndex) && c.getInt(iconTypeIndex) == Favorites.ICON_TYPE_RESOURCE) {
							app.iconResource = new Intent.ShortcutIconResource();
							app.iconResource.packageName = c.getString(iconPackageIndex);
							app.iconResource.resourceName = c.getString(iconResourceIndex);
						}
						// The blob is read only for a bitmap icon type; any other row gets an icon
						// queued for loading.
						final byte[] data = c.isNull(iconTypeIndex)
								|| c.getInt(iconTypeIndex) != Favorites.ICON_TYPE_BITMAP ? null : c.getBlob(iconIndex);
						if (data != null) {
							app.icon = new IconBitmapDrawable(BitmapFactory.decodeByteArray(data, 0, data.length));
							app.customIcon = true;
						} else {
							app.icon = new IconReloaderDrawable(app);
							((IconReloaderDrawable) app.icon).queueForLoad(false, false);
						}
						item = app;
						break;
					case Favorites.ITEM_TYPE_USER_FOLDER:
						// The folder's own row picks up the instance its apps may already have
						// created.
						item = getUserFolder(id);
						break;
					case Favorites.ITEM_TYPE_LIVE_FOLDER:
						final LiveFolderInfo liveFolder = new LiveFolderInfo();
						final String intent = c.getString(intentIndex);
						liveFolder.baseIntent = intent != null ? Intent.parseUri(intent, 0) : null;
						final String uri = c.getString(uriIndex);
						liveFolder.uri = uri != null ? Uri.parse(uri) : null;
						liveFolder.displayMode = c.getInt(displayModeIndex);
						// Live folders are registered too, so a later getUserFolder for this id
						// replaces the entry with a new user folder.
						mFolders.put(id, liveFolder);
						item = liveFolder;
						break;
					case Favorites.ITEM_TYPE_APPWIDGET:
						final LauncherAppWidgetInfo appWidget = new LauncherAppWidgetInfo(c.getInt(appWidgetIdIndex));
						final AppWidgetProviderInfo provider = AppWidgetManager.getInstance(launcher)
								.getAppWidgetInfo(appWidget.appWidgetId);
						// Looked up from AppWidgetManager on every load, not read from the row.
						appWidget.provider = provider != null ? provider.provider : null;
						item = appWidget;
						break;
					case Favorites.ITEM_TYPE_WIDGET_CLOCK:
						item = Widget.makeClock(spanX, spanY);
						break;
					case Favorites.ITEM_TYPE_WIDGET_SEARCH:
						item = Widget.makeSearch();
						break;
					case Favorites.ITEM_TYPE_WIDGET_PHOTO_FRAME:
						item = Widget.makePhotoFrame(spanX, spanY);
						break;
					case Favorites.ITEM_TYPE_WIDGET_RECENT_ACTIVITY:
						item = Widget.makeRecentActivity(spanX, spanY);
						break;
					case Favorites.ITEM_TYPE_DXWIDGET:
						final String widgetIntent = c.getString(intentIndex);
						// The stored intent wins; the title is used only when no intent is stored.
						item = widgetIntent != null ? DxWidgetHandler.widgetFromIntent(Intent.parseUri(widgetIntent, 0))
								: DxWidgetHandler.widgetFromTitle(title);
						break;
					default:
						// Unknown item types are skipped like failed rows.
						item = null;
					}
				} catch (Exception e) {
					Log.w(TAG, "Desktop item " + id + " not loaded", e);
					item = null;
				}
				if (item == null) {
					continue;
				}
				item.id = id;
				if (item.title == null) {
					// A title the item already set is kept; the row's title fills only a null one.
					item.title = title;
				}
				item.container = c.getLong(containerIndex);
				item.screen = c.getInt(screenIndex);
				item.cellX = c.getInt(cellXIndex);
				item.cellY = c.getInt(cellYIndex);
				item.spanX = spanX;
				item.spanY = spanY;

				// Any other container is read as a folder row id: an app in container 12 joins
				// user folder 12, and rows of other types there are dropped.
				if (item.container != Favorites.CONTAINER_DESKTOP) {
					if (item instanceof AppInfo) {
						getUserFolder(item.container).add((AppInfo) item);
					}
				} else {
					mDesktopItems.add(item);
				}
			}
		} finally {
			c.close();
		}
		mDesktopItemsLoaded = true;
		// Requests the icons queued above, after the cursor is closed.
		IconReloaderDrawable.loadIcons();
	}

	/**
	 * The user folder of that id; rows of its apps may come before its own row.
	 */
	private UserFolderInfo getUserFolder(long id) {
		FolderInfo folder = mFolders.get(id);
		// instanceof is also false for null, so a missing id or a live folder at that id gets a
		// new user folder.
		if (!(folder instanceof UserFolderInfo)) {
			folder = new UserFolderInfo();
			mFolders.put(id, folder);
		}
		return (UserFolderInfo) folder;
	}

	/** Desktop and dock items, widgets included (not the apps inside folders). */
	ArrayList<ItemInfo> getDesktopItems() {
		return mDesktopItems;
	}

	/**
	 * The desktop items and the apps inside user folders.
	 */
	ArrayList<ItemInfo> getAllItems() {
		// A copy, so the caller can change it without touching mDesktopItems; live folders add
		// nothing.
		final ArrayList<ItemInfo> items = new ArrayList<ItemInfo>(mDesktopItems);
		for (FolderInfo folder : mFolders.values()) {
			if (folder instanceof UserFolderInfo) {
				items.addAll(((UserFolderInfo) folder).contents);
			}
		}
		return items;
	}

	void addFolder(FolderInfo info) {
		mFolders.put(info.id, info);
	}

	void addDesktopItem(ItemInfo info) {
		mDesktopItems.add(info);
	}

	/**
	 * Removes that very item, if it is still there.
	 */
	void removeDesktopItem(ItemInfo info) {
		// Compares by identity, not equals, and walks backwards so removing index i does not skip
		// the next element; every occurrence goes.
		for (int i = mDesktopItems.size() - 1; i >= 0; i--) {
			if (mDesktopItems.get(i) == info) {
				mDesktopItems.remove(i);
			}
		}
	}

	void removeDesktopAppWidget(LauncherAppWidgetInfo info) {
		removeDesktopItem(info);
	}

	void removeUserFolder(UserFolderInfo info) {
		mFolders.remove(info.id);
	}

	void removeUserFolderItem(UserFolderInfo folder, ItemInfo info) {
		folder.contents.remove(info);
	}

	// ---------------------------------------------------------------- database

	/**
	 * Adds the item to the database if it has no row yet (container NO_ID), else moves it.
	 */
	static void addOrMoveItemInDatabase(Context context, ItemInfo item, long container, int screen,
			int cellX, int cellY) {
		// An item that was never stored still has container NO_ID.
		if (item.container == ItemInfo.NO_ID) {
			addItemToDatabase(context, item, container, screen, cellX, cellY);
		} else {
			moveItemInDatabase(context, item, container, screen, cellX, cellY);
		}
	}

	/**
	 * Inserts a row for the item and sets item.id to it.
	 */
	static void addItemToDatabase(Context context, ItemInfo item, long container, int screen,
			int cellX, int cellY) {
		// Position fields are set before onAddToDatabase so the inserted row carries the new
		// place.
		item.container = container;
		item.screen = screen;
		item.cellX = cellX;
		item.cellY = cellY;
		final ContentValues values = new ContentValues();
		item.onAddToDatabase(values);
		final Uri result = context.getContentResolver().insert(Favorites.getContentUri(context), values);
		if (result != null) {
			// The provider's URI ends in the new row id; a null result leaves item.id unchanged.
			item.id = Long.parseLong(result.getLastPathSegment());
		}
	}

	static void moveItemInDatabase(Context context, ItemInfo item, long container, int screen,
			int cellX, int cellY) {
		item.container = container;
		item.screen = screen;
		item.cellX = cellX;
		item.cellY = cellY;
		final ContentValues values = new ContentValues();
		// Only the four position columns change; item.id must already name the row.
		values.put(Favorites.CONTAINER, container);
		values.put(Favorites.SCREEN, screen);
		values.put(Favorites.CELLX, cellX);
		values.put(Favorites.CELLY, cellY);
		context.getContentResolver().update(Favorites.getContentUri(context, item.id), values, null, null);
	}

	/**
	 * Writes all of the item's columns again (after a rename or a new icon).
	 */
	static void updateItemInDatabase(Context context, ItemInfo item) {
		final ContentValues values = new ContentValues();
		item.onAddToDatabase(values);
		context.getContentResolver().update(Favorites.getContentUri(context, item.id), values, null, null);
	}

	static void deleteItemFromDatabase(Context context, ItemInfo item) {
		context.getContentResolver().delete(Favorites.getContentUri(context, item.id), null, null);
	}

	/**
	 * Deletes the rows of the folder's contents (not the folder's own row).
	 */
	static void deleteUserFolderContentsFromDatabase(Context context, UserFolderInfo info) {
		// Deletes every row whose container equals the folder id: folder 12 removes the rows with
		// container 12.
		context.getContentResolver().delete(Favorites.getContentUri(context), Favorites.CONTAINER + "=?",
				new String[] { String.valueOf(info.id) });
	}
}
