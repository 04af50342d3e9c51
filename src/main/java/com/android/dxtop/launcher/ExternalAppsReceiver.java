/*
 * Reacts to apps on external storage going away or coming back by updating the shared launcher
 * model. It does nothing until both a launcher instance and the model exist. On removal it drops
 * each listed package, or reloads all applications when no list is given. On return it reloads
 * applications, swaps default icons for reloading drawables and refreshes folders.
 */
package com.android.dxtop.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;

public class ExternalAppsReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Launcher.thisInstance == null || Launcher.sModel == null) {
			return;
		}
		String[] packagesChanged = intent
				.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
		if (Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE.equals(intent
				.getAction())) {
			Log.i("dxTop", "external apps changed, reload");
			// remove packages
			if (packagesChanged != null) {
				for (String pkg : packagesChanged) {
					Launcher.sModel.removePackage(Launcher.thisInstance, pkg);
				}
				Launcher.thisInstance.refreshFolders();
				
			} else {
				Launcher.sModel.releaseApplicationAdapters();
				Launcher.sModel
						.startApplicationsLoader(Launcher.thisInstance);
			}
		} else if (Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(intent
				.getAction())) {
			Log.i("dxTop", "external apps changed, refresh");
			Launcher.sModel.releaseApplicationAdapters();
			Launcher.sModel
					.startApplicationsLoader(Launcher.thisInstance);
			reload();
			Launcher.thisInstance.refreshFolders();
		}
	}
	
	/**
	 * Skips apps with custom icons or icons that are already IconReloaderDrawables. Every other
	 * app gets a fresh one, queued for load and set on whichever workspace or dock view shows it,
	 * and loadIcons is called once after all are queued.
	 */
	void reload(){
		// Nothing is done once the launcher has been cleaned up.
		if(Launcher.thisInstance.mCleanedUp){
			return;
		}
		
		ArrayList<ItemInfo> ai = Launcher.sModel.getAllItems();
		Workspace ws = Launcher.thisInstance.getWorkspace();
		for (ItemInfo itemInfo : ai) {
			if(itemInfo instanceof AppInfo){
				AppInfo appInfo = (AppInfo)itemInfo;
				if(appInfo.customIcon || appInfo.icon instanceof IconReloaderDrawable){
					continue;
				}
				Log.i("dxIcon", "reload default: " + appInfo.packageName);
				appInfo.icon = new IconReloaderDrawable(appInfo);
				IconReloaderDrawable drawable = (IconReloaderDrawable)appInfo.icon;
				drawable.releaseIcon(false);
				drawable.queueForLoad(false, false);
				View view = ws.getViewForTag(appInfo);
				if (view instanceof BubbleTextView) {
					((BubbleTextView)view).setCompoundDrawablesWithIntrinsicBounds(null, appInfo.icon, null,
					null);
				} else if(view instanceof DockImageView){
					((DockImageView)view).setImageDrawable(appInfo.icon);
				} 
			}
		}
		IconReloaderDrawable.loadIcons();
	}

}
