/*
 * Wraps a third-party widget package as a desktop item whose view is built from code loaded out of
 * that package, with lifecycle hooks called by reflection. A widget comes from a launch intent or
 * from a package alone. For an intent, createView first tries a createDxWidgetView(Context)
 * factory on the intent's component class. Otherwise it inflates the package's dxtop_widget
 * layout. inflate builds the view once and reuses it later, detaching it from an old parent, and
 * destroyWidget calls the pause and destroy hooks and drops the view so the next inflate builds a
 * new one. Persisted state is either the intent URI or a pipe-separated title that widgetFromTitle
 * parses back.
 */
package com.android.dxtop.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.security.ProviderException;
import java.util.ArrayList;

class DxWidgetHandler extends Widget {
	/**
	 * Fixed view id that configureWidget gives to every widget root view.
	 */
	public static final int DX_WIDGET_ID = -9999;
	String widgetPackage;
	Intent widgetIntent;
	View widgetView;
	/**
	 * Set by inflate: true when the view was just built, false when an existing view was reused.
	 */
	boolean newWidget = true;
	/**
	 * State returned by the widget's pause hook, passed to the next create hook and then cleared.
	 */
	Bundle bundle = null;
	/**
	 * Cleared only when createView finds a createDxWidgetView factory; carried over by the copy
	 * constructor.
	 */
	boolean oldStyle = true;
	
	public static final String ACTION_CREATE_DXWIDGET = "com.android.dxtop.launcher.DXWIDGET";
	
	
	private static final Class<?>[] EMPTY_CLASS_ARRAY = new Class[] {};
	private static final Object[] EMPTY_OBJECT_ARRAY = new Object[] {};
    /**
     * getMethod matches only public methods with exactly these parameter types, so a create hook
     * taking int instead of long is not found.
     */
    private static final Class<?>[] ON_WIDGET_CREATE_PARMS = new Class[] { Context.class, long.class, Bundle.class };
    private static final Class<?>[] ON_WIDGET_CONTEXT_CLICK_PARMS = new Class[] {int.class};
    private static final String ON_WIDGET_CONTEXT_CLICK = "onDxWidgetContextClick";
    private static final String ON_WIDGET_CREATE = "onDxWidgetCreate";
    private static final String ON_WIDGET_DESTROY = "onDxWidgetDestroy";
    private static final String ON_WIDGET_PAUSE = "onDxWidgetPause";
    private static final String ON_WIDGET_GET_CONTEXT = "onDxWidgetGetContextItems";
    private static final String ON_WIDGET_REMOVE = "onDxWidgetRemove";
	
	DxWidgetHandler(){
		super();
		itemType=LauncherSettings.Favorites.ITEM_TYPE_DXWIDGET;
	}
	
	/**
	 * Copies identity fields but not widgetView or bundle, so the copy builds its own view on its
	 * first inflate.
	 */
	DxWidgetHandler(DxWidgetHandler b){
		super(b);
		itemType=LauncherSettings.Favorites.ITEM_TYPE_DXWIDGET;
		widgetPackage = b.widgetPackage;
		widgetIntent = b.widgetIntent;
		this.newWidget = b.newWidget;
		this.oldStyle = b.oldStyle;
	}
	
	/**
	 * The package comes from the intent's component, so an intent without a component throws a
	 * NullPointerException here.
	 */
	DxWidgetHandler(Launcher launcher,  Intent widgetIntent, CharSequence title)
		throws Exception {
		itemType=LauncherSettings.Favorites.ITEM_TYPE_DXWIDGET;
		this.title=title;
		this.widgetIntent = widgetIntent;
		this.widgetPackage = widgetIntent.getComponent().getPackageName();
		buildIcon(launcher);
		customIcon = false;
		filtered=true;
	}
	
	/**
	 * Reads the dxtop_widget and dxtop_widget_icon ids from the package's generated R$drawable
	 * class; a missing package, class or field propagates as an exception to the caller.
	 */
	DxWidgetHandler(Launcher launcher, String widgetPackage, CharSequence title)
		throws Exception {
		itemType = LauncherSettings.Favorites.ITEM_TYPE_DXWIDGET;
		String drawableClassName = widgetPackage + ".R$drawable";
		Context widgetContext = launcher.createPackageContext(widgetPackage,
				Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
		ClassLoader loader = widgetContext.getClassLoader();
		Class<?> cls = loader.loadClass(drawableClassName);
		int resId = cls.getDeclaredField("dxtop_widget").getInt(null);
		int resIdIcon = cls.getDeclaredField("dxtop_widget_icon").getInt(null);
		this.widgetPackage = widgetPackage;
		this.title = title;
		this.layoutResource = resId;
		this.icon = Utilities.createIconThumbnail(getWidgetContext(launcher).getResources().getDrawable(resIdIcon));
		
		
		customIcon = false;
		filtered = true;
	}
	
	/**
	 * Every hook looks up its method on the view's runtime class and swallows any failure (only
	 * this one logs), so a widget may implement any subset of hooks, and a call with no view is a
	 * no-op.
	 */
	void dxOnWidgetContextClick(int item){
		Method meth;
		try {
			meth = widgetView.getClass().getMethod(ON_WIDGET_CONTEXT_CLICK, ON_WIDGET_CONTEXT_CLICK_PARMS);
			meth.invoke(widgetView, item);
		} catch (Throwable e) {
			Log.i("DxWidget", "Error running widget context click", e);
		}
	}
	
	void dxOnWidgetCreate(Context context){
		Method meth;
		try {
			meth = widgetView.getClass().getMethod(ON_WIDGET_CREATE, ON_WIDGET_CREATE_PARMS);
			// The bundle is cleared only after a successful call, so a failed create keeps it for
			// the next attempt.
			meth.invoke(widgetView, context, this.id, this.bundle);
			bundle = null;
		} catch (Throwable e) {
		}
	}
	
	private void dxOnWidgetDestroy(){
		Method meth;
		try {
			meth = widgetView.getClass().getMethod(ON_WIDGET_DESTROY, EMPTY_CLASS_ARRAY);
			meth.invoke(widgetView, EMPTY_OBJECT_ARRAY);
		} catch (Throwable e) {
		}
	}
	
	private void dxOnWidgetPause(){
		Method meth;
		try {
			// Cleared first so that a missing hook or a failing call leaves no stale state from an
			// earlier pause.
			bundle = null;
			meth = widgetView.getClass().getMethod(ON_WIDGET_PAUSE, EMPTY_CLASS_ARRAY);
			bundle = (Bundle)meth.invoke(widgetView, EMPTY_OBJECT_ARRAY);
		} catch (Throwable e) {
		}
	}
	void dxOnWidgetRemove(){
		Method meth;
		try {
			meth = widgetView.getClass().getMethod(ON_WIDGET_REMOVE, EMPTY_CLASS_ARRAY);
			meth.invoke(widgetView, EMPTY_OBJECT_ARRAY);
		} catch (Throwable e) {
		}
	}
	
	/**
	 * Returns null instead of throwing when the package is not installed.
	 */
	Context getWidgetContext(Activity launcher){
		Context context = null;
		try {
			context = launcher.createPackageContext(widgetPackage,
					Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
		} catch (PackageManager.NameNotFoundException e) {}
		return context;
	}
	/**
	 * Returns null when the widget lacks this hook or the call fails.
	 */
	String[] dxOnWidgetGetContextMenu(){
		String[] items = null;
		Method meth;
		try {
			meth = widgetView.getClass().getMethod(ON_WIDGET_GET_CONTEXT, EMPTY_CLASS_ARRAY);
			items = (String[])meth.invoke(widgetView, EMPTY_OBJECT_ARRAY);
		} catch (Throwable e) {
		}
		return items;
	}

	
	@Override
	public boolean equals(Object arg0) {
		// Equality and hashCode rest only on widgetPackage, so two items from one package compare
		// equal; both throw a NullPointerException when the package they read is null.
		if(arg0 instanceof DxWidgetHandler){
			return ((DxWidgetHandler)arg0).widgetPackage.equals(widgetPackage);
		}
		return super.equals(arg0);
	}
	
	@Override
	public int hashCode() {
		return widgetPackage.hashCode();
	}
	
	/**
	 * stores the widget's title and intent, or its packed title values
	 */
	@Override
	void onAddToDatabase(ContentValues values) {
		super.onAddToDatabase(values);
		// Intent items store the title and the intent URI. Package items pack layout id, a zero,
		// package and title into the title column, e.g. 12|0|com.example.w|Clock.
		if(this.widgetIntent != null){
			values.put("title",
					title.toString());
			values.put("intent",
					widgetIntent.toURI().toString());
		} else {
			values.put("title",
					getStoreValuesInTitle());
		
		}
	}

	private View createView(Launcher launcher) throws Throwable{
		String drawableClassName;
		Class<?> cls;
		Context widgetContext = null;
		if(widgetIntent != null){
			Method meth = null;
			Class<?> widgetClass = null;
			// Any failure here, such as a missing class or factory, leaves meth null and falls
			// through to the layout path.
			try {
				widgetContext = launcher.createPackageContext(
						widgetIntent.getComponent().getPackageName(),
						Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
				String className = widgetIntent.getComponent().getClassName();
				ClassLoader loader = widgetContext.getClassLoader();
				widgetClass = loader.loadClass(className);
				meth = widgetClass.getMethod("createDxWidgetView", Context.class);
				oldStyle = false;
			} catch (Throwable t) {
			}
			if(meth != null){
				try {
					// The widget class needs a public no-argument constructor.
					Object dxWidget = widgetClass.newInstance();
					return (View)meth.invoke(dxWidget, widgetContext);
				} catch (ProviderException p) {
					Log.i("dxWidget", "error", p);
					throw p;
				} catch (Throwable t){
					// A ProviderException buried in the cause chain, e.g. wrapped by
					// InvocationTargetException, is rethrown unwrapped so callers can catch it by
					// type; other failures are rethrown as they are.
					Throwable cause = t;
					while (cause.getCause() != null) {
						if (cause.getCause() instanceof ProviderException) {
							throw (ProviderException) cause.getCause();
						}
						cause = cause.getCause();
					}
					throw t;
				}
			}
		}
		
		// Layout path: the package's own context is used for loading and inflating, so the layout
		// id is looked up in that package's resources.
		drawableClassName = this.widgetPackage + ".R$drawable";
		widgetContext = launcher.createPackageContext(this.widgetPackage,
				Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
		ClassLoader loader = widgetContext.getClassLoader();
		cls = loader.loadClass(drawableClassName);
		int resId = cls.getDeclaredField("dxtop_widget").getInt(null);
		
		return LayoutInflater.from(widgetContext).inflate(resId, null, false);
	}
	
	void buildIcon(Launcher launcher){
		PackageManager pm = launcher.getPackageManager();
		try {
			// Falls back to the system default activity icon if the lookup fails for any reason.
			AppInfo ai = Launcher.sModel.getAppInfo(launcher, pm, widgetIntent, true);
			this.icon = ai.icon;
		} catch (Throwable e) {
			this.icon = pm.getDefaultActivityIcon();
		}
	}
	
	@Override
	public View inflate(Launcher launcher, LayoutInflater inflater,
			ViewGroup group) {
		try {
			if(widgetView == null){
				newWidget = true;
				widgetView = createView(launcher);
				configureWidget();
        	} else {
        		newWidget = false;
        		// A reused view is detached from its old parent so the caller can add it again. If
        		// it already sits in group it is left in place; with no group it is always
        		// detached.
        		ViewGroup parent = (ViewGroup)widgetView.getParent();
				if(group == null){
					if(parent != null){
						parent.removeView(widgetView);
					}
				} else {
					if(group != null && parent != group && parent != null){
						parent.removeView(widgetView);
					}
				}
        	}
		} catch (ProviderException p) {
			throw p;
		} catch (Throwable t) {
			// ProviderException, bare or in the cause chain, reaches the caller; any other failure
			// is logged and the method returns null.
			Throwable cause = t;
			while (cause.getCause() != null) {
				if (cause.getCause() instanceof ProviderException) {
					throw (ProviderException) cause.getCause();
				}
				cause = cause.getCause();
			}
			Log.w("DxWidget", "Failed to create widget", t);
			return null;
		}
		return widgetView;
	}
	
	void configureWidget(){
		widgetView.setId(DX_WIDGET_ID);
		// Span defaults to 1x1 when the view class lacks the static fields. Values are clamped
		// into 1..4, e.g. a width of 6 becomes 4 and 0 becomes 1. If only the height read fails,
		// the width read still stands.
		int x = 1;
		int y = 1;
		try {
			x = widgetView.getClass().getField("dxtopWidgetWidth").getInt(null);
			y = widgetView.getClass().getField("dxtopWidgetHeight").getInt(null);
		} catch (Exception e) {
		}
		if (x < 1) {
			x = 1;
		} else if (x > 4) {
			x = 4;
		}
		if (y < 1) {
			y = 1;
		} else if (y > 4) {
			y = 4;
		}
		
		setSpanX(x);
    	setSpanY(y);
	}
	
	void launchMarketItem(Context context){
		try {
			Launcher.openSkuMarketToPackagenameDefaultMarket(context, widgetPackage);
		} catch (Throwable t) {
			Toast.makeText(context, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
		}
	}
	
	void launchAppInfo(Context context){
		try {
			ItemInfo.PackageStatsObserver p = new ItemInfo.PackageStatsObserver(context, widgetPackage);
			context.getPackageManager().getPackageSizeInfo(widgetPackage, p);
		} catch (Throwable t) {
			Toast.makeText(context, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * With allDestroyed true, the pause hook runs first so bundle holds state for the next create.
	 * Without a view this does nothing.
	 */
	void destroyWidget(boolean allDestroyed){
		if(widgetView != null){
			if(allDestroyed){
				dxOnWidgetPause();
			}
			dxOnWidgetDestroy();
			ViewGroup parent = (ViewGroup)widgetView.getParent();
			if(parent != null){
				parent.removeView(widgetView);
			}
			widgetView.destroyDrawingCache();
			widgetView.setOnLongClickListener(null);
			widgetView = null;
		}
	}
	
	private String getStoreValuesInTitle(){
		// The zero only fills the second slot, which widgetFromTitle skips.
		return layoutResource + "|" + 0 + "|" + widgetPackage +"|"+ title;
	}
	/**
	 * Returns null for a null intent or one without a component; the resulting
	 * NullPointerException is caught and logged.
	 */
	static DxWidgetHandler widgetFromIntent(Intent intent){
		if (intent != null) {
			try {
				DxWidgetHandler handler = new DxWidgetHandler();
				handler.widgetIntent = intent;
				handler.widgetPackage = intent.getComponent().getPackageName();
				return handler;
			} catch (Exception e) {
				Log.w("DxWidget", "Invalid DxWidget desktop item: " + intent);
			}
		}
		return null;
	}
	
	static DxWidgetHandler widgetFromTitle(String title){
		if (title != null) {
			// the title comes last and may hold the separator itself
			String[] values = title.split("\\|", 4);
			// Titles with fewer than three separators are rejected, and a non-numeric first field
			// is caught and yields null; e.g. 12|0|com.example.w|A|B gives the title A|B.
			if (values.length == 4) {
				try {
					DxWidgetHandler handler = new DxWidgetHandler();
					handler.layoutResource = Integer.valueOf(values[0]);
					handler.widgetPackage = values[2];
					handler.title = values[3];
					return handler;
				} catch (Exception e) {
					Log.w("DxWidget", "Invalid DxWidget desktop item: " + title);
				}
			}
		}
		return null;
	}
	
	/**
	 * Posted to the UI thread because the check may show a dialog.
	 */
	public void promptSecurityFlaw(Launcher launcher){
		launcher.runOnUiThread(new AcceptSecurityFlaw(launcher));
	}

	/**
	 * Serves both as the Runnable that decides whether to ask and as the positive-button listener
	 * that adds a copy of the outer widget.
	 */
	public class AcceptSecurityFlaw implements
			DialogInterface.OnClickListener, Runnable {

		Launcher launcher;

		public AcceptSecurityFlaw(Launcher launcher) {
			this.launcher = launcher;
		}

		@Override
		public void onClick(DialogInterface arg0, int arg1) {
			launcher.addWidget(new DxWidgetHandler(DxWidgetHandler.this));
		}

		@Override
		public void run() {
			// Only packages under com.android.dxtop., signed with the launcher's own key and
			// ending in one of three suffixes, are added without asking; all others get the
			// warning dialog.
			if (widgetPackage.startsWith("com.android.dxtop.")
					&& launcher.getPackageManager().checkSignatures(
							launcher.getPackageName(), widgetPackage) == PackageManager.SIGNATURE_MATCH) {
				if (widgetPackage.endsWith(".memory.monitor")) {
					launcher.addWidget(new DxWidgetHandler(DxWidgetHandler.this));
					
					
					return;
				} else if (widgetPackage.endsWith(".widget.music.player")) {
					launcher.addWidget(new DxWidgetHandler(DxWidgetHandler.this));
					
					
					return;
				} else if (widgetPackage.endsWith(".widget.weather")) {
					launcher.addWidget(new DxWidgetHandler(DxWidgetHandler.this));
					return;
				}
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(launcher);
			builder.setIcon(launcher.getDrawable("alert_dialog_icon",
					R.drawable.alert_dialog_icon));
			builder.setTitle(R.string.widget_warning_title);
			builder.setMessage(R.string.widget_warning);
			// A fresh instance handles the positive button; its onClick adds the copy, while the
			// negative button just closes.
			builder.setPositiveButton(R.string.widget_warning_yes,
					new AcceptSecurityFlaw(launcher));
			builder.setNegativeButton(R.string.widget_warning_no, null);
			builder.create();
			builder.show();
		}

	}
	
	/**
	 * Returns false when a desktop widget's package, written as package:<name>, equals the
	 * intent's data string, e.g. package:com.example.w. Returns true otherwise, including when the
	 * desktop is not loaded or the intent is null.
	 */
	static boolean validateWidgets(Launcher launcher, Intent intent){
		if(launcher.isDesktopLoaded()){
			
			// Iterates over a copy so that changes to the model's list during the loop do not
			// affect it.
			final ArrayList<ItemInfo> items = new ArrayList<ItemInfo>(
					Launcher.getModel().getDesktopItems());
			ItemInfo item;
			DxWidgetHandler info;
			if (items != null) {
				final int count = items.size();
				for (int i = 0; i < count; i++) {
					item = items.get(i);
					if (item.itemType == LauncherSettings.Favorites.ITEM_TYPE_DXWIDGET) {
						info = (DxWidgetHandler) item;
						if(intent != null){
							String pkgName = "package:" + info.widgetPackage;
							if(pkgName.equals(intent.getDataString())){
								return false;
							}
						}
					}
				}
			}
		}
		
		return true;
	}
	
}
