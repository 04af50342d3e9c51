/*
 * Exposes the launcher's database, preference and saved-wallpaper files to an outside backup app
 * through a content provider. The constructor builds a list of file paths and registers URI codes:
 * getfile<i>/<n> gets the even code 2i and putfile<i>/<n> the odd code 2i+1. openFile turns that
 * code back into a list index and a read or write mode, but only after a license query to one of
 * two outside providers succeeds. query answers listing and version requests, unzips uploaded
 * directory archives and dispatches the backup and restore lifecycle calls. backupStarted writes
 * the wallpaper file and preference flags that the later file reads pick up, and backupDone undoes
 * them, so the two calls must bracket the file transfers.
 */
package com.android.dxtop.launcher;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class MyBackupPro extends ContentProvider
{

	/**
	 * Served files in URI order; the position in this list is the <i> in getfile<i>/putfile<i> and
	 * the row order of the MyBackupQuery listing.
	 */
	private List<fileInfo> listUris;
	/**
	 * Any version number of zero or more passes the MyBackupQueryVersion check against this value.
	 */
	private int MinSupportedVersion = -1;
	private static int SDK_VERSION = Integer.parseInt(Build.VERSION.SDK);

	boolean useSDCard = true;
	boolean isSDMounted = true;

	String dataDir = "/data/data";
	/**
	 * Computed at field initialisation, before the constructor body runs, because the
	 * constructor's SD-card filter compares each path against it.
	 */
	String sdRoot = utilities.getStorageRoot(useSDCard);

	/**
	 * A path ending in "/" is treated as a directory, served as a zip of its contents; the others
	 * are served as single files.
	 */
	private String[] filedirpath = new String[] 
	{
		dataDir+"/com.android.dxtop.launcher/databases/dxtop.db",
		dataDir+"/com.android.dxtop.launcher/databases/dxtop",
		dataDir+"/com.android.dxtop.launcher/shared_prefs/com.android.dxtop.launcher_preferences.xml",
		dataDir+"/com.android.dxtop.launcher/files/myBackupProWallpaper.jpg",
	};

	private final String CONTENT_AUTHORITY = "com.android.dxtop.launcher.MyBackupPro";
	private fileInfo fi;
	public class fileInfo
	{
		public String filepath;
	};

	/**
	 * The two outside providers asked for a license; a file is served if either one answers 1.
	 */
	private final String MybackupContentPro = "content://com.rerware.android.MyBackupPro";
	private final String MybackupContentTrial = "content://com.rerware.android.MyBackup";	
	
	private UriMatcher sURIMatcher;
	private final int MyBackupQuery = 1000;
	private final int MyBackupQueryVersion = 1001;
	private final int MyBackupQueryInflate = 1002; // calls Unzip
	private final int MyBackupBackupStarted = 1003;
	private final int MyBackupBackupDone = 1004;
	private final int MyBackupRestoreStarted = 1005;
	private final int MyBackupRestoreDone = 1006;

	/**
	 * Staging archive shared by directory reads, directory writes and MyBackupQueryInflate, so
	 * only one directory transfer can be in progress at a time.
	 */
	private String tempFile = "";

	public MyBackupPro()
	{
		super();

		String state = Environment.getExternalStorageState();
		if (!state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) isSDMounted = false;
		
		
		listUris = new ArrayList<fileInfo>();
		// Paths under the storage root are dropped when the card is not mounted, which shifts the
		// indexes of every later file.
		for (int ijk=0; ijk<filedirpath.length; ++ijk)
		{
			// skip files on the SD card when it is not mounted
			if (filedirpath[ijk].startsWith(sdRoot)==true && useSDCard==true)
			{ 
				if(isSDMounted==true)
				{
				}
				else { continue; }
			}

			fi = new fileInfo();
			fi.filepath = filedirpath[ijk];	
			listUris.add(fi);
		} 

		this.sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		// Directory uploads land here, and MyBackupQueryInflate later unpacks them from this same
		// path.
		tempFile = "/sdcard/MyBackupTemp.zip";

		// register file query/import/export
		this.sURIMatcher.addURI(CONTENT_AUTHORITY, "MyBackupQuery", MyBackupQuery);
		this.sURIMatcher.addURI(CONTENT_AUTHORITY, "MyBackupQueryVersion/#", MyBackupQueryVersion);
		this.sURIMatcher.addURI(CONTENT_AUTHORITY, "MyBackupQueryInflate/#", MyBackupQueryInflate);
		this.sURIMatcher.addURI(CONTENT_AUTHORITY, "MyBackupBackupStarted", MyBackupBackupStarted);
		this.sURIMatcher.addURI(CONTENT_AUTHORITY, "MyBackupBackupDone", MyBackupBackupDone);
		this.sURIMatcher.addURI(CONTENT_AUTHORITY, "MyBackupRestoreStarted", MyBackupRestoreStarted);
		this.sURIMatcher.addURI(CONTENT_AUTHORITY, "MyBackupRestoreDone", MyBackupRestoreDone);
		
		// Codes start at 0, so with four files getfile0..getfile3 get 0, 2, 4, 6 and
		// putfile0..putfile3 get 1, 3, 5, 7, well below the 1000+ codes of the query URIs.
		int c = -1;
		for(int i=0; i<listUris.size();++i)
		{
			c = c + 1;
			this.sURIMatcher.addURI(CONTENT_AUTHORITY, "getfile"+i+"/#", c);
			c= c+ 1;
			this.sURIMatcher.addURI(CONTENT_AUTHORITY, "putfile"+i+"/#", c);
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		// /data/data/<package> is the data folder of the first user only: serve the files from the app's own one
		for (fileInfo f : listUris)
		{
			f.filepath = f.filepath.replace(dataDir + "/com.android.dxtop.launcher", getContext().getApplicationInfo().dataDir);
		}
		// Returning false tells the platform the provider did not load, but the path rewrite above
		// has already been applied.
		return false;
	}

	// For file import/export
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
		ParcelFileDescriptor _file = null;
		String filepath = "";
		// the file index, by even value for read and odd value for write
		int fileid = this.sURIMatcher.match(uri);
		// Rejects NO_MATCH (-1) and the 1000+ query codes, so only getfile/putfile URIs reach the
		// file list.
		if (fileid < 0 || fileid >= 2*listUris.size()) throw new FileNotFoundException(uri.toString());
		// only serve files to a licensed MyBackup Pro or trial
		boolean ok = false;

		// The number after the file name is the id passed to the license query, for example
		// getfile2/5 yields 5; a non-numeric segment throws NumberFormatException.
		int userid = Integer.parseInt(uri.getPathSegments().get(1));
		ok = ( auth(MybackupContentPro, userid) == 1 || auth(MybackupContentTrial, userid) == 1);

		// Without a license the method returns null instead of throwing.
		if (ok)
		{
			if (fileid %2 == 0) {
				// Even code: read. Integer division maps code 4 to index 2 and code 5 to index 2
				// as well, so a file's read and write URIs share one entry.
				fi = listUris.get((int) Math.floor(fileid / 2));

				filepath = fi.filepath;
				// A directory is read through the staging zip rather than opened directly.
				if (fi.filepath.endsWith("/"))
				{
					filepath = tempFile;	
				}

				if (fi.filepath.endsWith("/"))
				{
					try
					{
						// The zip is rebuilt on every read, and a failure is only printed, so the
						// descriptor below may point at a stale or partial archive.
						ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(tempFile));
						utilities.zipDir(fi.filepath,fi.filepath,zipOutputStream);
						zipOutputStream.close();
					}
					catch(Exception exc)
					{
						System.out.print(exc.getMessage());
					}

				}

				// Opened read-write even for a read; a missing file makes open throw
				// FileNotFoundException to the caller.
				File f = new File(filepath);
				_file = ParcelFileDescriptor.open(f,
						ParcelFileDescriptor.MODE_READ_WRITE);

				// The staging zip is unlinked right after opening; the already-open descriptor
				// still reads its data under POSIX file semantics.
				if (fi.filepath.endsWith("/"))
				{
					File tempZipFile = new File(tempFile);
					tempZipFile.delete();
				}
			} else {
				// Odd code: write. Same index arithmetic as the read branch, for example code 5
				// gives index 2.
				fi = listUris.get((int) Math.floor(fileid / 2));

				filepath = fi.filepath;
				if (fi.filepath.endsWith("/"))
				{
					filepath = tempFile;	
				}
				File f = new File(filepath);

				// Deleting first means the writer always starts from an empty file instead of
				// overwriting only part of the old content.
				f.delete();

				// Parent folders are recreated so a restore also works after the app's data folder
				// was cleared.
				File fd = new File(f.getParent());
				if (!fd.exists())
					fd.mkdirs();
				if (!f.exists()) {
					try {
						f.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				_file = ParcelFileDescriptor.open(f,
						ParcelFileDescriptor.MODE_READ_WRITE);

			}
		}
		return _file;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		MatrixCursor  cur = null;
		int userid = -1;
		switch (this.sURIMatcher.match(uri)) {
		case MyBackupQuery:
			{
				// Lists one row "file0".."fileN-1" per served path, in the same order as the
				// getfile/putfile indexes.
				String[] columns = new String[] { "URI_NAME" };
				cur = new MatrixCursor(columns);

				for (int i = 0; i < listUris.size(); ++i) {
					cur.addRow(new Object[] { "file" + i });
				}
			}
			break;
			
		case MyBackupQueryVersion:
			userid = Integer.parseInt(uri.getPathSegments().get(1));
			boolean supporttedVersion = false;
			// Example: MyBackupQueryVersion/3 gives 3 >= -1, so the row holds 1.
			supporttedVersion = userid >= MinSupportedVersion;
			{
				String[] columns = new String[] { "VERSION_COMPATIBLE" };
				cur = new MatrixCursor(columns);
				cur.addRow(new Object[] { (supporttedVersion==true)?1:0 });
			}
			break;

		case MyBackupQueryInflate:
			// Unlike openFile, this segment is the list index itself, not 2i or 2i+1.
			int id = Integer.parseInt(uri.getPathSegments().get(1));
			
			fi = listUris.get(id);
			
			// Only directory entries are unpacked; it expects a prior putfile upload of that index
			// to have filled the staging zip.
			if (fi.filepath.endsWith("/"))
			{
				// This removes the directory itself as well, which is why it is recreated before
				// unzipping.
				utilities.deleteEverythingInDir(fi.filepath);	
				File f = new File(fi.filepath);
				if (!f.exists())
					f.mkdirs();
				utilities.Unzip(tempFile, fi.filepath);

				File tempZipFile = new File(tempFile);
				tempZipFile.delete();
			}
			break;
			
		// The lifecycle cases leave cur null, so the caller gets a null cursor; only this case
		// logs a failure, the others ignore it.
		case MyBackupBackupStarted:	
			try
			{
				backupStarted();
			}
			catch(Exception exc)
			{
				Log.e("dxBackup", "backupStarted", exc);
			}
		break;
		
		case MyBackupBackupDone:
			try
			{
				backupDone();
			}
			catch(Exception exc)
			{
			}
		break;
		
		case MyBackupRestoreStarted:
			try
			{
				restoreStarted();
			}
			catch(Exception exc)
			{}
			break;
		case MyBackupRestoreDone:
			try
			{
				restoreDone();
			}
			catch(Exception exc)
			{}
				
			break;
		}

		return cur;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

	// Authenticate whether the license is PRO version or Trial version
	private int auth(String mybackup,int id)
	{
		// Stays 0 when the provider is missing, returns no rows or throws, so any failure counts
		// as unlicensed.
		int rowInt = 0;
		try
		{
			// Example: the first provider with id 5 is queried as <provider>/MyBackupAuth/5.
			Cursor c = getContext().getContentResolver().query(Uri.parse(mybackup+"/MyBackupAuth/"+id), null, null, null, null);
			if (c != null)
			{
				if (c.moveToFirst()) {
					do
					{
						// Each row overwrites the previous one, so the first column of the last
						// row decides the result.
						rowInt = c.getInt(0);
					}
					while(c.moveToNext());
				}   
				c.close();
			}
			
		}
		catch(Exception exc)
		{	
			System.out.print(exc.getMessage());
		}
		
		return rowInt;
	}

	private static class utilities
	{
		/**
		 * Returns 1 if the model name contains the first string, 2 if it contains any of the other
		 * three, else 0; matching is case-insensitive and the quoted patterns are literal text.
		 */
		private static int GetAndroidPhoneType() 
		{ 
			int type = 0; 
			Pattern p1 = Pattern.compile(Pattern.quote("ADR6300"),  Pattern.CASE_INSENSITIVE); 
			Matcher m1 = p1.matcher(android.os.Build.MODEL); 

			if (m1.find()) 
				type = 1;

			Pattern p2 = Pattern.compile(Pattern.quote("Samsung Galaxy"),  Pattern.CASE_INSENSITIVE); 
			Matcher m2 = p2.matcher(android.os.Build.MODEL); 

			Pattern p22 = Pattern.compile(Pattern.quote("SGH-T959"),  Pattern.CASE_INSENSITIVE); 
			Matcher m22 = p22.matcher(android.os.Build.MODEL); 

			Pattern p3 = Pattern.compile(Pattern.quote("GT-I9000"),  Pattern.CASE_INSENSITIVE); 
			Matcher m3 = p3.matcher(android.os.Build.MODEL); 

			// The type == 0 test lets a type-1 match win if a model name ever matched both groups.
			if (type == 0 && (m2.find() || m22.find() || m3.find())) 
				type = 2; 

			return type; 
		} 

		private static void Unzip(String zipname,String toPath)
		{
		    try
		    {
		    	FileInputStream fis = new FileInputStream(zipname);

		        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
		        ZipEntry entry;
		       
		        while((entry = zis.getNextEntry())!=null)
		        {	
		        	try
		        	{
		        		System.out.println("Extracting: " +entry);
			            int count;
	
			            byte data[] = new byte[2048];
	
			            BufferedOutputStream dest=null;

			            String fileName =entry.getName();
			            // The entry name is appended with no separator, so toPath must end in "/",
			            // as the directory paths served here do.
			            File file= new File(toPath + fileName);
			            // Example: with toPath "/x/dir/", entry "a/b.txt" resolves to
			            // "/x/dir/a/b.txt" and is written, while "../c" resolves to "/x/c" and is
			            // skipped.
			            if (!isInsideDir(file, toPath))
			            {
			            	continue;
			            }
			            // Creates folders for nested entries, as a zip may omit separate directory
			            // entries.
			            File filew=new File(file.getParent());
			            if(!filew.exists())
							filew.mkdirs();
			            FileOutputStream fos = new FileOutputStream(file);
			            dest = new BufferedOutputStream(fos,2048);
			            while ((count = zis.read(data, 0, 2048)) != -1) {
			                dest.write(data, 0, count);
			            }
			            dest.flush();
			            dest.close();
		        	}
		        	catch(Exception exc)
		        	{
		        		exc.printStackTrace();
		        	}
		        }
		        zis.close();
		    }
		    catch(Exception exc) {
		        exc.printStackTrace();
		    }
		}
		
		private static boolean isInsideDir(File file, String dirPath) throws IOException
		{
			// Canonical paths resolve "..", "." and symbolic links before comparing.
			String base = new File(dirPath).getCanonicalPath();
			String target = file.getCanonicalPath();
			// The added separator keeps a sibling such as "/x/dir2" from matching base "/x/dir".
			return target.equals(base) || target.startsWith(base + File.separator);
		}

		private static boolean deleteEverythingInDir(String dirPath)
		{
			File dir = null;
			try
			{
				dir = new File(dirPath);
			    // Recurses depth-first so every directory is empty before its own delete; it stops
			    // at the first child that fails and returns false.
			    if (dir.isDirectory()) 
			    {
			        String[] children = dir.list();
			        for (int i = 0; i < children.length; i++) 
			        {
			            // Children are joined with "/", so a trailing "/" on dirPath gives a
			            // double slash, which File accepts.
			            boolean success = deleteEverythingInDir(dir.getPath() + "/" + children[i]);
			            if (!success) 
			            {
			                return false;
			            }
			        }
			    }
			}
			catch(Exception exc)
			{}  

			// The directory or file is now empty so delete it
			return dir.delete();
		}
		
		private static String getStorageRoot(boolean useSD)
		{
			// Default when no branch applies, for example SD requested but not mounted.
			String rootdir = "/sdcard";

			if (useSD)
			{ // phone SD
				if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
				{
					// Type 2 models put the external card in a subfolder of /sdcard.
					if (utilities.GetAndroidPhoneType() == 2)
					{
						rootdir = "/sdcard/sd";
					}
					else
					{
						rootdir = Environment.getExternalStorageDirectory().getAbsolutePath();
					}
				}
			}
			else
			{
				// The internal-storage roots depend on the model type; other models keep the
				// default.
				if (utilities.GetAndroidPhoneType() == 1) 
				{
					rootdir = "/emmc";
				}
				else if (utilities.GetAndroidPhoneType() == 2) 
				{
					rootdir = "/sdcard";
				}
			}
			
			return rootdir;
		}

		private static void zipDir(String dir2zip, String basePath, ZipOutputStream zos) 
		{
			try
			{
				File zipDir = new File(dir2zip);
				// Recurses into subfolders but writes no entries for the folders themselves; Unzip
				// recreates them from file paths.
				String[] dirList = zipDir.list();
				byte[] readBuffer = new byte[2156];
				int bytesIn = 0;

				for(int i=0; i<dirList.length; i++) 
				{
					File f = new File(zipDir, dirList[i]);
					if(f.isDirectory()) 
					{
						String filePath = f.getPath();
						zipDir(filePath, basePath, zos);
						continue;
					}
					FileInputStream fis = new FileInputStream(f);
					
					// Entry names are the path with basePath cut off, for example base "/x/dir/"
					// and file "/x/dir/a/b.txt" give "a/b.txt", which Unzip appends to its target
					// again.
					ZipEntry anEntry = new ZipEntry(f.getPath().substring(basePath.length()));
					zos.putNextEntry(anEntry);

					while((bytesIn = fis.read(readBuffer)) != -1)
					{
						zos.write(readBuffer, 0, bytesIn);
					}
					fis.close();
				} 
			}
			catch(Exception exc)
			{
				exc.printStackTrace();
			}
		}
	};
	
	/*
	 * At "backup started", set the high definition wallpaper dimension, save wallpaper, save ringtone, adjust pref.
	 * At "backup done", restore the wallpaper dimension, remove saved wallpaper, remove adjusted pref & ringtone.
	 * At "restore done", add a "killing app" pref.
	 */
	// Back up wallpaper
	private void backupStarted()
	{
		Log.i("dxBackup","in backupStarted()");
		// The high-definition size is set before the wallpaper is saved.
		setWallpaperDimension(this.getContext(), "high_definition"); // High_definition wallpaper option
		// The name matches the last entry of filedirpath, so the saved image is then served as
		// getfile3.
		saveWallpaper(this.getContext(), MY_BACKUP_PRO_WALLPAPER_FILENAME);
			
		// Back up ringtone
		saveRingtone(this.getContext());
		
		// Adjust preferences (including re-apply theme, IconPack)
		adjustPreferences(this.getContext());
	}	    
	
	// Restore wallpaper dimension
	private void backupDone()
	{
		Log.i("dxBackup","in backupDone()");
		// Missing preference falls back to "square", the same case setWallpaperDimension takes for
		// unknown values.
		String wallpaperSelection = this.getWallpaperSelection(this.getContext());
		
		// High_definition wallpaper option
		if (!wallpaperSelection.equals("high_definition"))
		{
			// Skipped when the user's choice already is high_definition, since backupStarted set
			// that size.
			setWallpaperDimension(this.getContext(), wallpaperSelection);				
		}
		
		// Remove saved wallpaper file from data/data/package_name/files/
		String wallpaper = MY_BACKUP_PRO_WALLPAPER_FILENAME;
		// Removes the image only from this app's files folder; its path in listUris stays, so a
		// later read of it fails until the next backupStarted.
		removeSavedWallpaper(this.getContext(), wallpaper);
		removeAdjustedPreferences(this.getContext());
	}
	
    private void restoreStarted()
    {
    	Log.i("dxBackup","in restoreStarted()");
    }
	// Flag the app to be killed after the restore
    private void restoreDone()
    {
    	Log.i("dxBackup","in restoreDone()");
    	addKillPref(this.getContext());
    }
	
	// Save wallpaper
	private void saveWallpaper(Context context, String file)
	{
		try
		{
			
			// The cast throws ClassCastException when the wallpaper is not a BitmapDrawable; it is
			// caught below and nothing is written.
			Bitmap bitmap = ((BitmapDrawable)context.getWallpaper()).getBitmap();

	        FileOutputStream outputStream = context.openFileOutput(file, Context.MODE_PRIVATE);
	        // Below API level 5 the image is written as JPEG, otherwise as PNG, whatever the file
	        // name says.
	        if(SDK_VERSION < 5)
	        {
	        	bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
	        }
	        else
	        {
	        	bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
	        }
	        outputStream.flush();
	        outputStream.close();
			
		}
		catch(Exception exc)
		{
			Log.e("dxBackup","saveWallpaper",exc);
		}
	}
	
	// Save ringtone
	private void saveRingtone(Context context)
	{
		// These keys go into the default preference file, which is one of the served files, so the
		// saved ringtone travels with the backup.
		SharedPreferences  prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		
		Uri uri =  RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
		if (uri == null) return; // no default ringtone to save
		prefsEditor.putString("ringtoneUriAsString", uri.toString());
		prefsEditor.putBoolean("forceApplySavedRingtoneUri", true); // pass flag for apply ringtone
		
		prefsEditor.commit();
	}
	
	// Set wallpaper dimension
	private Object wallpaperService;
	private Method methodSetWallpaperOffsets;
	private Method methodSuggestDesiredDimensions;
	private Method methodSendWallpaperCommand;
	private Method methodSetWallpaperOffsetSteps;
	/**
	 * Multipliers of the screen's shorter side (W) and longer side (H) for each wallpaper option.
	 */
	private final static float WALLPAPER_PORTRAIT_SCREENS_SPAN_W = 1.5f;
	private final static float WALLPAPER_PORTRAIT_SCREENS_SPAN_H = 1.5f;
	private final static float WALLPAPER_LANDSCAPE_SCREENS_SPAN_W = 2.25f; 
	private final static float WALLPAPER_LANDSCAPE_SCREENS_SPAN_H = 1.125f;
	private final static float WALLPAPER_SQUARE_SCREENS_SPAN_W = 1.6875f; 
	private final static float WALLPAPER_SQUARE_SCREENS_SPAN_H = 1.125f;
	private void setWallpaperDimension(Context context, String wallpaperSelection)
	{
		try  
        {	 		
	 		// Below API level 5 nothing is changed and no reflection is attempted.
	 		if(SDK_VERSION < 5)
	 		{
	 			return;
	 		}
	 		
	 		// Width & height of the screen
			Display d = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			// Width is always the shorter side and height the longer one, so a 800x480 landscape
			// display gives width 480 and height 800.
			boolean portrait = (d.getWidth()<d.getHeight());
			int width;
			if(portrait)
			{
				width = d.getWidth();
			}
			else
			{
				width = d.getHeight();
			}
			
			int height;
			if(portrait)
			{
				height = d.getHeight();
			}
			else
			{
				height = d.getWidth();
			}
			
			// Wallpaper option
			int wallpaperDimension = 0;
			int wallpaperIntrinsicHeight = 0;
			// With width 480 and height 800: landscape is 1080x900, portrait 720x1200,
			// high_definition 1008x840.
			if("landscape".equals(wallpaperSelection))
			{
				wallpaperIntrinsicHeight = (int)(WALLPAPER_LANDSCAPE_SCREENS_SPAN_H*height);
				wallpaperDimension = (int)(WALLPAPER_LANDSCAPE_SCREENS_SPAN_W*width);
			}
			else if("portrait".equals(wallpaperSelection))
			{
				wallpaperIntrinsicHeight = (int)(WALLPAPER_PORTRAIT_SCREENS_SPAN_H*height);
				wallpaperDimension = (int)(WALLPAPER_PORTRAIT_SCREENS_SPAN_W*width);
			}
			else if("high_definition".equals(wallpaperSelection))
			{
				wallpaperDimension = (int)(2.1*width);
				wallpaperIntrinsicHeight = (int)(1.05*height);
			}
			else // square
			{
				// Square uses the larger of the two products for both sides, for example max(810,
				// 900) = 900, giving 900x900.
				wallpaperDimension = Math.max((int)(WALLPAPER_SQUARE_SCREENS_SPAN_W*width), (int)(WALLPAPER_SQUARE_SCREENS_SPAN_H*height));
				wallpaperIntrinsicHeight = wallpaperDimension;
			}

			// Reflection 
	 		wallpaperService = context.getSystemService(Context.WALLPAPER_SERVICE);
	 		
	 		// If lookup fails the method fields stay unset, and the wrapper below swallows the
	 		// resulting exception, so no size is applied.
	 		try 
	 		{
	 			methodSetWallpaperOffsets = wallpaperService.getClass().getMethod("setWallpaperOffsets", android.os.IBinder.class, float.class, float.class);
	 			methodSuggestDesiredDimensions = wallpaperService.getClass().getMethod("suggestDesiredDimensions", int.class, int.class);
	 		}
	 		catch(Exception exc) {}
			suggestDesiredDimensions(wallpaperDimension,wallpaperIntrinsicHeight);
	 		
	 		// Offset steps are only set from API level 7 on.
	 		if(SDK_VERSION < 7)
			{
				return ;
			}
			
			try
			{
				// The command method is only looked up here; this provider never calls
				// sendWallpaperCommand itself.
				methodSendWallpaperCommand = wallpaperService.getClass().getMethod("sendWallpaperCommand", android.os.IBinder.class, String.class, int.class, int.class, int.class, android.os.Bundle.class);
				methodSetWallpaperOffsetSteps = wallpaperService.getClass().getMethod("setWallpaperOffsetSteps", float.class, float.class);
				// Steps of 0.5 divide the wallpaper into three scroll positions horizontally and
				// vertically.
				setWallpaperOffsetSteps(0.5f, 0.5f);
			}
			catch(Exception exc) {}
        }  
        catch (Throwable exc) 
        {
        }	
	}
	
	/**
	 * Each reflective wrapper ignores every failure, including a method that was never found.
	 */
	void suggestDesiredDimensions(int w,int h)
	{ 
		try
		{	
			methodSuggestDesiredDimensions.invoke(wallpaperService, w, h);
		}
		catch(Exception e) { }
	}
	
	void setWallpaperOffsetSteps(float xStep, float yStep)
	{
		try
		{
			methodSetWallpaperOffsetSteps.invoke(wallpaperService, xStep, yStep);
		}
		catch(Exception e) { }
	}
	
	void setWallpaperOffsets(IBinder token, float x, float y)
	{
		try
		{
			methodSetWallpaperOffsets.invoke(wallpaperService, token, x, y);
		}
		catch(Exception e) { }
	}
	
	public void sendWallpaperCommand(IBinder token, String action, int x, int y, int z, Object extras)
	{
		try
		{
			methodSendWallpaperCommand.invoke(wallpaperService, token, action, x, y,z,extras);
		}
		catch(Exception e) { }
	}
	
	/**
	 * The same name is written by saveWallpaper, deleted by backupDone and listed in filedirpath,
	 * so all three must change together.
	 */
	private static final String MY_BACKUP_PRO_WALLPAPER_FILENAME = "myBackupProWallpaper.jpg";
	
	private void adjustPreferences(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		
		// Flags are set only for keys already present, so a restore re-applies an icon pack or
		// theme only if one was in use.
		boolean iconpackImported = prefs.contains("iconpack");
		if(iconpackImported)
		{
			prefsEditor.putBoolean("applyIconPack", true);
		}
		
		boolean theme = prefs.contains("theme");
		if(theme)
		{
			prefsEditor.putBoolean("wasTheme", true);
			prefsEditor.putBoolean("applyTheme", true);
		}
		
		// Set unconditionally, as backupStarted always saves a wallpaper file for the restore to
		// use.
		prefsEditor.putBoolean("forceApplySavedWallpaper", true);
		prefsEditor.commit();
	}
	
	private void removeAdjustedPreferences(Context context)
	{
		// Removes exactly the keys set by adjustPreferences and saveRingtone, leaving every other
		// preference unchanged.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		
		prefsEditor.remove("applyIconPack");
		prefsEditor.remove("wasTheme");
		prefsEditor.remove("applyTheme");		
		prefsEditor.remove("forceApplySavedWallpaper");
		
		// In terms of ringtone
		prefsEditor.remove("ringtoneUriAsString");
		prefsEditor.remove("forceApplySavedRingtoneUri");
		prefsEditor.commit();
	}
	
	// Wallpaper
	private void removeSavedWallpaper(Context context, String wallpaperFile)
	{
		try
		{		
			// deleteFile only acts inside this app's private files folder and reports a missing
			// file by returning false, not by throwing.
			context.deleteFile(wallpaperFile);
		}
		catch (Exception exc)
		{
			Log.e("dxBackup","deleteFile",exc);
		}
	}
	private String getWallpaperSelection(Context context)
	{
		SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(context);
		// The default is the value the square branch of setWallpaperDimension expects.
		return prefs.getString("wallpaper_selection", "square");
	}
	
	// Kill app
	private void addKillPref(Context context)
	{
	    SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor = prefs.edit();
	    // Flag for code that reads this key after the restored files are in place.
	    prefsEditor.putBoolean("NeedToKillFromMyBackupPro", true);
	    prefsEditor.commit();
	}
}
