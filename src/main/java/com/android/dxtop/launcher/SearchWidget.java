/*
 * Implements the launcher's Search interface on a text field. onFinishInflate wires the editor
 * action and the voice button, and skin applies the theme's drawables. Any editor action calls
 * stopSearch(true), which starts a web search for the typed text through the launcher, then clears
 * the field and takes its focus away. startSearch uses only the query and the app data from its
 * arguments.
 */
package com.android.dxtop.launcher;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The built-in search widget: a query field on the search plate and a voice button. The search action of
 * the keyboard starts a web search for the query; the voice button starts a voice search.
 */
public class SearchWidget extends LinearLayout implements Search, View.OnClickListener,
		TextView.OnEditorActionListener {
	private TextView mSearchText;
	private ImageView mVoiceButton;

	public SearchWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Both views must be in the inflated layout; their listeners are the only way a search
		// starts from this widget.
		mSearchText = (TextView) findViewById(R.id.search_src_text);
		mSearchText.setOnEditorActionListener(this);
		mVoiceButton = (ImageView) findViewById(R.id.search_voice_btn);
		mVoiceButton.setOnClickListener(this);
	}

	/**
	 * Needs onFinishInflate to have run, since it uses the voice button found there.
	 */
	public void skin(ThemeManager themeManager) {
		findViewById(R.id.search_plate).setBackgroundDrawable(
				themeManager.getDrawable("textfield_searchwidget", R.drawable.textfield_searchwidget));
		mVoiceButton.setImageDrawable(themeManager.getDrawable("ic_btn_speak_now", R.drawable.ic_btn_speak_now));
		mVoiceButton.setBackgroundDrawable(
				themeManager.getDrawable("btn_search_dialog_voice", R.drawable.btn_search_dialog_voice));
		// The old layout shows the placeholder logo instead of the floater, for themes without one.
		ImageView logo = (ImageView) findViewById(R.id.placeholder_google);
		// Which layout was inflated decides the case: a layout with the placeholder logo view
		// themes the logo, and one without it themes the whole widget's background.
		if (logo != null) {
			logo.setImageDrawable(themeManager.getDrawable("placeholder_google", R.drawable.placeholder_google));
		} else {
			setBackgroundDrawable(themeManager.getDrawable("search_floater", R.drawable.search_floater));
		}
	}

	public void clearQuery() {
		mSearchText.setText("");
	}

	public void setQuery(String query) {
		mSearchText.setText(query);
	}

	public void startSearch(String initialQuery, boolean selectInitialQuery, Bundle appSearchData,
			boolean globalSearch) {
		Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
		// The query goes out as given, even when it is empty or null.
		intent.putExtra(SearchManager.QUERY, initialQuery);
		if (appSearchData != null) {
			intent.putExtra(SearchManager.APP_DATA, appSearchData);
		}
		Launcher.thisInstance.startFromDrawerSafely(intent);
	}

	public void stopSearch(boolean startActivityWithQueryIfExists) {
		final String query = mSearchText.getText().toString();
		// An empty field starts nothing, but it is still cleared and unfocused.
		if (startActivityWithQueryIfExists && query.length() > 0) {
			startSearch(query, false, null, true);
		}
		clearQuery();
		mSearchText.clearFocus();
	}

	/**
	 * Every action id, not only the search action, runs the search. Returning true keeps the
	 * keyboard from handling the action further.
	 */
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		stopSearch(true);
		return true;
	}

	public void onClick(View v) {
		// Asks a speech recognizer for a web search, with the language model tuned for search
		// queries.
		Intent intent = new Intent(RecognizerIntent.ACTION_WEB_SEARCH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
		Launcher.thisInstance.startFromDrawerSafely(intent);
	}
}
