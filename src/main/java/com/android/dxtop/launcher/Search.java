package com.android.dxtop.launcher;

import android.os.Bundle;

/**
 * Operations a search widget must support: setting and clearing its query, taking focus, applying
 * a theme, and starting or stopping a search.
 */
public interface Search {
	public void clearQuery();

	public boolean requestFocus();

	public boolean requestFocusFromTouch();

	public void setQuery(String query);

	public void skin(ThemeManager themeManager);

	public void startSearch(String initialQuery, boolean selectInitialQuery, Bundle appSearchData, boolean globalSearch);

	public void stopSearch(boolean startActivityWithQueryIfExists);
}
