/*
 * Builds a two-level, collapsible options screen entirely in code, where each leaf row reads or
 * writes a key in the default SharedPreferences. onCreateOptionsActivityV2 loads preferences, an
 * optional theme and the screen orientation, then builds the tree: addItem makes top-level menus,
 * addSubItem nests sub-menus, and addBooleanItem, addSelectItem and addButtonItem attach leaf
 * rows. Each leaf stores its click and long-click listeners in its tag as a two-element array, so
 * the divider rows that checkDivider inserts can forward touches to the row above them. Every
 * drawable goes through getThemedDrawable. Lifecycle, dialog and result callbacks go to Kiwi
 * first; the rest of onActivityResult handles update checks, backup restarts and a two-step
 * settings import that ends by killing the process.
 */
package com.android.dxtop.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlTargeting;
import com.amazon.android.Kiwi;
import com.android.dxtop.launcher.backup.BackupActivity;
import com.android.dxtop.launcher.tools.KeyTools;
import com.android.dxtop.launcher.update.UpdateHelper;
import com.android.dxtop.launcher.update.UpdaterActivity;

public class OptionsActivityV2 extends Activity
				implements AdWhirlLayout.AdWhirlInterface {
	/**
	 * After onCreate this points at the R.id.items container inside R.id.root, which is where the
	 * top-level menus are added.
	 */
	private ViewGroup root;
	/**
	 * Set in onCreateOptionsActivityV2 before anything reads it; every listener built here reads
	 * and commits option values through this object.
	 */
	private SharedPreferences mPreferences;
	private LayoutInflater mInflater;
	
	/**
	 * Replaced with null in onCreate when no theme is stored or the theme package can't be set, so
	 * getThemedDrawable must check it for null.
	 */
	ThemeInflator mThemeInflator = new ThemeInflator();
	ProgressDialog dxTopLoadingDialog = null;
	
	private static final String LOG_TAG = "dxOptions";
	
	// option result codes
	private static final int CHECK_FOR_UPDATE = 100;
	/**
	 * Request code that performBackup uses; the result handler also matches the literal codes 10
	 * and 11 for the two steps of the import chain.
	 */
	private static final int BACKUP = 200;

    /**
     * Maps the stored "orientation_selection" string to an ActivityInfo constant: "portrait" gives
     * NOSENSOR, "landscape" gives LANDSCAPE, and anything else, including the "default" fallback,
     * gives UNSPECIFIED. onCreate reads it only once, so a new choice takes effect the next time
     * the screen is created.
     */
    private int getOrientation() {
		String prefOrientation = mPreferences.getString("orientation_selection", "default");
		if (prefOrientation.equals("portrait"))
			return ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;
		else if (prefOrientation.equals("landscape"))
			return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		else
			return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

	/**
	 * Only called on lite builds. It builds the ad layout by hand and inserts it at index 1 of the
	 * ad container, so the container must already hold at least one child.
	 */
	private void initAdWhirl() {
		LinearLayout adlayout;
		
		adlayout = (LinearLayout) findViewById(R.id.adContainer);
		AdWhirlTargeting.setKeywords("homescreen"); // try to match ads to home screen or app
		
		// create the adWhirLayout by hand
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, "YOUR_ADWHIRL_KEY");
		
		// The maximum size is given in dp and converted to pixels, so at density 1.5 the cap is
		// 480 by 78 pixels.
		float density = getResources().getDisplayMetrics().density;
		adWhirlLayout.setAdWhirlInterface(this);
		adWhirlLayout.setMaxWidth((int)(320 * density));
		adWhirlLayout.setMaxHeight((int)(52 * density));
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params1.addRule(RelativeLayout.CENTER_HORIZONTAL); // center the ad to the layout
		adlayout.addView(adWhirlLayout, 1, params1);
		adlayout.invalidate();
	}

	// Ad Whirl Interface methods
	@Override
	public void adWhirlGeneric() {
		// The generic ad callback only logs the event; no other action is taken.
		Log.e(LOG_TAG, "in adWhirlGeneric");
	}
	
	/**
	 * Call this before adding a leaf row, while the last child is still the previous row. If the
	 * group is empty it adds nothing and returns false, so the first row has no divider. Otherwise
	 * it clears the right and bottom padding of the previous row, appends a divider image, and
	 * returns true so that the caller trims the new row's top and right padding. For a third row,
	 * the group then reads: row, divider, row, divider, and the new row follows.
	 */
	boolean checkDivider(ViewGroup subitems) {
		if (subitems.getChildCount() > 0) {
			View child = subitems.getChildAt(subitems.getChildCount() - 1);
			child.setPadding(child.getPaddingLeft(),
					child.getPaddingTop(), 0, 0);
			ImageView divider = new ImageView(this);
			divider.setPadding(0, 10, 0 , 10);
			divider.setImageDrawable(getThemedDrawable(R.drawable.options_menu_divider_line));
			
			subitems.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
					LinearLayout.LayoutParams.FILL_PARENT, 119.0f));
			
			// clicking on the divider should transfer click to the last element
			divider.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Walks the siblings up to the divider and keeps the last view before it,
					// which is the row whose tag holds that row's listeners.
					ViewGroup group = (ViewGroup) arg0.getParent();
					View child = null;
					for (int i = 0, n = group.getChildCount(); i < n; i++) {
						if (arg0 == group.getChildAt(i))
							break;
						else
							child = group.getChildAt(i);
					}
					// Stops when the divider is the first child or when the view before it carries
					// no listener tag.
					if (child == null || child.getTag() == null)
						return;
					// Index 0 holds the click listener. It is called with the row itself, not with
					// the divider, so icon updates such as setBooleanIcon apply to the row.
					Object[] objs = (Object[])child.getTag();
					((View.OnClickListener)objs[0]).onClick(child);
				}
			});
			divider.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View arg0) {
					// Same sibling search as the click handler; index 1 of the tag holds the
					// long-click listener.
					ViewGroup group = (ViewGroup) arg0.getParent();
					View child = null;
					for (int i = 0, n = group.getChildCount(); i < n; i++) {
						if (arg0 == group.getChildAt(i))
							break;
						else
							child = group.getChildAt(i);
					}
					if (child == null || child.getTag() == null)
						return true;
					Object[] objs = (Object[])child.getTag();
					((View.OnLongClickListener)objs[1]).onLongClick(child);
					// Always consumes the long press, even when no row was found to forward it to.
					return true;
				}
			});
			return true;
		}
		return false; // no divider created
	}
    
	/**
	 * Starts UpdaterActivity in availability-check mode for a result. The answer comes back
	 * through onActivityResultOptionsActivityV2 under CHECK_FOR_UPDATE, and a failure to start it
	 * is only logged.
	 */
	void checkForUpdate() {
    	try {
	    	Intent check = new Intent(OptionsActivityV2.this, UpdaterActivity.class);
	        check.putExtra("which", UpdaterActivity.CHECK_AVAILABILITY);
	        this.startActivityForResult(check, CHECK_FOR_UPDATE);
    	} catch (Exception ex) {
	    	Log.i("dxTop", "manual version check error", ex);	
    	}
	}
    
    // collapse all sub menu levels
    void collapseAll(ViewGroup subItems) {
    	// Hides the R.id.subitems container of each direct child and skips children without one,
    	// so nested sub-menus come back closed when their parent is reopened.
    	for (int i = 0 , n = subItems.getChildCount(); i < n; i++) {
    		View child = subItems.getChildAt(i);
    		ViewGroup subitems = (ViewGroup) child.findViewById(R.id.subitems);
    		if (subitems != null)
    			subitems.setVisibility(View.GONE);
    	}
    }

	/**
	 * Each click builds a new EditTextDialog with the same title, preference key, default text and
	 * input type.
	 */
	View.OnClickListener editTextDialog(final int title, final int editTextTitle,
			final String option, final String def, final int inputType) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View dialog) {
				new EditTextDialog(OptionsActivityV2.this, title, editTextTitle,
						option, def, inputType);
			}
		};
	}
	
	/**
	 * Resolves the full resource name, in the "package:type/entry" form, and asks the theme for a
	 * replacement drawable. It falls back to the app's own drawable when there is no theme or the
	 * theme lacks that name.
	 */
	Drawable getThemedDrawable(int resource) {
		Drawable d = null;
		if (mThemeInflator != null) {
			String resourceName = getResources().getResourceName(resource);
			d = mThemeInflator.getDrawable(resourceName);
		}
		if (d == null)
			d = getResources().getDrawable(resource);
		return d;
	}
	
	/**
	 * Shows a help dialog for the row. For disabled rows on any model other than the two checked
	 * below, the message gets the pro prefix, for example "<prefix>: <message>". It returns true
	 * so a long press doesn't also fire the row's click.
	 */
	View.OnLongClickListener getHelpLongClickListener(final int title, final int msg,
			final boolean disableOption) {
		return new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(OptionsActivityV2.this);
				builder.setTitle(title);
				String msgString = getString(msg);
				if (disableOption && !Build.MODEL.equals("DROIDX") &&
						!Build.MODEL.equals("DROID2"))
					msgString = getString(R.string.options_pro_prefix) + ": " + msgString;
				
				builder.setMessage(msgString);
				builder.setPositiveButton(R.string.ok_action, null);
				AlertDialog dialog = builder.create();
				dialog.show();
				return true;
			}
		};
	}
    
    /**
     * For a disabled row, a click on either of the two listed models does nothing, and on any
     * other model it shows the upgrade prompt; neither path changes the preference. Otherwise the
     * stored boolean is flipped and committed at once. A missing key counts as false, so the first
     * click stores true. The row's indicator is then redrawn.
     */
    View.OnClickListener getListenerBooleanToggle(final String option, 
    		final boolean negative, final boolean disable) {
    	return new View.OnClickListener() {
			@Override
			public void onClick(View arg) {
				if (disable) {
					if (Build.MODEL.equals("DROIDX") ||
							Build.MODEL.equals("DROID2"))
						return;
					Launcher.showUpgrade(OptionsActivityV2.this);
					return;
				}
				boolean value = mPreferences.getBoolean(option, false);
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putBoolean(option, !value);
				editor.commit();
				setBooleanIcon(arg, option, negative, disable);
				
				// The status bar change is applied right away instead of waiting for the launcher
				// to reread the preference.
				if (option.equals("hideStatusBar"))
					Launcher.setStatusBarVisibility(mPreferences, OptionsActivityV2.this);
			}
		};
    }

    /**
     * The clicked view is the menu row itself, and its R.id.subitems holds its children. Closing a
     * menu also collapses its nested sub-menus. isMenu only chooses between the top-level and
     * sub-menu icon sets.
     */
    View.OnClickListener getMenuToggle(final boolean isMenu) {
    	return new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
		    	ViewGroup subitems = (ViewGroup) arg0.findViewById(R.id.subitems);
				if (subitems.getVisibility() == View.VISIBLE) {
		    		subitems.setVisibility(View.GONE);
		    		setOpenCloseIcon(arg0, isMenu, false);
		    		collapseAll(subitems);
		    	} else {
		    		subitems.setVisibility(View.VISIBLE);
		    		setOpenCloseIcon(arg0, isMenu, true);
		    	}
			}
		};
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Kiwi gets the first chance at every result, and a result it consumes never reaches the
		// options handling.
		if (Kiwi.onActivityResult(this, requestCode, resultCode, data))
			return;
		onActivityResultOptionsActivityV2(requestCode, resultCode, data);
	}
	
	/**
	 * Only RESULT_OK is acted on for an update check. If the result reports "available", the new
	 * version is recorded and a manual download starts; otherwise an "up to date" dialog appears.
	 * For BACKUP, a RESTART result ends the process.
	 */
	protected void onActivityResultOptionsActivityV2(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == CHECK_FOR_UPDATE) {
    		if (resultCode == RESULT_OK) {
    			if (data.getBooleanExtra("available", false)) {
	    			UpdateHelper.setNewVersion(this, true);
	    			Intent update = new Intent(OptionsActivityV2.this, UpdaterActivity.class);
	    			update.putExtra("manual", true);
		        	update.putExtra("which", UpdaterActivity.DOWNLOAD);
		            startActivity(update);
    			} else {
    				AlertDialog.Builder builder = new AlertDialog.Builder(this);
    					builder.setTitle(R.string.activity_update);
    					builder.setMessage(R.string.version_notification_none);
    					builder.setNegativeButton(R.string.ok_action, null);
    					builder.create().show();
    			}
    		}
		} else if (requestCode == BACKUP) {
    		if (resultCode == BackupActivity.RESTART) {
    			Log.i(LOG_TAG, "restart: dxTop Pro auto import settings");
    			android.os.Process.killProcess(android.os.Process.myPid());
    		}
		} else if (requestCode == 10) {
			if (resultCode == RESULT_OK) {
				Log.i(LOG_TAG, "Export lite settings success");
				openBackupActivity("com.android.dxtop.launcher", BackupActivity.ACTION_AUTO_RESTORE, "dxTop_temp", 11);
			} else if (resultCode == BackupActivity.FAILED) {
				Log.i(LOG_TAG, "Export lite settings failed");
				Toast.makeText(this, R.string.activity_backup_retrieve_from_lite_error, Toast.LENGTH_LONG).show();
			}
		} else if (requestCode == 11) {
			// Step two of the import: a RESTART result means the restore succeeded. The toast is
			// queued and then the process is killed at once.
			if (resultCode == BackupActivity.RESTART) {
				Log.i(LOG_TAG, "Import lite settings success");
				Toast.makeText(this, R.string.activity_backup_import_success, Toast.LENGTH_LONG).show();
				// restart dxTop pro processes
				Log.i(LOG_TAG, "restart: dxTop Pro auto import settings");
    			android.os.Process.killProcess(android.os.Process.myPid());
			} else if (resultCode == BackupActivity.FAILED) {
				Log.i(LOG_TAG, "Import lite settings failed");
				Toast.makeText(this, R.string.activity_backup_retrieve_from_lite_error, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the whole screen, which includes the call to super.onCreate, before Kiwi's own
		// onCreate hook runs.
		onCreateOptionsActivityV2(savedInstanceState);
		Kiwi.onCreate(this, true);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		// Kiwi may own the dialog id; a null return falls through to the platform's default
		// handling.
		Dialog dialog = Kiwi.onCreateDialog(this, id);
		if (dialog != null)
			return dialog;
		return super.onCreateDialog(id);
	}
	
	/**
	 * The order matters here: preferences must load before the theme and orientation are read, and
	 * setContentView must come before initAdWhirl and the findViewById calls that locate the item
	 * container.
	 */
	protected void onCreateOptionsActivityV2(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		String theme = mPreferences.getString("theme", null);
		// Without a stored theme, or when the theme package cannot be set, the inflator is dropped
		// so getThemedDrawable uses only the app's resources.
		if (theme == null || !mThemeInflator.setThemePackage(OptionsActivityV2.this, theme)) {
			mThemeInflator = null;
		}
		
        this.setRequestedOrientation(getOrientation());
        
        String version = "Unknown";
		// A failed version lookup is ignored, so the title then reads with "Unknown" as the
		// version.
		try { version = LauncherProvider.getVersion(this); } catch (Exception ex) { };
		// Seeds the key on first run so the long-press hint toast shows until the user turns the
		// option off.
		if (!mPreferences.contains("show_long_press_toast")) {
			SharedPreferences.Editor e = mPreferences.edit();
			e.putBoolean("show_long_press_toast", true);
			e.commit();
		}
		boolean show = mPreferences.getBoolean("show_long_press_toast", false);
		// With version "2.1" and an activity title of "Options", the title becomes "dxTop v2.1
		// Options".
		setTitle("dxTop v" + version + " " + getTitle());
		Launcher.setStatusBarVisibility(mPreferences, this);
        setContentView(R.layout.options_menu_root);
        
        if (Launcher.isLite())
        	initAdWhirl();
        
		mInflater = getLayoutInflater();
        root = (ViewGroup) findViewById(R.id.root);
        // Narrows root from the outer layout to the inner items container, where the menus are
        // added.
        root = (ViewGroup) root.findViewById(R.id.items);
        
		// Top-level menus show the open icon at once; whether their sub-menus are visible at first
		// depends on the layout's initial visibility.
		ViewGroup mainItem = addItem(root, R.drawable.options_icon_standard,
    			R.string.options_standard_dxtop, R.string.options_standard_dxtop_summary);
		
		View subMainItem = addSubItem(mainItem, 
				R.drawable.options_icon_look_feel, R.string.options_look);
			// Full builds use the plain selector. Lite builds open DisableOptionsDialog with extra
			// arrays of disabled entries. Both write "transition_selection" with "slide" as the
			// default.
			View.OnClickListener listenerTransitionOptions;
			if (!Launcher.isLite())
				listenerTransitionOptions = optionsDialog(R.string.options_transition_option,
		    			R.array.options_transition_entries, R.array.options_transition_values, 
		    			"transition_selection", "slide");
			else
				listenerTransitionOptions = new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						new DisableOptionsDialog(OptionsActivityV2.this, 77,
								R.string.options_transition_option,
				    			R.array.options_transition_entries, R.array.options_transition_values, 
				    			R.array.lite_disabled_options_transition_entries,
				    			R.array.lite_disabled_options_transition_values,
				    			"transition_selection", "slide");
					}
				};
		addSelectItem(subMainItem, R.string.options_transition_option,
    			R.string.options_transition_summary, listenerTransitionOptions);
		
		addBooleanItem(subMainItem, R.string.options_center_screen_title, R.string.options_center_screen_summary,
				"enableCenterScreen");
		// Disabled on lite builds and on the two listed models; on those two models the row does
		// nothing when clicked.
		addBooleanItem(subMainItem, R.string.options_lock_title, R.string.options_lock_summary,
				"enableLock", false, Launcher.isLite() || Build.MODEL.equals("DROIDX") ||
						Build.MODEL.equals("DROID2"));
		// negative is true here, so the indicator shows "on" while the stored value is false or
		// missing.
		addBooleanItem(subMainItem, R.string.options_mute_lock_title, R.string.options_mute_lock_summary,
				"muteLockScreen", true);
		addBooleanItem(subMainItem, R.string.options_nav_dots_title, R.string.options_nav_dots_summary, 
				"showNavigationDots");
		addBooleanItem(subMainItem, R.string.options_dockspace_arrows_title, 
				R.string.options_dockspace_arrows_summary, "showDockspaceArrows");
		
		subMainItem = addSubItem(mainItem, 
				R.drawable.options_icon_dialbarbuttons, R.string.dial_bar_options);
	    	// Each dialog gets the view id of the dial bar button it configures.
	    	addSelectItem(subMainItem, R.string.dial_bar_left_button_dialog_title, 
	    			R.string.dial_bar_left_button_summary, new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							new DialBarButtonsDialog(OptionsActivityV2.this, R.id.left_dial_button);
						}
					});
	    	addSelectItem(subMainItem, R.string.dial_bar_middle_button_dialog_title, 
	    			R.string.dial_bar_middle_button_summary, new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							new DialBarButtonsDialog(OptionsActivityV2.this, R.id.middle_dial_button);
						}
					});
	    	addSelectItem(subMainItem, R.string.dial_bar_right_button_dialog_title, 
	    			R.string.dial_bar_right_button_summary, new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							new DialBarButtonsDialog(OptionsActivityV2.this, R.id.right_dial_button);
						}
					});
	    	// The browser homepage is free text, and the default is an empty string.
	    	addButtonItem(subMainItem, R.string.dial_bar_option_browser_title, 
	    			R.string.dial_bar_option_browser_summary, editTextDialog(
	    					R.string.dial_bar_option_browser_title, 
	    					R.string.dial_bar_option_browser_edit_text_title,
	    					"browser_homepage", "", InputType.TYPE_CLASS_TEXT));
	
		subMainItem = addSubItem(mainItem, 
				R.drawable.options_icon_dxtop_updates, R.string.options_update);
			addBooleanItem(subMainItem, R.string.options_check_updates_option, 
	    			R.string.options_check_updates_summary, "updateCheck");
			addButtonItem(subMainItem, R.string.options_check_update_option, 
	    			R.string.options_check_update_summary, new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							checkForUpdate();
						}
					});
		
    	 // ##########end standard options#########################################################
		mainItem = addItem(root, R.drawable.options_icon_advanced,
    			R.string.options_advanced_dxtop, R.string.options_advanced_dxtop_summary);
    	// ##########start advanced options#######################################################
		
		subMainItem = addSubItem(mainItem, 
				R.drawable.options_icon_look_feel, R.string.options_look);
			addSelectItem(subMainItem, R.string.options_look_wallpaper_selection_title,
					R.string.options_look_wallpaper_selection_summary, optionsDialog(R.string.options_look_wallpaper_selection_title,
			    			R.array.wallpaper_selection_entries, R.array.wallpaper_selection_values, 
			    			"wallpaper_selection", "square"));
			// Writes the same key that getOrientation reads.
			addSelectItem(subMainItem, R.string.options_no_autorotate_option, R.string.options_no_autorotate_summary,
					optionsDialog(R.string.options_no_autorotate_option,
			    			R.array.options_no_autorotate_entries, R.array.options_no_autorotate_values, 
			    			"orientation_selection", "default"));
			// Rows, columns and dock size are stored as strings taken from the values arrays, with
			// defaults of "4", "4" and "5".
			addSelectItem(subMainItem, R.string.options_homescreen_rows_option, R.string.options_homescreen_rows_summary, 
					optionsDialog(R.string.options_homescreen_rows_option,
			    			R.array.options_homescreen_rows_entries, R.array.options_homescreen_rows_values, 
			    			"homescreen_rows", "4"));
			addSelectItem(subMainItem, R.string.options_homescreen_columns_option, R.string.options_homescreen_columns_summary, 
					optionsDialog(R.string.options_homescreen_columns_option,
			    			R.array.options_homescreen_columns_entries, R.array.options_homescreen_columns_values, 
			    			"homescreen_columns", "4"));
			addSelectItem(subMainItem, R.string.options_dock_size_option, R.string.options_dock_size_summary, 
					optionsDialog(R.string.options_dock_size_option,
			    			R.array.options_dock_size_entries, R.array.options_dock_size_values, 
			    			"dock_size", "5")); 
			addBooleanItem(subMainItem, R.string.options_reverse_buttons_title, R.string.options_reverse_buttons_summary, 
					"reverseButtons");
			// More icons is disabled on lite builds, so the row shows as a pro feature there.
			addBooleanItem(subMainItem, R.string.options_look_more_icons_title, 
					R.string.options_look_more_icons_summary, "more_icons", false, Launcher.isLite());
			addBooleanItem(subMainItem, R.string.options_close_app_folders, 
					R.string.options_close_app_folders_summary, 
					"closeAppFolders");
			addBooleanItem(subMainItem, R.string.options_hide_status_bar, 
					R.string.options_hide_status_bar_summary, "hideStatusBar");
			
		subMainItem = addSubItem(mainItem,
				R.drawable.options_icon_theme_options, R.string.options_theme);
			addBooleanItem(subMainItem, 
					R.string.options_theme_use_root_option, R.string.options_theme_use_root_summary,
					"use_root_tabs");
			
		subMainItem = addSubItem(mainItem,
				R.drawable.options_icon_more_options, R.string.options_advanced);
			// Both the persistence and face detection toggles are inverted: a stored true shows
			// the "off" indicator.
			addBooleanItem(subMainItem, R.string.options_disable_persistence_option, 
					R.string.options_disable_persistence_summary, "preference_not_persistant", true);
			addBooleanItem(subMainItem, R.string.options_camera_screenshot_option, 
					R.string.options_camera_screenshot_summary, "preference_camera_does_screenshots");
			addBooleanItem(subMainItem, R.string.options_look_disable_face_detection_title,
					R.string.options_look_disable_face_detection_summary, "disable_face_detection", true);
			addBooleanItem(subMainItem, R.string.options_long_press_help_toast_option, 
					R.string.options_long_press_help_toast_summary, "show_long_press_toast");
			// Only full builds get the import row. When no lite build is installed the row is
			// styled as disabled, and its listener checks again and does nothing, so no dialog
			// opens.
			if (!Launcher.isLite())
				addButtonItem(subMainItem, R.string.options_import_from_lite_title, 
						R.string.options_import_from_lite_summary, new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								if (Launcher.liteIsInstalled(OptionsActivityV2.this)) {
									new AlertDialog.Builder(OptionsActivityV2.this)
										.setMessage(R.string.options_import_message)
										.setPositiveButton(R.string.yes_action,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface arg0, int arg1) {
														// Confirming starts request 10, the first step of
														// the export and restore chain handled in the result
														// callback.
														upgradeFromLite(true);
													}
												})
										.setNegativeButton(R.string.no_action,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface arg0, int arg1) {
														// nothing
													}
												})
										.show();
								}
							}
						}, !Launcher.liteIsInstalled(OptionsActivityV2.this));
		
	    // Requests one layout pass after all the rows have been added.
	    root.requestLayout();
        
        if (show)
        	Toast.makeText(this, R.string.options_toast, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Each lifecycle callback calls the platform version first and then Kiwi's matching hook.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Kiwi.onDestroy(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		Kiwi.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		Kiwi.onResume(this);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Kiwi.onStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		Kiwi.onStop(this);
	}
	
	/**
	 * Targets BackupActivity by explicit class name inside the given package, so the same code can
	 * reach this package or the other one. The key string is built from action and folder
	 * concatenated: action 5 with folder "dxTop_temp" gives "5dxTop_temp", plus
	 * "5dxTop_tempBACKUP_ACTIVITY". If the activity can't be started, the exception is only logged
	 * and no result arrives.
	 */
	void openBackupActivity(String packageName, int extraAction, String extraFolderName, int activityRequest) {
		try {
    		Intent backup = new Intent();
    		backup.setClassName(packageName, packageName +
    					".backup.BackupActivity");
    		backup.putExtra("extraAction", extraAction);
    		backup.putExtra("extraFolderName", extraFolderName);
    		backup.putExtra("importMessage", 
    				getString(R.string.activity_backup_retrieve_from_lite_import_message));
    		backup.putExtra("exportMessage", 
    				getString(R.string.activity_backup_retrieve_from_lite_export_message));
    		backup.putExtra("noStorageError", 
    				getString(R.string.activity_backup_retrieve_from_lite_no_storage_error));
			backup.putExtra("com.android.dxtop.launcher.EXTRA_KEY", KeyTools.getKey(extraAction + extraFolderName,
					extraAction + extraFolderName + "BACKUP_ACTIVITY"));
            startActivityForResult(backup, activityRequest);
    	} catch (Exception e) {
    		Log.i("dxTop", "Error: ", e);
    	}
	}
    
	/**
	 * Inflates a top-level menu row, appends it to parent, and wires its click to open and close
	 * its own R.id.subitems.
	 */
	ViewGroup addItem(ViewGroup parent, int icon, int name, int description) {
        ViewGroup item = (ViewGroup) mInflater.inflate(R.layout.options_menu_level_1, null);
        parent.addView(item);
        View label = item.findViewById(R.id.label);
        label.setBackgroundDrawable(getThemedDrawable(R.drawable.options_bg_main_menu));
        ((ImageView)label.findViewById(R.id.icon)).setImageDrawable(getThemedDrawable(icon));
        View text = item.findViewById(R.id.text);
        ((TextView)text.findViewById(R.id.name)).setText(name);
        ((TextView)text.findViewById(R.id.description)).setText(description);
        
        item.setOnClickListener(getMenuToggle(true));
        setOpenCloseIcon(item, true, true);
        
        return item;
    }

    /**
     * Adds a sub-menu to the item's children container and themes that container's background. The
     * sub-menu starts with the closed icon.
     */
    View addSubItem(View item, int icon, int name) {
        ViewGroup subitems = (ViewGroup) item.findViewById(R.id.subitems);
        subitems.setBackgroundDrawable(getThemedDrawable(R.drawable.options_bg_menu));
        ViewGroup subitem = 
        	(ViewGroup) mInflater.inflate(R.layout.options_menu_level_2, null);
        View label = subitem.findViewById(R.id.label);
        ((ImageView)label.findViewById(R.id.icon)).setImageDrawable(getThemedDrawable(icon));
        subitems.addView(subitem);
        ((TextView)subitem.findViewById(R.id.name)).setText(name);
        
        subitem.setOnClickListener(getMenuToggle(false));
        setOpenCloseIcon(subitem, false, false);
        
        return subitem;
    }
    
    /**
     * Defaults: not inverted and not disabled.
     */
    View addBooleanItem(View menu, int name, int description, String key) {
    	return addBooleanItem(menu, name, description, key, false);
    }
    
    /**
     * Defaults to not disabled.
     */
    View addBooleanItem(View menu, int name, int description, String key, boolean negative) {
    	return addBooleanItem(menu, name, description, key, negative, false);
    }
    
    /**
     * The row's tag is set before checkDivider runs, and checkDivider runs before addView, so it
     * sees the previous row as the last child and not the new one.
     */
    View addBooleanItem(View menu, int name, int description, String key, boolean negative, 
    		boolean disable) {
        ViewGroup subitems = (ViewGroup) menu.findViewById(R.id.subitems);
        subitems.setBackgroundDrawable(getThemedDrawable(R.drawable.options_bg_menu));
        ViewGroup item = 
        	(ViewGroup) mInflater.inflate(R.layout.options_item, null);
        
        View.OnClickListener onClick = getListenerBooleanToggle(key, negative, disable);
        item.setOnClickListener(onClick);
        View.OnLongClickListener onLongClick = getHelpLongClickListener(name, description, disable);
        item.setOnLongClickListener(onLongClick);
        item.setTag(new Object[] { onClick, onLongClick });
        
        if (checkDivider(subitems))
			item.setPadding(item.getPaddingLeft(), 0, 0, item.getPaddingBottom());
        
        subitems.addView(item);
        TextView textView = (TextView) item.findViewById(R.id.name);
        textView.setText(name);
        // Disabled rows get faded italic text. The pro suffix, as in "<name> <suffix>", is left
        // off on the two listed models.
        if (disable) {
        	if (!Build.MODEL.equals("DROIDX") && !Build.MODEL.equals("DROID2"))
        		textView.setText(getString(name) + " " + 
        				Launcher.thisInstance.getString(R.string.options_pro_suffix));
        	
        	// text color for disabled items
        	int fade = getResources().getColor(R.color.disabled_pro_feature_text_color);
        	textView.setTextColor(fade);
        	textView.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
        }
        setBooleanIcon(item, key, negative, disable);
        
        return item;
    }
    
    View addButtonItem(View menu, int name, int description,
    		View.OnClickListener listener) {
    	return addButtonItem(menu, name, description, listener, false);
    }
    
    /**
     * disable only changes the text style; the given listener is still attached and runs on click.
     */
    View addButtonItem(View menu, int name, int description,
    		View.OnClickListener listener, boolean disable) {
        ViewGroup subitems = (ViewGroup) menu.findViewById(R.id.subitems);
        subitems.setBackgroundDrawable(getThemedDrawable(R.drawable.options_bg_menu));
        ViewGroup item = 
        	(ViewGroup) mInflater.inflate(R.layout.options_item, null);
        item.setOnClickListener(listener);
        View.OnLongClickListener onLongClick = getHelpLongClickListener(name, description, false);
        item.setOnLongClickListener(onLongClick);
        item.setTag(new Object[] { listener, onLongClick });
        
        if (checkDivider(subitems))
			item.setPadding(item.getPaddingLeft(), 0, 0, item.getPaddingBottom());
        
        subitems.addView(item);
        TextView textView = ((TextView)item.findViewById(R.id.name));
        textView.setText(name);
        if (disable) {
        	// text color for disabled items
        	int fade = getResources().getColor(R.color.disabled_pro_feature_text_color);
        	textView.setTextColor(fade);
        	textView.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
        }
        return item;
    }
    
    /**
     * Select rows show a pick icon instead of an on or off indicator, and the listener passed in
     * performs the actual choice.
     */
    View addSelectItem(View menu, int name, int description,
    		View.OnClickListener listener) {
        ViewGroup subitems = (ViewGroup) menu.findViewById(R.id.subitems);
        subitems.setBackgroundDrawable(getThemedDrawable(R.drawable.options_bg_menu));
        ViewGroup item = 
        	(ViewGroup) mInflater.inflate(R.layout.options_item, null);
        item.setOnClickListener(listener);
        View.OnLongClickListener onLongClick = getHelpLongClickListener(name, description, false);
        item.setOnLongClickListener(onLongClick);
        item.setTag(new Object[] { listener, onLongClick });
        
        if (checkDivider(subitems))
			item.setPadding(item.getPaddingLeft(), 0, 0, item.getPaddingBottom());
        
        subitems.addView(item);
        TextView textView = ((TextView)item.findViewById(R.id.name));
        textView.setText(name);
        ImageView boolView = (ImageView) item.findViewById(R.id.yn);
        boolView.setImageDrawable(getThemedDrawable(R.drawable.options_icon_pick));
        return item;
    }
    
    /**
     * Finds the stored value in the values array and passes its index as the preselected choice,
     * or -1 when no entry matches. The entries and values arrays must match index for index. With
     * values {"3","4","5"} and a stored "4", index 1 is preselected, and picking index 2 stores
     * "5".
     */
    View.OnClickListener optionsDialog(final int title, final int entries,
    		final int values, final String option, final String def) {
    	return new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String selection = mPreferences.getString(option, def);
				final String[] choices = getResources().getStringArray(values);
				int selected = -1;
				for (int i = 0, n = choices.length; i < n; i ++) {
					if (choices[i].equals(selection)) {
						selected = i;
						break;
					}
				}
				new OptionsSelectSingle(OptionsActivityV2.this, title, entries, selected,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								SharedPreferences.Editor e = mPreferences.edit();
								e.putString(option, choices[which]);
								e.commit();
								dialog.dismiss();
							}
						});
			}
		};
    }
    
    /**
     * Runs this package's BackupActivity with the same extras and key scheme as
     * openBackupActivity, without the message strings; its result returns under BACKUP.
     */
    void performBackup(int extraAction, String extraFolderName) {
    	try {
    		Intent backup = new Intent(OptionsActivityV2.this, BackupActivity.class);
    		backup.putExtra("extraAction", extraAction);
    		backup.putExtra("extraFolderName", extraFolderName);
			backup.putExtra("com.android.dxtop.launcher.EXTRA_KEY", KeyTools.getKey(extraAction + extraFolderName,
					extraAction + extraFolderName + "BACKUP_ACTIVITY"));
            startActivityForResult(backup, BACKUP);
    	} catch (Exception e) {
    		Log.i("dxTop", "Error: ", e);
    	}
    }
    
    /**
     * The "off" image shows when the stored value equals negative. With negative false, true shows
     * on and false shows off; with negative true, the two swap. Disabled rows use the faded
     * variants of both images.
     */
    private void setBooleanIcon(View item, String option, boolean negative, boolean disable) {
    	ImageView boolView = (ImageView) item.findViewById(R.id.yn);
        if (mPreferences.getBoolean(option, false) == negative) {
        	if (disable)
        		boolView.setImageDrawable(getThemedDrawable(R.drawable.options_indicator_off_disabled));
        	else
        		boolView.setImageDrawable(getThemedDrawable(R.drawable.options_indicator_off));
        } else {
        	if (disable)
        		boolView.setImageDrawable(getThemedDrawable(R.drawable.options_indicator_on_disabled));
        	else
        		boolView.setImageDrawable(getThemedDrawable(R.drawable.options_indicator_on));
        }
    }
    
    /**
     * Views without an open or close image are left unchanged.
     */
    private void setOpenCloseIcon(View view, boolean isMenu, boolean open) {
    	ImageView imageView = (ImageView)view.findViewById(R.id.openclose);
    	if (imageView != null) {
	    	if (open) {
	    		imageView.setImageDrawable(getThemedDrawable(isMenu ? 
	    				R.drawable.options_indicator_menu_maximized : R.drawable.options_indicator_sub_menu_maximized));
	    	} else {
	    		imageView.setImageDrawable(getThemedDrawable(isMenu ? 
	    				R.drawable.options_indicator_menu_minimized : R.drawable.options_indicator_sub_menu_minimized));
	    	}
    	}
    }
    
    /**
     * Checks synchronously through UpdateHelper instead of through a result from UpdaterActivity,
     * then takes the same two outcomes as the CHECK_FOR_UPDATE branch.
     */
    void updateNow() {
    	try {
	    	if (UpdateHelper.isNewVersionAvailiable(this)) {
	    		UpdateHelper.setNewVersion(this, true);
	    		Intent check = new Intent(OptionsActivityV2.this, UpdaterActivity.class);
	    		check.putExtra("manual", true);
	    		check.putExtra("which", UpdaterActivity.DOWNLOAD);
	    		startActivity(check);
	    	} else {
	    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.activity_update);
					builder.setMessage(R.string.version_notification_none);
					builder.setNegativeButton(R.string.ok_action, null);
					builder.create().show();
	    	}
    	} catch (Exception ex) {
	    	Log.i("dxTop", "manual version check error", ex);
    	}
    }
    
    void upgradeFromLite(boolean skipConfirm) {
		// Acts only when confirmation is skipped, the build isn't lite, and the demo launcher
		// package is installed. It then asks that package's BackupActivity to back up into
		// "dxTop_temp" as request 10, and the result handler continues the chain.
		if (skipConfirm && !Launcher.isLite() && Launcher.liteIsInstalled(this)) {
			Log.i(LOG_TAG, "start import settings from lite");
			openBackupActivity("com.android.dxtop.demo.launcher", BackupActivity.ACTION_AUTO_BACKUP,
					"dxTop_temp", 10);
		}
	}
}
