/*
 * Stand-in for the scrollable-widget library's WidgetSpace (outside code, not in the tree): only the members the
 * launcher calls. The real library binds list providers for widgets that declare themselves scrollable; here a
 * widget is scrollable when its view holds a list or scroll view, which is looked up when asked.
 */
package mobi.intuitit.android.widget;

import android.app.Activity;
import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ScrollView;

public abstract class WidgetSpace extends ViewGroup {

	public WidgetSpace(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public abstract Activity getLauncherActivity();

	public boolean isWidgetScrollable(int appWidgetId) {
		return findScrollView(this, appWidgetId, false) != null;
	}

	public boolean isWidgetScrolledToTop(int appWidgetId) {
		View v = findScrollView(this, appWidgetId, false);
		return v == null || !v.canScrollVertically(-1);
	}

	public boolean isWidgetScrolledToBottom(int appWidgetId) {
		View v = findScrollView(this, appWidgetId, false);
		return v == null || !v.canScrollVertically(1);
	}

	/** Nothing is bound: scroll views are looked up on demand, so there is nothing to release. */
	public void unbindWidgetScrollable() {
	}

	/** The first list or scroll view inside the widget host view of the given id. */
	private static View findScrollView(ViewGroup group, int appWidgetId, boolean inWidget) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			boolean in = inWidget || (child instanceof AppWidgetHostView
					&& ((AppWidgetHostView) child).getAppWidgetId() == appWidgetId);
			if (in && (child instanceof AbsListView || child instanceof ScrollView))
				return child;
			if (child instanceof ViewGroup) {
				View found = findScrollView((ViewGroup) child, appWidgetId, in);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
