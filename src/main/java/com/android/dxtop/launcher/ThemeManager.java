/*
 * Resolves themed drawables, colors, raw streams and app icons by asking a chain of static
 * ThemeInflator instances: the chosen theme, an icon pack, and root inflators bound to the
 * launcher, clock and camera packages. It falls back to this app's own resources when the chain
 * misses. It also keeps static font settings for three text areas (icon, grid, drawer). preload
 * reads these from preferences, completeFontPick replaces them, and the static skin methods apply
 * them to TextViews. prepare must run before any lookup because it creates the inflators, and
 * setThemePackage binds packages and then calls preload. applyThemeAtStartup acts on one-shot
 * preference flags and may start a wallpaper thread, which waitForWallpaper joins before it
 * dismisses the progress dialog.
 */
package com.android.dxtop.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.TextView;

import com.android.dxtop.launcher.colorpicker.UberColorPickerDialog;

import dalvik.system.VMRuntime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the listener for UberColorPickerDialog, so a picked color comes back through
 * colorChanged and is stored in the slot held by mPickingColor.
 */
public class ThemeManager extends Activity implements UberColorPickerDialog.OnColorChangedListener {
	//wall widget
	static final String ACTION_AHOME_THEME = "mobi.bbase.ahome.THEME";
	/**
	 * Suffix joined to a package name to build the intent action that getWallWidget resolves;
	 * package "p" gives the action "p.THEME.DXWALLWIDGET".
	 */
	private static final String THEME_DXWALLWIDGET = ".THEME.DXWALLWIDGET";

	static final String ACTION_THEME = "com.android.dxtop.launcher.THEME";
	
	static final String ACTION_OPEN_HOME_THEME = "com.betterandroid.launcher2.skins";
	static final String ACTION_FONT_PACK = "com.betterandroid.fonts.ACTION_REQUEST_FOR_FONTS";
	static final String ACTION_ICON_PACK = "com.betterandroid.launcher2.icons.PICK_ICON_ACTION";
	
	public static final String CAMERA_PACKAGE = "com.android.camera";
	static final String CLOCK_PACKAGE = "com.android.alarmclock";
	static final String MY_PACKAGE = "com.android.launcher";
	
	/**
	 * These values are keys into themeColors and the number in the "Color:<n>" preference keys, so
	 * COLOR_DOCK is stored as "Color:1". COLOR_DOCK_FROM_THEME keeps the theme's own dock color so
	 * a user override can be reset to it.
	 */
	static final int COLOR_DOCK = 1;
	static final int COLOR_CATEGORY_TEXT = 2;
	static final int COLOR_FOLDER_TITLE = 3;
	static final int COLOR_LOCK_TEXT = 4;
	static final int COLOR_DIAL_DOCK = 5;
	static final int COLOR_NAV_DOT_BORDER = 6;
	static final int COLOR_SELECTED_NAV_DOT_BORDER = 7;
	static final int COLOR_DOCK_FROM_THEME = 8;
	
	/**
	 * Sizes are passed straight to TextView.setTextSize, which reads them as scaled pixels.
	 */
	private static final int DEFAULT_GRID_FONT_SIZE = 13;
	private static final int DEFAULT_DRAWER_FONT_SIZE = 13;
	/**
	 * Names of files in the app's private storage. The backup file is restored when
	 * forceApplySavedWallpaper is set. The old file holds the wallpaper saved before a theme was
	 * first applied.
	 */
	private static final String MY_BACKUP_PRO_WALLPAPER_FILENAME = "myBackupProWallpaper.jpg";
	private static final String OLD_WALLPAPER_FILENAME = "oldWallpaper.jpg";
	/**
	 * One title is used both to delete the earlier MediaStore row and to insert the new one, so
	 * applying a theme again replaces its ringtone row instead of adding another.
	 */
	private static final String DX_TOP_THEME_RINGTONE = "dxTop Theme Ringtone";
	/**
	 * The file is written to the app's internal files directory through openFileOutput, whatever
	 * the constant's name says.
	 */
	private static final String SDCARD_DXTOP_RINGTONE_MP3 = "ringtone.mp3";

	/**
	 * Set by getColor, getDrawable and getResourceStream to record whether the last lookup was
	 * served by the theme inflator. Each lookup overwrites it, so read it through wasFromTheme()
	 * right after the call you care about.
	 */
	boolean wasFromTheme = false;
	boolean wasFromRoot = false;
	
	/**
	 * Maps custom package names to stock ones so icon lookups can use the stock key. preload
	 * builds it once, and it must exist before getIcon runs.
	 */
	static HashMap<String, String> customPackageNameMap;
	
	/**
	 * Cached "sku_name" string from the theme. It is filled lazily by preload or getThemeSkuName
	 * and is not re-read once it is set.
	 */
	static String themeSkuName = null;
	
	/**
	 * Background wallpaper job started by applyThemeAtStartup. waitForWallpaper joins it and then
	 * clears the field.
	 */
	Thread applyWallpaper = null;
	
	private static TextUtils.TruncateAt textMarquee = null;
	
	static {
		// The constant is looked up by name, so if the platform lacks it the exception is
		// swallowed and textMarquee stays null. setEllipsize(null) then turns ellipsizing off
		// instead of failing.
		try {
			textMarquee = TextUtils.TruncateAt.valueOf("MARQUEE");
		} catch (Exception ex) {
			
		}
	}
	
	/**
	 * Icon label font state, read by skinIcon and sent to the font picker by pickIconsFont. A null
	 * face means preload has not run yet, and the skin methods then leave typeface, size and color
	 * untouched.
	 */
	static Typeface iconFontFace = null;
	static String iconFontName = null;
	static String iconFontPackage = null;
	static int iconFontSize = DEFAULT_GRID_FONT_SIZE;
	static int iconFontColor = Color.WHITE;
	static int iconFontColorBackground = Color.BLACK;
	
	/**
	 * Grid font state, used by skinGrid and by font mode 1 in completeFontPick and pickIconsFont.
	 */
	static Typeface gridFontFace = null;
	static String gridFontName = null;
	static String gridFontPackage = null;
	static int gridFontSize = DEFAULT_GRID_FONT_SIZE;
	static int gridFontColor = Color.WHITE;
	static int gridFontBackground = Color.TRANSPARENT;
	
	/**
	 * Drawer font state, used by skinDrawer, skinLiveFolder and font mode 2.
	 */
	static Typeface drawerFontFace = null;
	static String drawerFontName = null;
	static String drawerFontPackage = null;
	static int drawerFontSize = DEFAULT_DRAWER_FONT_SIZE;
	static int drawerFontColor = Color.WHITE;
	static int drawerFontColorBackground = Color.TRANSPARENT;
	
	/**
	 * Stays null until preload fills it. getCustomColor and setCustomColor call only prepare,
	 * which does not create this map, so preload must have run before either is used.
	 */
	static HashMap<Integer, Integer> themeColors = null;
	
	/**
	 * Sets the wallpaper off the UI thread. The job owns the stream it is given and closes it when
	 * it finishes.
	 */
	private class ApplyWallpaper implements Runnable {
		InputStream wall;
		boolean restoreSaved;
		/**
		 * True when the stream is the user's backup wallpaper. That stream is then set without
		 * scaling, and the old-wallpaper file is kept.
		 */
		boolean forceApplySavedWall; 
		
		public ApplyWallpaper(InputStream w, boolean rS, boolean fASWall) {
			wall = w;
			restoreSaved = rS;
			forceApplySavedWall = fASWall;
		}
		
		public void run() {
			try {
				// On SDK 5 and later a theme or restored wallpaper is decoded as a bitmap sized
				// from getThemeWallpaperDesiredHeight/Width and the current display size. A forced
				// backup restore, or an older SDK, sets the raw stream instead.
				if (Launcher.SDK_VERSION >= 5 && !forceApplySavedWall) { 
					Bitmap bitmap = Utilities.bitmapDownscaleSize(wall, getThemeWallpaperDesiredHeight(), getThemeWallpaperDesiredWidth(), getWindowManager().getDefaultDisplay().getHeight(), getWindowManager().getDefaultDisplay().getWidth());
					setWallpaper(bitmap);
				} else {
					setWallpaper(wall);
				}
				// Once the saved old wallpaper has been restored it is deleted, so a later theme
				// change saves a fresh copy. In the forced case applyThemeAtStartup has already
				// deleted the backup file.
				if (restoreSaved && !forceApplySavedWall) {
					removeSavedWallpaper(OLD_WALLPAPER_FILENAME);
				}
			} catch(Exception e) {
				// Failures are only logged: the wallpaper stays unchanged and nothing tells the UI
				// thread.
				Log.i("dxTop","error",e);
			} finally {
				// The stream is closed on every path, including when setting the wallpaper failed.
				try {
					wall.close();
				} catch(Exception e) {
				}
			}
		}

	};
	
	/**
	 * These inflators are static, so every ThemeManager instance shares them. prepare creates all
	 * five together, so a null inflator means they have not been prepared.
	 */
	static ThemeInflator inflator=null;
	static ThemeInflator iconInflator=null;
	static ThemeInflator rootInflator=null;
	static ThemeInflator rootCameraInflator=null;
	static ThemeInflator rootClockInflator=null;
	/**
	 * Shown while a theme or icon pack is being applied at startup. waitForWallpaper dismisses it.
	 */
	private ProgressDialog loadingProgressDialog;
	
	/**
	 * Color slot (one of the COLOR_ constants) that the open color picker writes through
	 * colorChanged. pickColor sets it.
	 */
	private int mPickingColor;
	// The font mode (0 icon, 1 grid, 2 drawer) being picked; Launcher hands it to completeFontPick with result 6.
	int mPickingFont;
	
	/**
	 * Hands the current theme's wall widget activity to the launcher as its animated wallpaper. If
	 * the theme has none, or no theme is set, nothing happens.
	 */
	private void applyThemeWallWidget() {
		String wallPkg = getThemePackage();
		ComponentName cn = getWallWidget(wallPkg);
		if (cn != null) {
			Launcher.thisInstance.setAnimatedWallpaper(cn);
		}		
	}
	
	/**
	 * Returns Typeface.DEFAULT for a null name, a built-in face for the three reserved names, and
	 * otherwise loads "fonts/<name>" from the assets of fontPackage. Any failure, such as a
	 * missing package or asset, falls back to DEFAULT, so it never returns null. For example,
	 * ("android_serif", anything) gives SERIF without touching the package.
	 */
	private Typeface buildIconFontFace(String fontName, String fontPackage) {
		Typeface f;
		if (fontName == null) {
			f = Typeface.DEFAULT;
		} else if (fontName.equals("android_mono")) {
			f = Typeface.MONOSPACE; 
		} else if (fontName.equals("android_sans_serif")) {
			f =  Typeface.SANS_SERIF;
		} else if (fontName.equals("android_serif")) {
			f = Typeface.SERIF;
		} else {
			try {
				// A context for another package is needed to reach that package's assets. The flag
				// relaxes the security checks made when creating it.
				Context pkgCtx = createPackageContext(fontPackage, Context.CONTEXT_IGNORE_SECURITY);
				f = Typeface.createFromAsset(pkgCtx.getResources().getAssets(), "fonts/"+fontName);
			} catch (Exception ex) {
				f = Typeface.DEFAULT;
			}
		}
		return f;
	}
	
	/**
	 * Clears the animated wallpaper when the package saved under "wallPackage" differs from the
	 * current theme and that earlier package had a wall widget. A missing preference, or the same
	 * package, leaves the wallpaper as it is. This method does not update "wallPackage".
	 */
	private void checkThemeWallWidget() {
		String wallPkg = getThemePackage();

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String prevWallPkg = settings.getString("wallPackage", null);
		
		if (prevWallPkg == null || prevWallPkg.equals(wallPkg)) {
			return;
		}
		
		ComponentName wwc = getWallWidget(prevWallPkg);
		if (wwc == null) {
			return;
		}
		
		Launcher.thisInstance.setAnimatedWallpaper(null);
	}
	
	/**
	 * Restores a ringtone saved as a string. If the saved URI parses to null, equals the given
	 * uri, or RingtoneManager cannot find it (position -1), the given uri is set instead. The
	 * saved key is removed after the try block, so it goes even when setting the ringtone failed.
	 */
	private void loadRingtoneUriFromPrefs(Uri uri) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		try {
			String savedRingtoneUri = settings.getString("ringtoneUriAsString", null);
			if (savedRingtoneUri != null) {
				
				Uri savedUri = Uri.parse(savedRingtoneUri);
				if ((savedUri == null || savedUri.equals(uri) || new RingtoneManager(this).getRingtonePosition(savedUri) == -1 )) {
					RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, uri);						
				} else {
					RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, savedUri);			
				}					
			}
		} catch (Exception e) {
			Log.e("dxTheme", "Error setting ringtone from prefs", e);
		}
		settings.edit().remove("ringtoneUriAsString").commit();						
	}

	/**
	 * Only COLOR_DOCK is handled, and other groups do nothing. setCustomColor updates the live
	 * dock and themeColors to the theme's dock color. Removing "Color:1" afterwards leaves no
	 * saved override, so the next preload takes the theme color again.
	 */
	private void setDefaultColor(int colorGroup) {
		if (colorGroup == COLOR_DOCK) {
			setCustomColor(COLOR_DOCK, getCustomColor(COLOR_DOCK_FROM_THEME));
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = settings.edit();
			editor.remove("Color:1");
			editor.commit();
							
		}	
	}
	
	/**
	 * v is the main label and v2 an optional second line. Size, color and typeface change only
	 * when a drawer face has been built. With a null face the identity test below fails, so v
	 * still gets the marquee settings.
	 */
	static void skinDrawer(TextView v, TextView v2) {
		Typeface f = drawerFontFace;		
		
		if (f != null) {
			v.setTypeface(f);
			v.setTextSize(drawerFontSize);
			v.setTextColor(drawerFontColor); 
			if (v2 != null) {
				// With a second line the first label is made larger: a drawer size of 13 becomes
				// 16.25. This replaces the size set just above.
				v.setTextSize(1.25f * drawerFontSize);
				v2.setTypeface(f);
				v2.setTextSize(drawerFontSize);
				v2.setTextColor(drawerFontColor);
			}
		}
		
		// buildIconFontFace returns these shared built-in instances, so an identity test tells
		// built-in faces from custom ones. Built-in faces end with an ellipsis, and custom faces
		// get a single-line marquee with a 15-pixel fading edge.
		if (f == Typeface.DEFAULT || f == Typeface.MONOSPACE || f == Typeface.SANS_SERIF || f == Typeface.SERIF) {
			v.setEllipsize(TextUtils.TruncateAt.END);
		} else {
			v.setEllipsize(textMarquee);
			v.setSingleLine(true);
			v.setHorizontalFadingEdgeEnabled(true);
			v.setFadingEdgeLength(15);
		}

		// The second line always gets the marquee settings, whatever the face.
		if (v2 != null) {
			v2.setEllipsize(textMarquee);
			v2.setSingleLine(true);
			v2.setHorizontalFadingEdgeEnabled(true);
			v2.setFadingEdgeLength(15);
		}
	}

		
	/**
	 * Same idea as skinDrawer for grid labels. A built-in face leaves line count and ellipsizing
	 * as they are, and only a custom face turns on the single-line marquee.
	 */
	static void skinGrid(TextView v) {
		Typeface f = gridFontFace;
		if (f != null) {
			v.setTypeface(f);
			v.setTextSize(gridFontSize);
			v.setTextColor(gridFontColor);
		}
		if (f == Typeface.DEFAULT || f == Typeface.MONOSPACE || f == Typeface.SANS_SERIF || f == Typeface.SERIF) {
			;
		} else {
			v.setSingleLine(true);
			v.setEllipsize(textMarquee);
			v.setFadingEdgeLength(15);
			v.setHorizontalFadingEdgeEnabled(true);
		}		
	}
	
	/**
	 * Icon labels get the marquee ellipsize and fade length for every face. Single-line mode and
	 * the fading edge flag are not set here.
	 */
	static void skinIcon(TextView v) {
		Typeface f = iconFontFace;
		if (f != null) {
			v.setTypeface(f);
			v.setTextSize(iconFontSize);
			v.setTextColor(iconFontColor);
		}
		v.setEllipsize(textMarquee);
		v.setFadingEdgeLength(15);
	}

	/**
	 * Live folder labels follow the drawer font settings and the same built-in or custom ellipsize
	 * rule as skinDrawer.
	 */
	static void skinLiveFolder(TextView v) {
		Typeface f = drawerFontFace;
		if (f != null) {
			v.setTypeface(f);
			v.setTextSize(drawerFontSize);
			v.setTextColor(drawerFontColor);
		}
		if (f == Typeface.DEFAULT || f == Typeface.MONOSPACE || f == Typeface.SANS_SERIF || f == Typeface.SERIF) {
			v.setEllipsize(TextUtils.TruncateAt.END);
		} else {
			v.setEllipsize(textMarquee);
			v.setSingleLine(true);
			v.setHorizontalFadingEdgeEnabled(true);
			v.setFadingEdgeLength(15);
		}
	}
	
	/**
	 * Copies the theme's "theme_ringtone" stream into the app's files, registers it in MediaStore
	 * as a ringtone, and makes it the default unless forceApplySavedRingtone is set. backupId 0
	 * means no fallback to this app's resources, so a theme without the resource does nothing.
	 * Every exception is logged and swallowed.
	 */
	void applyRingTone(Boolean forceApplySavedRingtone) {
		try {
			InputStream is = getResourceStream("theme_ringtone", 0);
			if (is != null) {
				Context mContext = getApplicationContext();
				int bytesRead;
				byte[] buffer = new byte[50*1024];
				// World-readable mode lets processes outside this app read the file through the
				// path stored in MediaStore.
				FileOutputStream mFOS = mContext.openFileOutput(SDCARD_DXTOP_RINGTONE_MP3, Activity.MODE_WORLD_READABLE);
				try {
					while ((bytesRead = is.available()) > 0) {
						bytesRead = is.read(buffer);
						mFOS.write(buffer,0,bytesRead);
					}
					mFOS.flush();
				} finally {
					mFOS.close();
					is.close();
				}
				// Rebuilds the path openFileOutput wrote to, so the MediaStore row points at the
				// copied file.
				File sampleFile = new File(getFilesDir()+"/"+SDCARD_DXTOP_RINGTONE_MP3);				
				 
				//Insert it into the database
				android.content.ContentValues values = new android.content.ContentValues();
				values.put(MediaStore.MediaColumns.DATA, sampleFile.getAbsolutePath());
				values.put(MediaStore.MediaColumns.TITLE, DX_TOP_THEME_RINGTONE);
				values.put(MediaStore.MediaColumns.SIZE, sampleFile.length());
				values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
				values.put(MediaStore.Audio.AudioColumns.ARTIST, "Example Studio");
				values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
				values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
				values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
				values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
				// getContentUriForPath picks the internal or external audio table that matches the
				// file's location.
				Uri baseUri = MediaStore.Audio.Media.getContentUriForPath(sampleFile.getAbsolutePath());
				
				getContentResolver().delete(baseUri, MediaStore.MediaColumns.TITLE  + "=?" , new String[] {DX_TOP_THEME_RINGTONE});
				Uri newUri = getContentResolver().insert(baseUri, values);

				// In a forced restore the ringtone is registered but not made default, and the
				// pending saved-URI key is dropped instead.
				if (forceApplySavedRingtone) {
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
					settings.edit().remove("ringtoneUriAsString").commit();						
				} else {
					RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, newUri);
				}
			}
		} catch (Exception e) {
			Log.e("dxTheme", "Error setting ringtone", e);
		}			
	}
	
	/**
	 * Runs on startup to finish a theme or icon pack change recorded in preferences. It saves or
	 * restores the wallpaper, applies the wall widget and ringtone, and shows a progress dialog
	 * that waitForWallpaper later dismisses.
	 */
	void applyThemeAtStartup() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
				
		InputStream oldWallpaper = null;

		Boolean hadDxTopTheme = settings.getBoolean("wasTheme", false);
		Boolean applyTheme = settings.getBoolean("applyTheme", false);
		Boolean applyIconPack = settings.getBoolean("applyIconPack", false);
		Boolean applyThemeWallpaper = settings.getBoolean("applyWallpaper", false);
		Boolean forceApplySavedWallpaper = settings.getBoolean("forceApplySavedWallpaper", false);
		Boolean forceApplySavedRingtone = settings.getBoolean("forceApplySavedRingtoneUri", false);
		// The current wallpaper is saved only on the first theme apply, when "wasTheme" shows no
		// earlier theme and no backup restore is pending. This method reads "wasTheme" but does
		// not write it.
		if (applyTheme && !hadDxTopTheme && !forceApplySavedWallpaper) {
			// keep the current wallpaper so it can be restored later
			saveWallpaper(OLD_WALLPAPER_FILENAME);
		}
		
		// getThemePackage calls prepare, so all inflators exist before the ringtone and wallpaper
		// lookups below. It returns null when no theme is set.
		String customThemePackage = getThemePackage();
		if (applyTheme || applyIconPack) {
			loadingProgressDialog = new ProgressDialog(this);
			
			// The wall widget and ringtone are applied only for a theme, not for an icon pack
			// alone. Both run on the calling thread before the dialog appears.
			if (applyTheme) {
				loadingProgressDialog.setTitle(R.string.apply_theme);
				applyThemeWallWidget();
				applyRingTone(forceApplySavedRingtone);
			} else {
				loadingProgressDialog.setTitle(R.string.apply_icon_pack);				
			}
						
			loadingProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			loadingProgressDialog.show();
			
			// The one-shot flags are cleared before the wallpaper work starts, so the next startup
			// will not repeat this apply even if that work fails.
			SharedPreferences.Editor editor = settings.edit();
			editor.remove("applyTheme");
			editor.remove("applyIconPack");
			editor.remove("applyWallpaper");
			editor.commit();

			// Decides which saved wallpaper to restore. A forced restore uses the backup file and
			// deletes it at once. With no theme package (the theme was cleared) the old saved
			// wallpaper is used. With a theme set nothing is restored. The restore is on only when
			// a saved stream was actually opened.
			boolean restoreSavedWallpaper;
			if (forceApplySavedWallpaper) {
				oldWallpaper = getSavedWallpaper(MY_BACKUP_PRO_WALLPAPER_FILENAME);
				removeSavedWallpaper(MY_BACKUP_PRO_WALLPAPER_FILENAME);
				restoreSavedWallpaper = (oldWallpaper != null);
			} else if (customThemePackage == null){
				oldWallpaper = getSavedWallpaper(OLD_WALLPAPER_FILENAME);
				restoreSavedWallpaper = (oldWallpaper != null);
			} else {				
				restoreSavedWallpaper = false;
			}
			
			// With no saved stream the theme supplies the image, trying "newwallpaper", then
			// "theme_wallpaper", then "wallpaper", in the theme and then the root package. For
			// example, a new theme with applyWallpaper set has restore off and a null stream, so
			// this chain is used.
			if (applyThemeWallpaper || restoreSavedWallpaper) {
				
				if (oldWallpaper == null) {
					oldWallpaper = getResourceStream("newwallpaper", 0);
					
					if (oldWallpaper == null) {
						oldWallpaper = getResourceStream("theme_wallpaper", 0);
						if (oldWallpaper == null) {
							oldWallpaper = getResourceStream("wallpaper", 0);
						}
					}
				}
				
				// With no image at all no thread starts. waitForWallpaper still dismisses the
				// dialog later.
				if (oldWallpaper != null) {
					applyWallpaper = new Thread(new ApplyWallpaper(oldWallpaper, restoreSavedWallpaper, forceApplySavedWallpaper));
					applyWallpaper.start();
				}					
			}
		}
		
		// The force flags are cleared on every startup, even when no theme or icon pack was
		// pending.
		SharedPreferences.Editor editor = settings.edit();			
		editor.remove("forceApplySavedWallpaper");
		editor.remove("forceApplySavedRingtoneUri");
		editor.commit();				

		
		checkThemeWallWidget();
	}
	
	/**
	 * A theme with a wall widget is applied with its wallpaper at once. Otherwise the user
	 * chooses: position 0 applies the theme with its wallpaper, position 1 without it, and
	 * cancelling does nothing.
	 */
	void changeTheme(Launcher launcher, String themePackageName) {
		ComponentName cn = getWallWidget(themePackageName);
		if (cn != null) {
			launcher.resetThemePackage(themePackageName, true);
		} else {

	        AlertDialog.Builder menuConfirmWallpaper = new AlertDialog.Builder(this);
	        
	        menuConfirmWallpaper.setTitle(R.string.theme_wallpaper_title);
	        menuConfirmWallpaper.setIcon(0);
	        menuConfirmWallpaper.setCancelable(true);
	        DialogInterface.OnCancelListener onCancel= new DialogInterface.OnCancelListener() { // cancel if you click outside
	            public void onCancel(DialogInterface d) {
	            }
	        };
	        
	        DialogInterface.OnClickListener confirmWallpaper=new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface d, int pos) {
	                d.dismiss();
	                    if (pos == 0) {
	                    	launcher.resetThemePackage(themePackageName, true);
	                    } else if (pos == 1) {
	                    	launcher.resetThemePackage(themePackageName, false);
	                   }
	            }
	        };
	        
	        ArrayList<ContextMenuAdapter.Item> opts = new ArrayList<ContextMenuAdapter.Item>();
	        opts.add(new ContextMenuAdapter.Item(getString(R.string.theme_wallpaper_yes), null));
	        opts.add(new ContextMenuAdapter.Item(getString(R.string.theme_wallpaper_no), null));
	        menuConfirmWallpaper.setAdapter(new ContextMenuAdapter(this, opts), confirmWallpaper);
	       
	        menuConfirmWallpaper.setOnCancelListener(onCancel);        
	        AlertDialog dlg=menuConfirmWallpaper.create();
	        dlg.show();			
		}
	}
	
	/**
	 * prepare runs first so every inflator exists before its theme is cleared.
	 */
	void clearTheme() {
		prepare();
		inflator.clearTheme();
		iconInflator.clearTheme();
		rootInflator.clearTheme();
		rootCameraInflator.clearTheme();
		rootClockInflator.clearTheme();
	}

	/**
	 * Writes the picked color into the slot chosen in pickColor, which persists it and may repaint
	 * the dock.
	 */
	public void colorChanged(int newColor) {
		setCustomColor(mPickingColor, newColor);
	}
	
	/**
	 * Modes 0, 1 and 2 update the icon, grid and drawer fonts. Null data resets the chosen mode to
	 * defaults; otherwise the picker's "txtsize", "fontpname", "fontname", "txtcolor" and
	 * "bgcolor" extras are read. The face is then rebuilt and all five values persisted. Any other
	 * mode changes nothing but still returns true.
	 */
	boolean completeFontPick(int mode, Intent data) {
		if (mode == 0) {
			if (data != null) {
				iconFontSize = data.getIntExtra("txtsize", DEFAULT_GRID_FONT_SIZE);
				iconFontPackage = data.getStringExtra("fontpname");
				iconFontColor = data.getIntExtra("txtcolor", Color.WHITE);
				// The icon background defaults to the bubble background color resource, while the
				// grid and drawer backgrounds default to transparent.
				iconFontColorBackground = data.getIntExtra("bgcolor", getResources().getColor(R.color.bubble_dark_background));
				iconFontName = data.getStringExtra("fontname");
			} else {
				iconFontFace = null;
				iconFontName = null;
				iconFontPackage = null;
				iconFontSize = DEFAULT_GRID_FONT_SIZE;
				iconFontColor = Color.WHITE;
				iconFontColorBackground = getResources().getColor(R.color.bubble_dark_background);
			}
			// The null face from the reset branch is replaced here. A null name gives
			// Typeface.DEFAULT, so after a reset the skin methods still apply the default size and
			// color.
			iconFontFace = buildIconFontFace(iconFontName, iconFontPackage);
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = settings.edit();
			// Passing null to putString is the same as removing the key, so a reset also clears
			// the stored font name and package.
			editor.putString("customIconFontName", iconFontName);
			editor.putString("customIconFontPackage", iconFontPackage);
			editor.putInt("customIconFontSize", iconFontSize);
			editor.putInt("customIconFontColor", iconFontColor);
			editor.putInt("customIconFontBackgroundColor", iconFontColorBackground);
			editor.commit();
		} else if (mode == 1) {
			if (data != null) {
				gridFontSize = data.getIntExtra("txtsize", DEFAULT_GRID_FONT_SIZE);
				gridFontPackage = data.getStringExtra("fontpname");
				gridFontName = data.getStringExtra("fontname");
				gridFontColor = data.getIntExtra("txtcolor", Color.WHITE);
				gridFontBackground = data.getIntExtra("bgcolor", Color.TRANSPARENT);
			} else {
				gridFontFace = null;
				gridFontName = null;
				gridFontPackage = null;
				gridFontSize = DEFAULT_GRID_FONT_SIZE;
				gridFontColor = Color.WHITE;
				gridFontBackground = Color.TRANSPARENT;
			}
			gridFontFace = buildIconFontFace(gridFontName, gridFontPackage);
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("customGridFontName", gridFontName);
			editor.putString("customGridFontPackage", gridFontPackage);
			editor.putInt("customGridFontColor", gridFontColor);
			editor.putInt("customGridFontBackground", gridFontBackground);
			editor.putInt("customGridFontSize", gridFontSize);
			editor.commit();
		} else if (mode == 2) {
			if (data != null) {
				drawerFontSize = data.getIntExtra("txtsize", DEFAULT_DRAWER_FONT_SIZE);
				drawerFontPackage = data.getStringExtra("fontpname");
				drawerFontColor = data.getIntExtra("txtcolor", Color.WHITE);
				drawerFontColorBackground = data.getIntExtra("bgcolor", Color.TRANSPARENT);
				drawerFontName = data.getStringExtra("fontname");
			} else {
				drawerFontFace = null;
				drawerFontName = null;
				drawerFontPackage = null;
				drawerFontSize = DEFAULT_DRAWER_FONT_SIZE;
				drawerFontColor = Color.WHITE;
				drawerFontColorBackground = Color.TRANSPARENT;
			}
			drawerFontFace = buildIconFontFace(drawerFontName, drawerFontPackage);
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("customDrawerFontName", drawerFontName);
			editor.putString("customDrawerFontPackage", drawerFontPackage);
			editor.putInt("customDrawerFontSize", drawerFontSize);
			editor.putInt("customDrawerFontColor", drawerFontColor);
			editor.putInt("customDrawerFontBackgroundColor", drawerFontColorBackground);
			editor.commit();
					
		}
		
		return true;
	}
	
	/**
	 * Asks a yes/no question. Only OK runs yes, and only after the dialog is dismissed. Cancel, or
	 * touching outside the dialog, just dismisses it.
	 */
	void confirm(String question, final DialogInterface.OnClickListener yes) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setIcon(0);
		alertDialog.setTitle(getString(R.string.are_you_sure));
		alertDialog.setMessage(question);
		alertDialog.setCancelable(true);
		DialogInterface.OnCancelListener onCancel= new DialogInterface.OnCancelListener() { // cancel if you click outside
            public void onCancel(DialogInterface d) {
            	d.dismiss();
            }
        };
        DialogInterface.OnClickListener wontDoIt=new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int pos) {
                d.dismiss();
            }
        };       
        DialogInterface.OnClickListener doIt=new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int pos) {
                d.dismiss();
                yes.onClick(d, pos);
            }
        };       
        
		alertDialog.setOnCancelListener(onCancel);        		
		alertDialog.setNegativeButton(getResources().getString(R.string.cancel_action), wontDoIt);
		alertDialog.setPositiveButton(getResources().getString(R.string.ok_action), doIt);
		AlertDialog dlg = alertDialog.create();
		dlg.show();		
	}	

	/**
	 * True only when a theme package is set and its name does not contain "dxtop". With no
	 * inflator or no theme package the result is false.
	 */
	boolean crossFadeTabs() {
		return (inflator != null && inflator.themePackage != null && inflator.themePackage.indexOf("dxtop") == -1) ? true : false;
	}
	
	/**
	 * Clears every cached theme, then drops all five inflators so the next prepare builds fresh
	 * ones. The Dalvik runtime calls then push soft references and pending finalizers to release
	 * memory at once.
	 */
	void destroyTheme() {
		clearTheme();
		inflator = null;
		iconInflator = null;
		rootInflator = null;
		rootCameraInflator = null;
		rootClockInflator = null;
		VMRuntime runtime = VMRuntime.getRuntime();
		runtime.gcSoftReferences();
		runtime.runFinalizationSync();		
	}
	
	/**
	 * Tries the theme inflator, then the root inflator, then androidDrawableId from this app's
	 * Resources. The resource load is retried once after collecting memory, and a second
	 * OutOfMemoryError reaches the caller.
	 */
	Drawable getAndroidDrawable(String identifier, int androidDrawableId) {
		Drawable drawable = inflator.getDrawable(identifier);
		if (drawable == null) {
			drawable = rootInflator.getDrawable(identifier);
			if (drawable == null) {
				try {
					drawable = getResources().getDrawable(androidDrawableId);
				} catch (OutOfMemoryError E) {
					System.gc();
					Launcher.dalvikRuntime.gcSoftReferences();
					Launcher.dalvikRuntime.runFinalizationSync();
					drawable = getResources().getDrawable(androidDrawableId);
				}
			}
		}
		return drawable;
	}
	
	/**
	 * Tries the theme inflator, then androidDrawableId through this app's Resources, then the root
	 * inflator, then backupId, with the same single retry after an out-of-memory error.
	 */
	Drawable getAndroidDrawable(String identifier, int androidDrawableId, int backupId) {
		Drawable drawable = inflator.getDrawable(identifier);
		if (drawable == null) {
			drawable = getResources().getDrawable(androidDrawableId);
			if (drawable == null) {
				drawable = rootInflator.getDrawable(identifier);
				if (drawable == null) {
					try {
						drawable = getResources().getDrawable(backupId);
					} catch (OutOfMemoryError E) {
						System.gc();
						Launcher.dalvikRuntime.gcSoftReferences();
						Launcher.dalvikRuntime.runFinalizationSync();
						drawable = getResources().getDrawable(backupId);
					}
				}
			}
		}
		return drawable;		
	}
	
	/**
	 * StateListDrawable uses the first entry whose states match, so pressed wins over focused or
	 * selected. The empty state set must come last as the default bar.
	 */
	Drawable getCategorySelector() {
		Drawable categoryBarPressed = getDrawable("pressed_application_background", R.drawable.pressed_application_background);
		Drawable categoryBarFocused = getDrawable("focused_application_background", R.drawable.focused_application_background);
		Drawable categoryBar = getDrawable("category_header_raw", R.drawable.category_header_raw);

		StateListDrawable d = new StateListDrawable();
		d.addState(new int[] { android.R.attr.state_pressed }, categoryBarPressed);
		d.addState(new int[] { android.R.attr.state_focused }, categoryBarFocused);
		d.addState(new int[] { android.R.attr.state_selected }, categoryBarFocused);
		d.addState(new int[] { }, categoryBar);
		return d;
	}	
	
	/**
	 * Checks only the theme inflator, with no root lookup. defaultId is returned as the color
	 * value itself on a miss, and wasFromTheme then reads false.
	 */
	Integer getColor(String identifier, Integer defaultId) {
		wasFromTheme = true;
		Integer color = inflator.getColor(identifier);
		if (color == null) {
			wasFromTheme = false;
			color = defaultId;
		}
		return color;
	}
	
	/**
	 * A slot with no entry returns 0, which is transparent black. It needs themeColors from
	 * preload.
	 */
	int getCustomColor(int which) {
		prepare();
		Integer color = themeColors.get(which);
		return color != null ? color : 0 ;
	}

	/**
	 * The theme lookup key is the full name from getResourceName, in "package:type/entry" form,
	 * not the short entry name other callers pass.
	 */
	Drawable getThemedDrawable(int resId) {
		return getDrawable(getResources().getResourceName(resId), resId);
	}
	
	/**
	 * Tries the theme inflator, then the root inflator, then backupId, with a single retry after
	 * collecting memory. wasFromTheme is true only when the theme inflator supplied the drawable.
	 */
	Drawable getDrawable(String identifier, int backupId) {
		wasFromTheme = true;
		Drawable drawable = inflator.getDrawable(identifier);
		if (drawable == null) {
			wasFromTheme = false;
			drawable = rootInflator.getDrawable(identifier);
			if (drawable == null) {
				try {
					drawable = getResources().getDrawable(backupId);
				} catch (OutOfMemoryError E) {
					System.gc();
					Launcher.dalvikRuntime.gcSoftReferences();
					Launcher.dalvikRuntime.runFinalizationSync();
					drawable = getResources().getDrawable(backupId);
				}
			}
		}
		return drawable;		
	}
	
	 /**
	  * Looks up by name only, with no resource-id fallback, so the result may be null. useTheme
	  * false skips the theme and asks the root inflator directly.
	  */
	 public Drawable getDrawable(String drawableResourceName, boolean useTheme) {
		Drawable d = null;
		if (useTheme) {
			d = getThemeDrawable(drawableResourceName);
			if (d != null) {
				return d;
			}
		}
		 
		d = getRootDrawable(drawableResourceName);
		return d;
	}
	
	/**
	 * Same as getDrawable but skips the root inflator: a theme miss goes straight to backupId.
	 */
	Drawable getDrawableNoRootInflator(String identifier, int backupId) {
		wasFromTheme = true;
		Drawable drawable = inflator.getDrawable(identifier);
		if (drawable == null) {
			try {
				drawable = getResources().getDrawable(backupId);
			} catch (OutOfMemoryError E) {
				System.gc();
				Launcher.dalvikRuntime.gcSoftReferences();
				Launcher.dalvikRuntime.runFinalizationSync();
				drawable = getResources().getDrawable(backupId);
			}
		}
		return drawable;		
	}

	/**
	 * Uses the inflator's non-caching lookup; everything else matches getDrawableNoRootInflator.
	 */
	Drawable getDrawableNoRootInflatorNoCache(String identifier, int backupId) {
		wasFromTheme = true;
		Drawable drawable = inflator.getDrawableNoCache(identifier);
		if (drawable == null) {
			try {
				drawable = getResources().getDrawable(backupId);
			} catch (OutOfMemoryError E) {
				System.gc();
				Launcher.dalvikRuntime.gcSoftReferences();
				Launcher.dalvikRuntime.runFinalizationSync();
				drawable = getResources().getDrawable(backupId);
			}
		}
		return drawable;		
	}

	
	/**
	 * The first matching entry wins. A press shows the pressed background; any view that is not
	 * focused is transparent; a focused view shows the focused background only while its window
	 * has focus. For example, focused with window focus skips the second entry and matches the
	 * third.
	 */
	Drawable getGridSelector() {
		Drawable drawableBackgroundPressed = getDrawable("pressed_application_background", R.drawable.pressed_application_background);
		Drawable drawableBackgroundFocused = getDrawable("focused_application_background", R.drawable.focused_application_background);
		
		StateListDrawable b = new StateListDrawable();
		b.addState(new int[] { android.R.attr.state_pressed }, drawableBackgroundPressed);
		b.addState(new int[] { -android.R.attr.state_focused }, new ColorDrawable(Color.TRANSPARENT));
		b.addState(new int[] { android.R.attr.state_window_focused }, drawableBackgroundFocused);
		b.addState(new int[] { -android.R.attr.state_window_focused }, new ColorDrawable(Color.TRANSPARENT));
		
		return b;
	}

	/**
	 * Prefers a themed or icon-pack icon. Otherwise it loads the app's own icon while holding the
	 * Launcher.sModel lock and makes a thumbnail of it. Any exception gives the package manager's
	 * default activity icon.
	 */
	Drawable getIcon(PackageManager packageManager, ActivityInfo info) {
		Drawable icon = getIcon(info.name, info.packageName);
		if (icon == null) {
			try {
				Drawable loadedIcon;
				synchronized (Launcher.sModel) {
					loadedIcon = info.loadIcon(packageManager);
				}
				icon = Utilities.createIconThumbnail(loadedIcon);
			} catch (Exception ignore) {
				icon = packageManager.getDefaultActivityIcon();
			}
		}
		return icon;	
	}
	
	/**
	 * Same as the ActivityInfo version, for services.
	 */
	Drawable getIcon(PackageManager packageManager, ServiceInfo info) {
		Drawable icon = getIcon(info.name, info.packageName);
		if (icon == null) {
			try {
				Drawable loadedIcon;
				synchronized (Launcher.sModel) {
					loadedIcon = info.loadIcon(packageManager);
				}
				icon = Utilities.createIconThumbnail(loadedIcon);
			} catch (Exception ignore) {
				icon = packageManager.getDefaultActivityIcon();
			}
		}
		return icon;	
	}

	/**
	 * Builds lookup keys from the stock package name and the component name, with dots turned into
	 * underscores and letters lowercased. For package "a.B" and name "a.B.Main" it tries
	 * "a_b_a_b_main", then "app_icon_a_b_main", then "app_icon_a_b".
	 */
	Drawable getIcon(ThemeInflator themeInflator, String name, String packageName) {
		// Needs customPackageNameMap from preload. A package that is not mapped passes through
		// unchanged.
		String stockPackageName = retrieveStockPackageNameFromCustomPackageName(packageName);
		
		stockPackageName = stockPackageName.replaceAll("\\.", "_").toLowerCase();
		name = name.replaceAll("\\.", "_").toLowerCase();
				
		String stockIconName;
		
		stockIconName = stockPackageName + "_" + name;
		
		Drawable icon = themeInflator.getIcon(stockIconName);
		if (icon == null) {
			icon = themeInflator.getIcon("app_icon_" + name);

			if (icon == null) {
				icon = themeInflator.getIcon("app_icon_" + stockPackageName);
			}
			// After a miss on the full key, the result of the shorter lookups is stored under the
			// full key, even when all three lookups missed.
			themeInflator.updateIconCache(stockIconName, icon);
		}
		
		return icon;
	}
	
	/**
	 * The icon pack is asked first, and only when it has a package. If it has none or misses, the
	 * theme inflator is tried.
	 */
	Drawable getIcon(String name, String packageName) {
		Drawable icon=null;
		
		if (iconInflator.themePackage != null) {
			icon = getIcon(iconInflator, name, packageName);
		}
		
		return icon != null ? icon : getIcon(inflator, name, packageName);
	}

	/**
	 * Returns null when no icon pack is bound.
	 */
	String getIconPackage() {
		prepare();
		return iconInflator.themePackage;
	}

	/**
	 * Tries the theme, then the root package, then raw resource backupId. backupId 0 turns off the
	 * last step, so the result may be null. The caller owns the returned stream and must close it.
	 */
	InputStream getResourceStream(String name, int backupId) {
		wasFromTheme = true;
		InputStream is = inflator.getResourceStream(name);
		if (is == null) {
			wasFromTheme = false;
			is = rootInflator.getResourceStream(name);
			if (is == null && backupId != 0) {
				try {
					is = getResources().openRawResource(backupId);
				} catch (OutOfMemoryError E) {
					System.gc();
					Launcher.dalvikRuntime.gcSoftReferences();
					Launcher.dalvikRuntime.runFinalizationSync();
					is = getResources().openRawResource(backupId);
				}
			}
		}
		return is;		
	}
	
	/**
	 * These three helpers ask one root inflator each, with no fallback, so they may return null.
	 */
	Drawable getRootCameraDrawable(String identifier) {
		return rootCameraInflator.getDrawable(identifier);
	}
	
	Drawable getRootClockDrawable(String identifier) {
		return rootClockInflator.getDrawable(identifier);
	}
	
	Drawable getRootDrawable(String identifier) {
		return rootInflator.getDrawable(identifier);
	}

	/**
	 * Returns null, after logging, when the file does not exist or cannot be opened.
	 */
	InputStream getSavedWallpaper(String wallpaperFileName) {
		InputStream savedWallpaperStream = null;
		
        try {
        	savedWallpaperStream = super.openFileInput(wallpaperFileName);
        } catch (Exception E) {
        	Log.e("dxTheme", "restoreWallpaper", E);
        }	
        return savedWallpaperStream;
	}

	Drawable getThemeDrawable(String identifier) {
		return inflator.getDrawable(identifier);
	}
	
	String getThemePackage() {
		prepare();
		return inflator.themePackage;
	}

	/**
	 * Needs the inflator from prepare the first time it runs; after that the cached value is
	 * returned.
	 */
	String getThemeSkuName() {
		if (themeSkuName == null) {
			themeSkuName = inflator.getStringResource("sku_name");
		}
		
		return themeSkuName;
	}
	
	/**
	 * 1.05 times the longer display side: a 480x800 display gives 840.
	 */
	int getThemeWallpaperDesiredHeight() {
		Display display = getWindowManager().getDefaultDisplay();
		double dW = (display.getWidth() < display.getHeight()) ? display.getHeight() : display.getWidth();
		return (int) (dW * 1.05);
	}
	
	/**
	 * 2.1 times the shorter display side: a 480x800 display gives 1008, so there is room for the
	 * wallpaper to scroll sideways.
	 */
	int getThemeWallpaperDesiredWidth() {
		Display display = getWindowManager().getDefaultDisplay();
		double dW = (display.getWidth() < display.getHeight()) ? display.getWidth() : display.getHeight();		
		return (int) (dW * 2.1);
	}
	
	/**
	 * Resolves the action "<pkg>.THEME.DXWALLWIDGET" and returns the first activity found. A null
	 * package or no match gives null.
	 */
	ComponentName getWallWidget(String wallWidgetPkg) {
		ComponentName retval = null;		
		if (wallWidgetPkg != null) {
			PackageManager pm = getPackageManager();
	        Intent wallIntent = new Intent(wallWidgetPkg + THEME_DXWALLWIDGET);
	        // Clearing the component keeps the intent implicit, so it is resolved by action alone.
	        wallIntent.setComponent(null);
	    	List<ResolveInfo> wallList = pm.queryIntentActivities(wallIntent, 0);
	    	if (wallList != null && wallList.size() > 0) {
	    		ActivityInfo ai = wallList.get(0).activityInfo;
	    		retval = new ComponentName(ai.applicationInfo.packageName, ai.name);
	    	}
		}
		return retval;		
	}
	
	/**
	 * True when at least one activity answers the action.
	 */
	boolean installedIntent(String action) {
		PackageManager pm = getPackageManager();
        Intent intent = new Intent(action);
    	List<ResolveInfo> appList = pm.queryIntentActivities(intent, 0);
    	return appList.size() > 0 ? true : false;
	}

	/**
	 * Pairs the two string arrays by index: stringArray1[i] is the key for stringArray2[i]. A
	 * repeated key keeps the later value.
	 */
	HashMap<String, String> loadHashMap(int strArrayId1, int strArrayId2) {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		
		String[] stringArray1 = getResources().getStringArray(strArrayId1);
		String[] stringArray2 = getResources().getStringArray(strArrayId2);

		int len = Math.max(stringArray1.length, stringArray2.length);
		
		for (int i = 0; i < len; i++) {			
			hashMap.put(stringArray1[i], stringArray2[i]);
		}

		return hashMap;
	}
	
	/**
	 * Shows two choices for a color slot. Position 0 opens the color picker seeded with the
	 * current color and reporting to colorChanged; position 1 asks for confirmation and then
	 * restores the default. The dock title is set only for COLOR_DOCK.
	 */
	void pickColor(final int which) {
		View view = View.inflate(this, R.layout.application_list, null);

		mPickingColor = which;
		
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setView(view);
		if (which == COLOR_DOCK) {
			alertDialog.setTitle(R.string.group_colors_dock);
		}
		alertDialog.setIcon(0);
		alertDialog.setCancelable(true);
        DialogInterface.OnClickListener onClick= new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int pos) {
            	d.dismiss();
                if (pos == 0) {
            		int defaultColor = getCustomColor(which);
            		new UberColorPickerDialog(ThemeManager.this, ThemeManager.this, defaultColor, true).show();
                } else if (pos == 1) {
                    confirm(getString(R.string.group_colors_dock_restore), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int pos) {
                        	setDefaultColor(which);
                        }  
                    });
                }
            }
        };
                    
        ArrayList<ContextMenuAdapter.Item> opts = new ArrayList<ContextMenuAdapter.Item>();

		Drawable colorDrawable = getDrawable("color_wheel", R.drawable.color_wheel);
        opts.add(new ContextMenuAdapter.Item(getString(R.string.group_colors_dock_pick), colorDrawable));
        
		Drawable restoreDrawable = getAndroidDrawable("ic_menu_revert", android.R.drawable.ic_menu_revert, R.drawable.ic_menu_revert); 
        opts.add(new ContextMenuAdapter.Item(getString(R.string.group_colors_dock_restore), restoreDrawable));
		
        alertDialog.setAdapter(new ContextMenuAdapter(this, opts), onClick);
        alertDialog.create().show();
	}
	
	/**
	 * Positions 0, 1 and 2 become font modes 0, 1 and 2, which completeFontPick applies to the
	 * icon, grid and drawer settings.
	 */
	void pickFont() {		
		View view = View.inflate(this, R.layout.application_list, null);

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setView(view);
		alertDialog.setTitle(R.string.pick_font_and_color);
		alertDialog.setIcon(0);
		alertDialog.setCancelable(true);
        DialogInterface.OnClickListener onClick= new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int pos) {
            	d.dismiss();
                if (pos == 0) {
                	pickFontAndColor(0);
                } else if (pos == 1) {
                    pickFontAndColor(1);
                } else if (pos == 2) {
                	pickFontAndColor(2);
                }
            }
        };
                    
        ArrayList<ContextMenuAdapter.Item> opts = new ArrayList<ContextMenuAdapter.Item>();

		Drawable fontIconDrawable = getDrawable("font", R.drawable.font);
        opts.add(new ContextMenuAdapter.Item(getString(R.string.icon_font_and_color), fontIconDrawable));

		Drawable fontFolderDrawable = getDrawable("font", R.drawable.font);
        opts.add(new ContextMenuAdapter.Item(getString(R.string.folder_font_and_color), fontFolderDrawable));

		Drawable fontTrayDrawable = getDrawable("font", R.drawable.font);
        opts.add(new ContextMenuAdapter.Item(getString(R.string.tray_font_and_color), fontTrayDrawable));

        alertDialog.setAdapter(new ContextMenuAdapter(this, opts), onClick);
        alertDialog.create().show();
	}
	
	
	/**
	 * which is a font mode from 0 to 2. Position 0 opens the external font picker for that mode;
	 * position 1 asks for confirmation and then resets the mode through completeFontPick with null
	 * data.
	 */
	void pickFontAndColor(final int which) {
		View view = View.inflate(this, R.layout.application_list, null);

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setView(view);
		if (which == 0) {
			alertDialog.setTitle(R.string.icon_font_and_color);
		} else if (which == 1) {
			alertDialog.setTitle(R.string.folder_font_and_color);
		} else if (which == 2) {
			alertDialog.setTitle(R.string.tray_font_and_color);
		}      
		alertDialog.setIcon(0);
		alertDialog.setCancelable(true);
        DialogInterface.OnClickListener onClick= new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int pos) {
            	d.dismiss();
                if (pos == 0) {
                	pickIconsFont(which);
                } else if (pos == 1) {
                    confirm(getString(R.string.restore_font_and_color), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int pos) {
                    		completeFontPick(which, null);
                        }  
                    });
                } 
            }
        };
                    
        ArrayList<ContextMenuAdapter.Item> opts = new ArrayList<ContextMenuAdapter.Item>();

		Drawable fontDrawable = getDrawable("font", R.drawable.font);
        opts.add(new ContextMenuAdapter.Item(getString(R.string.pick_font_and_color), fontDrawable));

		Drawable restoreDrawable = getAndroidDrawable("ic_menu_revert", android.R.drawable.ic_menu_revert, R.drawable.ic_menu_revert); 
        opts.add(new ContextMenuAdapter.Item(getString(R.string.restore_original), restoreDrawable));
		
        alertDialog.setAdapter(new ContextMenuAdapter(this, opts), onClick);
        alertDialog.create().show();
	}	
	
	/**
	 * Shows an explanation when no activity answers the icon pack action. Otherwise it opens the
	 * system activity picker for that action with request code 8.
	 */
	public void pickIconPack() {
		boolean installed = installedIntent(ACTION_ICON_PACK);
		if (!installed) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(getDrawable("alert_dialog_icon", R.drawable.alert_dialog_icon));
            builder.setTitle(R.string.no_icons_title);
            builder.setMessage(R.string.no_icons_body);
            builder.setPositiveButton(R.string.ok_action,null);
            builder.create();
            builder.show();			
		} else {
		    Bundle emptyExtras = new Bundle();
		   
		    Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
		    pickIntent.putExtra(Intent.EXTRA_INTENT, new Intent(ACTION_ICON_PACK));
		    pickIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.pick_icon_pack));
		    pickIntent.putExtras(emptyExtras);
		    startActivityForResult(pickIntent, 8);
		}
	}
	
	/**
	 * Sends the mode's current size, font, package and colors as extras so the font picker starts
	 * from them. If no activity answers the font action, a message is shown instead of the
	 * chooser.
	 */
	void pickIconsFont(int which) {
		mPickingFont = which;
		Intent prismIntent = new Intent(ACTION_FONT_PACK);
		Intent chooserIntent = Intent.createChooser(prismIntent, getString(R.string.pick_font));
		chooserIntent.putExtra("return-data", true);
		if (which == 0) {
			prismIntent.putExtra("title", getString(R.string.pick_icon_pack_icons));
        	prismIntent.putExtra("txtsize", iconFontSize);
        	prismIntent.putExtra("fontname", iconFontName);
        	prismIntent.putExtra("fontpname", iconFontPackage);
        	prismIntent.putExtra("txtcolor", iconFontColor);
        	prismIntent.putExtra("bgcolor", iconFontColorBackground);
		} else if (which == 1) {
			prismIntent.putExtra("title", getString(R.string.pick_icon_pack_folder));
        	prismIntent.putExtra("txtsize", gridFontSize);
        	prismIntent.putExtra("fontname", gridFontName);
        	prismIntent.putExtra("fontpname", gridFontPackage);
        	prismIntent.putExtra("txtcolor", gridFontColor);
        	prismIntent.putExtra("bgcolor", gridFontBackground);
		} else if (which == 2) {
			prismIntent.putExtra("title", getString(R.string.pick_icon_pack_drawer));
        	prismIntent.putExtra("txtsize", drawerFontSize);
        	prismIntent.putExtra("fontname", drawerFontName);
        	prismIntent.putExtra("fontpname", drawerFontPackage);
        	prismIntent.putExtra("txtcolor", drawerFontColor);
        	prismIntent.putExtra("bgcolor", drawerFontColorBackground);			
		}
		if (getPackageManager().queryIntentActivities(prismIntent, 0).size() == 0) {
			new AlertDialog.Builder(this)
            	.setTitle(R.string.no_font_packs_title)
            	.setMessage(R.string.no_font_packs_message)
            	.setNegativeButton(R.string.ok_action,null)
            	.create()
            	.show(); 
		} else {
			startActivityForResult(chooserIntent, 6);
		}			
	}
	
	/**
	 * Shows the picker if at least one of the given actions has an activity. It opens this app's
	 * ActivityPickerV2 with one intent per action and request code 7.
	 */
	void pickTheme(String[] action) {
		boolean installed=false;
		for (String i: action) {
			installed |=  installedIntent(i);
		}
		if (!installed) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(getDrawable("alert_dialog_icon", R.drawable.alert_dialog_icon));
            builder.setTitle(R.string.no_themes_title);
            builder.setMessage(R.string.no_themes_body);
            builder.setPositiveButton(R.string.ok_action,null);
            builder.create();
            builder.show();			
		} else {
		    Bundle emptyExtras = new Bundle();
		   
		    Intent pickIntent = new Intent();
		    Intent[] intentArray = new Intent[action.length];
		    for (int i = 0; i < action.length; i++) {
		    	intentArray[i] = new Intent(action[i]);
		    }
		    pickIntent.setClassName("com.android.dxtop.launcher", "com.android.dxtop.launcher.ActivityPickerV2");
		    pickIntent.putExtra(Intent.EXTRA_INTENT, intentArray);
		    pickIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.pick_theme));
		    pickIntent.putExtras(emptyExtras);
		    startActivityForResult(pickIntent, 7);
		}
	}
	
	/**
	 * The color and font work runs only while themeColors is null. Colors are resolved from the
	 * theme and saved overrides, and fonts from saved settings. Fonts whose package has been
	 * uninstalled are dropped. Needs prepare to have run, since getColor and the sku lookup use
	 * the inflator.
	 */
	public void preload() {
		if (customPackageNameMap == null) {
			customPackageNameMap = loadHashMap(R.array.custom_packagenames, R.array.android_stock_packagenames);
		}
		if (themeColors == null) {
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    	SharedPreferences.Editor editor = prefs.edit();
			themeColors = new HashMap<Integer, Integer>();
			
			int resourceFromTheme = getColor("theme_dock_color", getResources().getColor(R.color.theme_dock_color));
			// White is the "unset" value: a saved white dock color is treated like no override,
			// and the theme color is used.
			int savedSetting = prefs.getInt("Color:1",Color.WHITE);
        	Boolean applyTheme = prefs.getBoolean("applyTheme", false);
        	Boolean forceApplySavedWallpaper = prefs.getBoolean("forceApplySavedWallpaper", false);
			// A pending theme apply deletes the saved dock override at once. savedSetting was read
			// first, so with forceApplySavedWallpaper also set the old override still wins for
			// this session. With applyTheme alone the theme color is used.
			if (applyTheme) {
				prefs.edit().remove("Color:1").commit();
			}
			if (forceApplySavedWallpaper || !applyTheme) {
				if (savedSetting == Color.WHITE) {
					themeColors.put(COLOR_DOCK, resourceFromTheme);
					themeColors.put(COLOR_DOCK_FROM_THEME, resourceFromTheme);	
				} else {
					themeColors.put(COLOR_DOCK, savedSetting);
					themeColors.put(COLOR_DOCK_FROM_THEME, resourceFromTheme);					
				}
			} else {
				themeColors.put(COLOR_DOCK, resourceFromTheme);
				themeColors.put(COLOR_DOCK_FROM_THEME, resourceFromTheme);
			}
					
			// For these three colors the app's default color resource is the "unset" value. If the
			// saved value equals it, the theme may supply its own color; any other saved value is
			// kept. For example, an unset dial dock takes "theme_dial_dock_color" if the theme
			// defines it.
			int rColor = getResources().getColor(R.color.theme_dial_bar_color);
			savedSetting = prefs.getInt("Color:"+COLOR_DIAL_DOCK,rColor);	
			if (savedSetting == rColor) {
				rColor = getColor("theme_dial_dock_color", rColor);
				resourceFromTheme = rColor;
			} else {
				resourceFromTheme = savedSetting;
			}
			themeColors.put(COLOR_DIAL_DOCK, resourceFromTheme);
			
			rColor = getResources().getColor(R.color.theme_nav_dot_border_color);
			savedSetting = prefs.getInt("Color:"+COLOR_NAV_DOT_BORDER, rColor);
			if (savedSetting == rColor) {
				rColor = getColor("theme_nav_dot_border_color", rColor);
				resourceFromTheme = rColor;
			} else {
				resourceFromTheme = savedSetting;
			}
			themeColors.put(COLOR_NAV_DOT_BORDER, resourceFromTheme);
			
			
			rColor = getResources().getColor(R.color.theme_selected_nav_dot_border_color);
			savedSetting = prefs.getInt("Color:"+COLOR_SELECTED_NAV_DOT_BORDER,rColor);
			if (savedSetting == rColor) {
				rColor = getColor("theme_selected_nav_dot_border_color", rColor);
				resourceFromTheme = rColor;
			} else {
				resourceFromTheme = savedSetting;
			}
			themeColors.put(COLOR_SELECTED_NAV_DOT_BORDER, resourceFromTheme);
			
	    	// Category text and folder title colors come only from the theme or the app default,
	    	// with no saved override.
	    	themeColors.put(COLOR_CATEGORY_TEXT, getColor("theme_category_text_color", getResources().getColor(R.color.theme_category_text_color)));
			themeColors.put(COLOR_FOLDER_TITLE, getColor("theme_folder_title_color", getResources().getColor(R.color.theme_folder_title_color)));
		
			// If the saved font package is no longer installed, all five saved settings for that
			// area are removed and committed. The reads that follow then return defaults and
			// buildIconFontFace returns DEFAULT.
			iconFontPackage = prefs.getString("customIconFontPackage", null);
			if (iconFontPackage != null && !(Launcher.packageInstalled(iconFontPackage, this, ACTION_FONT_PACK))) {
				iconFontPackage = null;
				editor.remove("customIconFontPackage");
				editor.remove("customIconFontName");
				editor.remove("customIconFontSize");				
				editor.remove("customIconFontColor");
				editor.remove("customIconFontBackgroundColor");
				editor.commit();
			}
			iconFontName = prefs.getString("customIconFontName", null);
			iconFontSize = prefs.getInt("customIconFontSize", DEFAULT_GRID_FONT_SIZE);
			iconFontColor = prefs.getInt("customIconFontColor", Color.WHITE);
			iconFontColorBackground = prefs.getInt("customIconFontBackgroundColor", getResources().getColor(R.color.bubble_dark_background));
			iconFontFace = buildIconFontFace(iconFontName, iconFontPackage);
			
			gridFontPackage = prefs.getString("customGridFontPackage", null);
			if (gridFontPackage != null && !(Launcher.packageInstalled(gridFontPackage, this, ACTION_FONT_PACK))) {
				gridFontPackage = null;
				editor.remove("customGridFontPackage");
				editor.remove("customGridFontName");
				editor.remove("customGridFontSize");
				editor.remove("customGridFontColor");
				editor.remove("customGridFontBackground");
				editor.commit();
			}
			gridFontName = prefs.getString("customGridFontName", null);
			gridFontSize = prefs.getInt("customGridFontSize", DEFAULT_GRID_FONT_SIZE);
			gridFontColor = prefs.getInt("customGridFontColor", Color.WHITE);
			gridFontBackground = prefs.getInt("customGridFontBackground", Color.TRANSPARENT);
			gridFontFace = buildIconFontFace(gridFontName, gridFontPackage);
			
			drawerFontPackage = prefs.getString("customDrawerFontPackage", null);
			if (drawerFontPackage != null && !(Launcher.packageInstalled(drawerFontPackage, this, ACTION_FONT_PACK))) {
				drawerFontPackage = null;
				editor.remove("customDrawerFontPackage");
				editor.remove("customDrawerFontName");
				editor.remove("customDrawerFontSize");
				editor.remove("customDrawerFontColor");
				editor.remove("customDrawerFontBackgroundColor");
				editor.commit();
			}
			drawerFontName = prefs.getString("customDrawerFontName", null);
			drawerFontSize = prefs.getInt("customDrawerFontSize", DEFAULT_DRAWER_FONT_SIZE);
			drawerFontColor = prefs.getInt("customDrawerFontColor", Color.WHITE);
			drawerFontColorBackground = prefs.getInt("customDrawerFontBackgroundColor", Color.TRANSPARENT);
			drawerFontFace = buildIconFontFace(drawerFontName, drawerFontPackage);
		}
		
		// Runs even when the colors were already loaded, so the sku name is filled after any later
		// setThemePackage.
		if (themeSkuName == null) {
			themeSkuName = inflator.getStringResource("sku_name");
		}
	}
	
	/**
	 * Safe to call repeatedly; it builds only when the theme inflator is null. The theme and icon
	 * inflators start unbound, and the three root inflators are bound to fixed packages.
	 */
	public void prepare() {		
		if (inflator == null) {
			inflator = new ThemeInflator();
			iconInflator = new ThemeInflator();
			rootInflator = new ThemeInflator();
			rootInflator.setThemePackage(this, MY_PACKAGE);
			rootClockInflator = new ThemeInflator();
			rootClockInflator.setThemePackage(this, CLOCK_PACKAGE);
			rootCameraInflator = new ThemeInflator();
			rootCameraInflator.setThemePackage(this, CAMERA_PACKAGE);
		}
	}
	
	/**
	 * Exceptions are logged and swallowed, so a failed delete leaves the file in place.
	 */
	void removeSavedWallpaper(String wallpaperFileName) {
        try {
        	super.deleteFile(wallpaperFileName);
        } catch (Exception E) {
        	Log.e("dxTheme", "deleteFile", E);
        }
	}
	
	/**
	 * Clears the caches of all five inflators and reports whether any asked for a restart. |= does
	 * not short-circuit, so every inflator is cleared even after one returns true.
	 */
	boolean resetDrawables(boolean icons, boolean drawables, boolean configDrawables) {
		prepare();
		boolean needsRestart = false;
		needsRestart |= inflator.clearCaches(icons, drawables, configDrawables);
		needsRestart |= iconInflator.clearCaches(icons, drawables, configDrawables);
		needsRestart |= rootInflator.clearCaches(icons, drawables, configDrawables);
		needsRestart |= rootCameraInflator.clearCaches(icons, drawables, configDrawables);
		needsRestart |= rootClockInflator.clearCaches(icons, drawables, configDrawables);
		return needsRestart;
	}
	
	/**
	 * Needs customPackageNameMap from preload.
	 */
	String retrieveStockPackageNameFromCustomPackageName(String customPackageName) {
		return (customPackageNameMap.containsKey(customPackageName)) ? customPackageNameMap.get(customPackageName) : customPackageName;
	}
	
	/**
	 * Writes the current wallpaper bitmap to private storage as PNG, where the quality value has
	 * no effect. A wallpaper that is not a BitmapDrawable fails the cast, is logged, and no file
	 * is written.
	 */
	void saveWallpaper(String wallpaperFileName) {
		try {
			BitmapDrawable wallpaperDrawable = (BitmapDrawable) getWallpaper();
			Bitmap wallpaperBitmap = wallpaperDrawable.getBitmap();
			FileOutputStream wallpaperToBeSavedStream = super.openFileOutput(wallpaperFileName, 0);
			wallpaperBitmap.compress(Bitmap.CompressFormat.PNG, 100, wallpaperToBeSavedStream);
			wallpaperToBeSavedStream.flush();
			wallpaperToBeSavedStream.close();						
		} catch (Exception E) {
			Log.e("dxTheme", "saveWallpaper", E);
		}
	}
	
	/**
	 * A null color removes the persisted value. The live dock is repainted only for a COLOR_DOCK
	 * color, and only when the dockspace exists.
	 */
	void setCustomColor(int which, Integer newColor) {
		// themeColors must already exist from preload, since prepare does not create it. The key
		// is "Color:<which>", so COLOR_DIAL_DOCK is stored as "Color:5", which preload reads back.
		prepare();
		themeColors.put(which, newColor);
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor editor = prefs.edit();
    	if (newColor == null) {
    		editor.remove("Color:" + which);
    	} else {
    		editor.putInt("Color:" + which, newColor);
    	}
    	editor.commit();
    	
    	// Launcher.thisInstance must be set. Colors other than the dock are only saved here and
    	// take effect wherever they are next read.
    	if (Launcher.thisInstance.getDockspace() != null) {
    		if (which == COLOR_DOCK && newColor != null) {
		        Launcher.thisInstance.getDockspace().mDock.setDockColor(newColor);
    		}
       	}
    	
	}
	
	/**
	 * Order matters: prepare creates the inflators, both packages are bound, and then preload
	 * reads colors, fonts and the sku name from the bound theme.
	 */
	void setThemePackage(String themePackage, String iconThemePackage) {
		prepare();
		inflator.setThemePackage(this, themePackage);
		iconInflator.setThemePackage(this, iconThemePackage);
		preload();
	}
	
	/**
	 * Only the four known widget types are skinned; any other view is left unchanged.
	 */
	void skinWidget(View w) {
		if (w instanceof AnalogClock) {
			((AnalogClock)w).skin(this);
		} else if (w instanceof Search) {
			((Search)w).skin(this);
		} else if (w instanceof PhotoFrame) {
			((PhotoFrame)w).skin(this);
		} else if (w instanceof RecentActivity) {
			((RecentActivity)w).skin(this);
		}
	}
	
	/**
	 * Unbinds the caches of all five inflators, creating them first through prepare if needed.
	 */
	void unbindDrawables(boolean hardReset) {
		prepare();
		inflator.unbindCaches(hardReset);
		iconInflator.unbindCaches(hardReset);
		rootInflator.unbindCaches(hardReset);
		rootCameraInflator.unbindCaches(hardReset);
		rootClockInflator.unbindCaches(hardReset);
	}

	/**
	 * Only the theme inflator's cache is updated.
	 */
	void updateDrawableCache(String id, Drawable d) {
		inflator.updateDrawableCache(id, d);
	}
	
	/**
	 * Waits at most 2 seconds for the wallpaper thread and ignores interruption. The thread
	 * reference is dropped even if it is still running. The dialog field is cleared before
	 * dismiss, so a second call does nothing.
	 */
	void waitForWallpaper() {
		if (applyWallpaper != null) {
			try {
				applyWallpaper.join(2000);
			} catch (InterruptedException ie) {
				
			}			
		}
		applyWallpaper = null;
		if (loadingProgressDialog != null) {
			ProgressDialog pd = loadingProgressDialog;
			loadingProgressDialog = null;
			pd.dismiss();
		}
	}
	
	/**
	 * Result of the most recent themed lookup; see the field of the same name.
	 */
	boolean wasFromTheme() {
		return wasFromTheme;
	}
	
};
