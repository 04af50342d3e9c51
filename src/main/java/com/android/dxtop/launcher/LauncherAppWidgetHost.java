/*
 * Swaps the platform's error view for the launcher's own layout by returning, for every widget id,
 * an AppWidgetHostView subclass whose getErrorView is overridden.
 */
package com.android.dxtop.launcher;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * The launcher's app widget host: a widget that fails to inflate shows appwidget_error in its place.
 */
class LauncherAppWidgetHost extends AppWidgetHost {

	LauncherAppWidgetHost(Context context, int hostId) {
		super(context, hostId);
	}

	@Override
	protected AppWidgetHostView onCreateView(Context context, int appWidgetId, AppWidgetProviderInfo appWidget) {
		return new AppWidgetHostView(context) {
			@Override
			protected View getErrorView() {
				// Passing this as the parent only resolves the layout's root parameters, and
				// attachToRoot false leaves adding the view to the caller.
				return LayoutInflater.from(getContext()).inflate(R.layout.appwidget_error, this, false);
			}
		};
	}
}
