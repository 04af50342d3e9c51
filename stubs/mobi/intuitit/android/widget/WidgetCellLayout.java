/*
 * Stand-in for the scrollable-widget library's WidgetCellLayout (outside code, not in the tree): only the members the
 * launcher calls. The real library tells the scrollable widgets of a screen when the screen comes into or leaves
 * view; the widgets here scroll by themselves (see WidgetSpace), so there is nothing to tell.
 */
package mobi.intuitit.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public abstract class WidgetCellLayout extends ViewGroup {

	public WidgetCellLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void onViewportIn() {
	}

	public void onViewportOut() {
	}
}
