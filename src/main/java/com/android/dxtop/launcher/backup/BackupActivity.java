/*
 * Runs one backup or restore of the launcher's home-screen database, hidden-category database and
 * default shared preferences, copying between the app's data folder and a folder on external
 * storage. onCreate checks a key computed from the intent's action and folder extras, keeps the
 * folder inside external storage, builds every path in init, then branches into automatic export,
 * automatic import or a two-button manual screen. ExportDatabaseTask and ImportDatabaseTask do the
 * file work off the UI thread, reading paths and messages from the activity's fields. Each run
 * ends through setResultAndFinish with RESULT_OK, RESTART, FAILED or RESULT_CANCELED.
 */
package com.android.dxtop.launcher.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.amazon.android.Kiwi;
import com.android.dxtop.launcher.LauncherProvider;
import com.android.dxtop.launcher.R;
import net.iharder.Base64;
import com.android.dxtop.launcher.tools.KeyTools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * Activity to interact with the export/import
 */

public class BackupActivity extends Activity 
{
	private static final String LOG_TAG = "BackupActivity";

	// the current instance
	public static BackupActivity thisInstance = null;
	
	/**
	 * Used only when the intent carries no EXTRA_FOLDER_NAME, and only after the key check has
	 * already run on the missing value.
	 */
	private static final String DEFAULT_EXTERNAL_FOLDER_NAME = "dxTop_backup"; 
	
	/**
	 * Values for EXTRA_ACTION; onCreate cancels on any other value, including the 0 that a missing
	 * extra reads as.
	 */
	public static final int ACTION_DEFAULT = 1000; // use to present manual ui
	public static final int ACTION_AUTO_BACKUP = 2000; // do auto backup
	public static final int ACTION_AUTO_RESTORE = 3000; // do auto restore
	 
	// extras
	public static final String EXTRA_ACTION="extraAction"; // purpose/action type
	/**
	 * Long extra that must equal the value correctKey derives from the action and folder; a
	 * missing extra reads as 0.
	 */
	public static final String EXTRA_KEY="com.android.dxtop.launcher.EXTRA_KEY"; // standard
																				  //key-hash security
	public static final String EXTRA_FOLDER_NAME="extraFolderName"; // extra to define the external
																	// folder to export to / import from
	public static final String EXTRA_EXPORT_MESSAGE="exportMessage";
	public static final String EXTRA_IMPORT_MESSAGE="importMessage";
	public static final String EXTRA_NO_STORAGE_ERROR="noStorageError";
	
	/**
	 * Result codes sent beside RESULT_OK and RESULT_CANCELED: RESTART after a successful import,
	 * FAILED after a failed export or import.
	 */
	public static final int RESTART = 210; // for result
	public static final int FAILED = 220; // for result

	/**
	 * Static, so it is shared by every instance and overwritten by each onCreate; init and both
	 * tasks read it, so it must be final before init runs.
	 */
	private static String EXTERNAL_FOLDER_NAME = null; 
	
	// program vars
	private Application application; // application use to get package name
	// DataBase vars
	private String LAUNCHER_AUTHORITY = null;
	
	private String homescreenDbPath = null;
	private String INTERNAL_DATABASE_HOMESCREEN_DXTOP;
	private String INTERNAL_DATABASE_CAT_HIDDEN_DXTOP;
	private String INTERNAL_PREFS_DXTOP;
	private String INTERNAL_DATABASE_DIR;
	private String INTERNAL_SHARED_PREF_DIR;
	private String EXTERNAL_HOMESCREEN_DXTOP;
	private String EXTERNAL_CAT_HIDDEN_DXTOP;
	private String EXTERNAL_PREFS_TEMP_DXTOP;
	private String EXTERNAL_PREFS_TEST_DXTOP_PATH;

    private Button exportDbToSdButton;
    private Button importDbFromSdButton;
    
    private String importMessage;
    private String exportMessage;
    private String errorMessage = null;
	
	/**
	 * Leaves the newest constructed instance in thisInstance.
	 */
	public BackupActivity() {
		super();
		thisInstance = this; 
	}
	
	/**
	 * Derives the expected key from the action number and the folder text and compares it with the
	 * one the caller sent. If the folder extra is absent, string concatenation turns it into
	 * "null": action 2000 gives the inputs "2000null" and "2000nullBACKUP_ACTIVITY".
	 */
	private boolean correctKey(int actionValue, String folder,long value)
	{
		long correctKey = KeyTools.getKey(actionValue+folder ,Integer.toString(actionValue)+folder+"BACKUP_ACTIVITY");
		if(correctKey==value) return true;
		return false;
	}
	
	// auto backup run mode
	private void autoBackup()
	{
		// Automatic mode shows an empty translucent screen, so only the task's progress dialog and
		// any toast are visible.
		setTitle(null);
		setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen); 
		setContentView(R.layout.empty); // hide settings activity

		// run export task
		if(isExternalStorageAvail())
		{
			// export data
			Log.i(LOG_TAG, "Exporting data to external storage");
			new ExportDatabaseTask().execute(new Void[0]);
		}
		else // no SDcard
		{
			// show error message if passed in - from context of error source
			if(errorMessage!=null)
			{
				// A caller-supplied EXTRA_NO_STORAGE_ERROR text replaces the default storage
				// toast.
				Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			}
			else
			{
				Toast.makeText(this, R.string.activity_backup_storage_export_error, Toast.LENGTH_LONG).show();
			}
			// Unlike manual mode, automatic mode finishes at once so the caller gets FAILED
			// instead of waiting.
			setResultAndFinish(FAILED); // failed - need to inform caller
		}
	}

	// auto restore run mode
	private void autoRestore()
	{
		setTitle(null);
		setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen); 
		setContentView(R.layout.empty); // hide settings activity

		// run import task
		if(isExternalStorageAvail())
		{
			// import task
			Log.i(LOG_TAG, "Importing data from external storage");
			new ImportDatabaseTask().execute(new Void[0]);
		}
		else // no SDcard
		{
			// show error message if passed in - from context of error source
			if(errorMessage!=null)
			{
				Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			}
			else
			{
				Toast.makeText(this, R.string.activity_backup_storage_import_error, Toast.LENGTH_LONG).show();
			}
			setResultAndFinish(FAILED); // result failed 
		}
	}

	// returns true if the folder resolves to a location inside the external storage directory
	private static boolean isInsideExternalStorage(String folderName)
	{
		// Both sides are made canonical so "..", "." and symbolic links are resolved before the
		// paths are compared. With base /sdcard, "dxTop_backup" gives /sdcard/dxTop_backup and
		// passes, while "../x" gives /x and fails.
		try
		{
			File base = Environment.getExternalStorageDirectory().getCanonicalFile();
			File target = new File(base, folderName).getCanonicalFile();
			String basePath = base.getPath();
			String targetPath = target.getPath();
			// Adding the separator keeps a sibling such as /sdcard2 from matching base /sdcard; an
			// exact match lets a name that resolves to the base itself pass.
			return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
		}
		catch (IOException e)
		{
			// Failing to resolve the path counts as outside, so onCreate cancels.
			Log.e(LOG_TAG, e.getMessage(), e);
			return false;
		}
	}

	// returns true if the external storage is mounted
	private boolean isExternalStorageAvail()
	{
		// Only MEDIA_MOUNTED counts; read-only mounts and every other state are treated as
		// unavailable for both export and import.
		String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state))
	    {
	        // We can read and write the media
	    	return true;
	    } 
	    else
	    {
	        // something else is wrong. It may be one of many other states, but all we need
	        //  to know is we can neither read nor write
	        return false;
	    }
	}
	
	/**
	 * Fills every path field from the package data directory and the folder name. With dataDir
	 * /data/data/pkg the prefs file is /data/data/pkg/shared_prefs/pkg_preferences.xml, and with
	 * folder dxTop_backup the export database lands at external storage + /dxTop_backup/dxtop.db.
	 */
	void init()
	{
		String myAppPackageName = application.getPackageName();
		// the app's own data folder (Environment.getDataDirectory() + "/data/" + package is the first user's only)
		String dataDir = application.getApplicationInfo().dataDir;
		INTERNAL_DATABASE_DIR = dataDir + "/databases";
		INTERNAL_SHARED_PREF_DIR = dataDir + "/shared_prefs";
		INTERNAL_DATABASE_HOMESCREEN_DXTOP = dataDir + "/databases/dxtop.db"; 
		INTERNAL_DATABASE_CAT_HIDDEN_DXTOP = dataDir + "/databases/dxtop"; 
		INTERNAL_PREFS_DXTOP =dataDir + "/shared_prefs/" + myAppPackageName + "_preferences.xml";
		// External names mirror the internal ones except the prefs, which exist outside only as a
		// temp file during import.
		EXTERNAL_HOMESCREEN_DXTOP = Environment.getExternalStorageDirectory() + "/"+EXTERNAL_FOLDER_NAME+"/dxtop.db";
		EXTERNAL_CAT_HIDDEN_DXTOP = Environment.getExternalStorageDirectory() + "/"+EXTERNAL_FOLDER_NAME+"/dxtop";
		EXTERNAL_PREFS_TEMP_DXTOP = Environment.getExternalStorageDirectory() + "/"+EXTERNAL_FOLDER_NAME+"/dxtop_prefs.xml";
		// Ends with a separator so a backup file name can be appended directly.
		EXTERNAL_PREFS_TEST_DXTOP_PATH = Environment.getExternalStorageDirectory() + "/" + EXTERNAL_FOLDER_NAME + "/";
	}

	
	/**
	 * copy sqlite pathname to member variable homescreenDbPath
	 */
	private void setHomescreenDbPathName()
	{
		if (homescreenDbPath == null)
	    {
			LAUNCHER_AUTHORITY = LauncherProvider.getAuthority(this);
	    	int n = LAUNCHER_AUTHORITY.indexOf(".settings", 0);
	        homescreenDbPath = LAUNCHER_AUTHORITY.substring(0, n);        
	    }
	}
	
	@Override
	public void onActivityResult(int requestCode, int result, Intent data) 
	{
		// Kiwi sees the result first; the platform handler runs only when Kiwi does not claim it.
		if (!Kiwi.onActivityResult(this, requestCode, result, data)) 
		{
			super.onActivityResult(requestCode, result, data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{	
		// The backup logic, including super.onCreate, runs before Kiwi.onCreate, so a cancelled
		// launch has already called finish when Kiwi is set up.
		onCreateBackupActivity(savedInstanceState);
		Kiwi.onCreate(this, true);
	}
	
	public void onCreateBackupActivity(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);


		// get the Application object
		application = getApplication();

		// set messages defaults
		importMessage = getString(R.string.activity_backup_default_import_message);
		exportMessage = getString(R.string.activity_backup_default_export_message);
		
		// read action and safety values
		Intent intent = getIntent();
		// All three extras are read before any check, because the key covers both the action and
		// the raw folder name.
		int action = intent.getIntExtra(EXTRA_ACTION, 0);
		long key = intent.getLongExtra(EXTRA_KEY, 0);
		EXTERNAL_FOLDER_NAME = intent.getStringExtra(EXTRA_FOLDER_NAME);
		
		// reject calls without a valid key
		if(!correctKey(action, EXTERNAL_FOLDER_NAME,key))
		{
			Log.i(LOG_TAG, "incorrect entries: cancelling");
    		setResultAndFinish(Activity.RESULT_CANCELED);
    		return;
		}
		
		// The default is applied only after the key check, so a caller omitting the folder must
		// compute its key with "null", not with this name.
		if (EXTERNAL_FOLDER_NAME == null) { EXTERNAL_FOLDER_NAME = DEFAULT_EXTERNAL_FOLDER_NAME; }
		
		// the folder must stay inside the external storage directory
		if(!isInsideExternalStorage(EXTERNAL_FOLDER_NAME))
		{
			// Rejects names that climb out of external storage, so both tasks only create and
			// delete files under it.
			Log.i(LOG_TAG, "incorrect folder: cancelling");
			setResultAndFinish(Activity.RESULT_CANCELED);
			return;
		}
		
		// get extra to override - in case needs to be specific to the operation
		if(intent.getStringExtra(EXTRA_IMPORT_MESSAGE)!=null)
		{
			importMessage = intent.getStringExtra(EXTRA_IMPORT_MESSAGE);
		}
		if(intent.getStringExtra(EXTRA_EXPORT_MESSAGE)!=null)
		{
			exportMessage = intent.getStringExtra(EXTRA_EXPORT_MESSAGE);
		}
		if(intent.getStringExtra(EXTRA_NO_STORAGE_ERROR)!=null)
		{
			errorMessage = intent.getStringExtra(EXTRA_NO_STORAGE_ERROR);
		}
		
		// initialize paths
		init();
		
    	// run the correct action
		switch(action)
		{
		// auto backup
		case ACTION_AUTO_BACKUP:
			// Message overrides and paths are set just before this, and both tasks read them when
			// they start.
			autoBackup();
			break;
			
		case ACTION_AUTO_RESTORE: // auto restore
			autoRestore(); 
			break;
			
		case ACTION_DEFAULT: // manual ui
			defaultBackupType();
			break;
			
		default: // unknown 
			// A key that matches but carries an unknown action still ends the activity as
			// cancelled.
			setResultAndFinish(Activity.RESULT_CANCELED);
			break;
		}
	}

	void defaultBackupType()
	{
		// show manual backup ui
		setTitle(getString(R.string.activity_backup));
		// Manual mode stays open after a storage error, showing only a toast; it finishes when a
		// task completes.
		setTheme(android.R.style.Theme_Dialog);
		setContentView(R.layout.manage_data);
		
		exportDbToSdButton = (Button) findViewById(R.id.exportdbtosdbutton);
        exportDbToSdButton.setOnClickListener(new View.OnClickListener() 
        {           
            public void onClick(View v) 
            {
            	Log.i(LOG_TAG, "exporting data to external storage");
            	// prompt user that they will overwrite files on SDcard. OK to continue?
            	new AlertDialog.Builder(BackupActivity.this)
            	.setMessage(R.string.options_export_message)
            	.setPositiveButton(R.string.yes_action, 
            			  new DialogInterface.OnClickListener() 
            			  {
            				  // yes
            				  public void onClick(DialogInterface dialog, int which) 
            				  { 
                          		  // Storage is checked again on confirmation because it may be
                          		  // unmounted while the dialog is open.
                          		  if(isExternalStorageAvail())
                            	  {
                                	  // export data
                                	  Log.i(LOG_TAG, "Exporting data to external storage");
                                	  new ExportDatabaseTask().execute(new Void[0]);
                            	  }
                            	  else // no SDcard
                            	  {
                                	  Toast.makeText(BackupActivity.this, R.string.activity_backup_storage_export_error, Toast.LENGTH_LONG).show();
                            	  }
            				  }
        	            	  
            			  })
            	.setNegativeButton(R.string.no_action, 
            			  new DialogInterface.OnClickListener() // no
            			  {
      	              		   public void onClick(DialogInterface dialog, int which) 
      	              		   {
      	              			   // no implementation
      	              			  
      	              		   }
            			  }).show();
            }
        });
        
        importDbFromSdButton = (Button) findViewById(R.id.importdbfromsdbutton);
        importDbFromSdButton.setOnClickListener(new View.OnClickListener() 
        {           
            public void onClick(View v) 
            {
            	new AlertDialog.Builder(BackupActivity.this)
            	.setMessage(R.string.options_import_message)
            	.setPositiveButton(R.string.yes_action, 
            			  new DialogInterface.OnClickListener() 
            			  {
            				  public void onClick(DialogInterface dialog, int which) 
            				  {
            					  if(isExternalStorageAvail())
            					  {
                                	  // import task
                                	  Log.i(LOG_TAG, "Importing data from external storage");
                                	  new ImportDatabaseTask().execute(new Void[0]);
            					  }
            					  else // no SDcard
            					  {
                                	  Toast.makeText(BackupActivity.this, R.string.activity_backup_storage_import_error, Toast.LENGTH_LONG).show();
            					  }
    	                		   
            				  }
        	            	  
            			  })
            	.setNegativeButton(R.string.no_action, 
            			  new DialogInterface.OnClickListener() // cancel
            			  {
      	              		   public void onClick(DialogInterface dialog, int which) 
      	              		   {
      	              			   // no implementation
      	              			  
      	              		   }
            			  }).show();
            }
        });
	}

	
	private class ExportDatabaseTask extends AsyncTask<Void, Void, Boolean> 
	{

		/**
		 * Built when the task is created on the UI thread; onPreExecute shows it with
		 * exportMessage and onPostExecute dismisses it.
		 */
		private final ProgressDialog dialog =  new ProgressDialog(BackupActivity.this);
		// can use UI thread here
		protected void onPreExecute() 
		{

			this.dialog.setMessage(exportMessage);
			this.dialog.show();
		}

		// automatically done on worker thread (separate from UI thread)
		@SuppressWarnings({ "unused", "static-access" })
		protected Boolean doInBackground(final Void... args) 
		{
			// The home-screen database is optional: without it, only the hidden-category database
			// and prefs are exported.
			File dbFile = new File(INTERNAL_DATABASE_HOMESCREEN_DXTOP);
			File catHiddenDbFile = new File(INTERNAL_DATABASE_CAT_HIDDEN_DXTOP);
			File prefsFile = new File(INTERNAL_PREFS_DXTOP);
			    
			// Creates the whole folder chain; the return value of mkdirs is not checked, so a
			// failure surfaces as an IOException when a file is created inside.
			File external = new File(Environment.getExternalStorageDirectory(), EXTERNAL_FOLDER_NAME);
			if (!external.exists()) 
			{
				external.mkdirs();
			}
			File externalFile = new File(EXTERNAL_CAT_HIDDEN_DXTOP);
				
			// The old export is deleted before the copy, so a failed copy leaves no home-screen
			// backup outside.
			if (dbFile.exists()) 
			{
				// delete previous file
				File oldFile = new File(EXTERNAL_HOMESCREEN_DXTOP);
					
				if (oldFile.exists()) 
				{
					oldFile.delete();
				}
					
				try 
				{ 
					oldFile.createNewFile();
					// for items db
					FileUtil.copyFile(dbFile, oldFile);
				} 
				catch (IOException ex) 
				{ 
					Log.e(LOG_TAG, ex.getMessage(), ex);
					return false;
				}
			}
			// now export hidden category pages
			if (externalFile.exists())
			{
				externalFile.delete();
			}
			// remove old prefs backups
			File[] extFiles = external.listFiles(new PrefFilenameFilter());
			// Every earlier prefs backup is removed so only one file containing "dxa" is left for
			// import to find; listFiles returns null when the folder cannot be listed.
			if(extFiles!=null)
			{
				for(File file : extFiles)
				{
					file.delete();
				}
			}
				
			try 
			{ 
				// Unlike the home-screen database, the hidden-category database and the prefs file
				// are copied without checking they exist.
				externalFile.createNewFile();
				// for hidden cat db
				FileUtil.copyFile(catHiddenDbFile, externalFile);
				// create the pref hash
				String prefsContents = readFileAsString(INTERNAL_PREFS_DXTOP);
				// The text's hashCode is turned into a string, joined to a fixed suffix, hashed
				// again and made non-negative; the import side repeats exactly this to check the
				// backup.
				long prefsHash = Math.abs((prefsContents.hashCode() + " and MIXED_WITH_this-text!!!").hashCode());

				// The hash becomes the file name, for example prefsHash 12345 gives
				// <folder>/12345dxa.
				String exportPrefsTest = EXTERNAL_PREFS_TEST_DXTOP_PATH + Long.toString(prefsHash) + "dxa";

				// write the base64 encoded prefs, named after the hash
				Base64.encodeFileToFile(INTERNAL_PREFS_DXTOP, exportPrefsTest);
					
			} 
			catch (IOException ex) 
			{ 
				Log.e(LOG_TAG, ex.getMessage(), ex);
				return false;
			}
				
			// Any IOException above returns false, which onPostExecute reports with a toast and
			// FAILED.
			return true;
		}
		
		// can use UI thread here
		protected void onPostExecute(final Boolean success) 
		{
			if (this.dialog.isShowing()) 
			{
				this.dialog.dismiss();
			}
			// On success nothing is shown to the user; the caller learns of it only through
			// RESULT_OK.
			if (success) 
			{
				Log.i(LOG_TAG, "export successful"); // not necessary to notify user on automatic operations
				setResultAndFinish(Activity.RESULT_OK);
			} 
			else 
			{
				Log.i(LOG_TAG, "export failed");
				Toast.makeText(BackupActivity.this, R.string.activity_backup_export_error, Toast.LENGTH_SHORT).show();
				setResultAndFinish(FAILED);
			}
		}
	}
	
		
	// reads file as string
	private static String readFileAsString(String filePath) throws java.io.IOException
	{
		// Sizes the buffer from File.length cast to int, fills it with one read call, closes the
		// stream in finally even on error, and decodes the bytes with the platform's default
		// charset.
		File file = new File(filePath);
		byte[] buffer = new byte[(int) file.length()];
		BufferedInputStream f = new BufferedInputStream(new FileInputStream(filePath));
		try
		{
			f.read(buffer);
		}
		finally
		{
			f.close();
		}
		return new String(buffer);
	}
	
	private class ImportDatabaseTask extends AsyncTask<Void, Void, Boolean> 
	{

		/**
		 * Same pattern as the export task, with importMessage shown while the task runs.
		 */
		private final ProgressDialog dialog =  new ProgressDialog(BackupActivity.this);

		// can use UI thread here
		protected void onPreExecute() 
		{
			this.dialog.setMessage(importMessage);
			this.dialog.show();
		}

		// automatically done on worker thread (separate from UI thread)
		@SuppressWarnings("static-access")
		protected Boolean doInBackground(final Void... args) 
		{
			// validate dirs
			File homedb = new File(EXTERNAL_HOMESCREEN_DXTOP);
			
			// check readability only if it exists
			if (homedb.exists()) 
			{
				// A missing home-screen backup is allowed and skipped below, but one that exists
				// and cannot be read fails the whole import before anything internal changes.
				if (!homedb.canRead()) 
				{
					Log.i(LOG_TAG, "Database backup file exists, but is not readable, cannot import.");
					return false;
				}
			}
			// The hidden-category backup is required: without it the import stops before touching
			// internal files.
			File catDbFile = new File(EXTERNAL_CAT_HIDDEN_DXTOP);
			if (!catDbFile.exists()) 
			{
				Log.i(LOG_TAG, "Database backup file does not exist, cannot import.");
				return false;
			}
			if (!catDbFile.canRead()) 
			{
				Log.i(LOG_TAG, "Database backup file exists, but is not readable, cannot import.");
				return false;
			}
			
    		// Created if absent even on import, since the prefs files are listed from this folder
    		// below.
    		File dir = new File (Environment.getExternalStorageDirectory(), EXTERNAL_FOLDER_NAME );
    		if (!dir.exists()) 
    		{
    			dir.mkdirs();
    		}
    		
    		// Internal folders may be missing on a fresh install, and the copies below need their
    		// parents.
    		File internal = new File(INTERNAL_DATABASE_DIR);
    		if (!internal.exists()) 
    		{
    			internal.mkdirs();
    		}
    		File shared_prefs = new File(INTERNAL_SHARED_PREF_DIR);
    		if (!shared_prefs.exists()) 
    		{  
    		   shared_prefs.mkdirs();
    		}	    	  

				// Replaces the internal home-screen database through a .bak copy: copy aside,
				// delete, recreate, copy in, then drop the .bak.
				if (homedb.exists()) 
				{
					File fromFile = null;
					File toFile = null;
					File saved = null; // the .bak copy of the internal database, once made

					try 
					{
						fromFile = new File(EXTERNAL_HOMESCREEN_DXTOP);
						toFile = new File(INTERNAL_DATABASE_HOMESCREEN_DXTOP);
						File origFile = new File(INTERNAL_DATABASE_HOMESCREEN_DXTOP + ".bak");
						// saved is set only after this copy succeeds, so the catch block restores
						// only a backup that really exists.
						FileUtil.copyFile(toFile, origFile); //backup
						saved = origFile;
							
						if (toFile.exists()) 
						{
							toFile.delete();
						}
						toFile.createNewFile();
						FileUtil.copyFile(fromFile, toFile); // copy from external homescreen file to internal
						if (origFile.exists()) // temp file
						{
							origFile.delete();
						}
					} 
					catch (IOException e) 
					{
						Log.e(LOG_TAG, e.getMessage(), e);
						// Renaming the .bak over the target puts back the database that was there
						// before the import started.
						if (saved != null) saved.renameTo(toFile); // put the internal database back
						return false;
					}
				}

				// make backup of current dxtop file and internal Dx file
				File toFile = null;
				// Filled with the first listed name that contains "dxa"; export leaves at most one
				// such file.
				String prefsFileNames = "";
				File toPrefFile = null; // shared pref
				
				toFile = new File(INTERNAL_DATABASE_CAT_HIDDEN_DXTOP);
				toPrefFile = new File(INTERNAL_PREFS_DXTOP);
				File origFile = new File(INTERNAL_DATABASE_CAT_HIDDEN_DXTOP + ".bak");
				File origPrefFile = new File(INTERNAL_PREFS_DXTOP + ".bak");

				try
				{
					// Copies are made only of files that exist; any failure here stops the import
					// before the internal files are deleted.
					if(toFile.exists()) FileUtil.copyFile(toFile, origFile);
					if(toPrefFile.exists()) FileUtil.copyFile(toPrefFile, origPrefFile);
				}
				catch (IOException e)
				{
					Log.e(LOG_TAG, e.getMessage(), e);
					return false;
				}
				
				// continue with actual import
				if(toFile.exists()) toFile.delete();
				if(toPrefFile.exists()) toPrefFile.delete();

				// Stays false on every early return and exception below, so the finally block
				// restores the .bak copies in each of those cases.
				boolean imported = false;
				try 
				{
					toFile.createNewFile();
					toPrefFile.createNewFile();
					
					FileUtil.copyFile(catDbFile, toFile); // copy from external file to internal
					// now import the encoded prefs
					String[] fileNames = dir.list(new PrefFilenameFilter());
					// dir.list with the filter returns names only, so the full path is rebuilt
					// from EXTERNAL_PREFS_TEST_DXTOP_PATH.
					for(String fileName : fileNames)
					{
						if(fileName.contains("dxa")) 
						{
							prefsFileNames = fileName;
							break;
						}
					}
					
					// Checks that the chosen backup exists and is readable before any decoding.
					File checkPrefs = new File(EXTERNAL_PREFS_TEST_DXTOP_PATH + prefsFileNames); 
					if (!checkPrefs.exists()) 
					{
						Log.i(LOG_TAG, "Prefs backup file does not exist, cannot import.");
						return false;
					}
					if (!checkPrefs.canRead()) 
					{
						Log.i(LOG_TAG, "Prefs backup file exists, but is not readable, cannot import.");
						return false;
					}

					// decode the base64 prefs backup into a temp file
					Base64.decodeFileToFile(EXTERNAL_PREFS_TEST_DXTOP_PATH + prefsFileNames, EXTERNAL_PREFS_TEMP_DXTOP);
					// read the decoded prefs
					String prefsContents = readFileAsString(EXTERNAL_PREFS_TEMP_DXTOP);

					// The decoded temp copy is only needed for the hash, so it is deleted before
					// verification.
					File tempPrefs = new File(EXTERNAL_PREFS_TEMP_DXTOP);
					if(tempPrefs.exists())
					{
						tempPrefs.delete();
					}
					
					// Must match the export formula exactly, or verifyNums rejects every backup.
					long prefsHash = Math.abs((prefsContents.hashCode() + " and MIXED_WITH_this-text!!!").hashCode());

					// A file whose contents no longer produce the hash in its name is refused, and
					// the finally block restores the previous database and prefs.
					if (! verifyNums(prefsHash, prefsFileNames)) 
					{
						Log.i(LOG_TAG, "Error verifying import files. Aborting.");
						return false;
					}

					// decode the prefs backup into the internal prefs file
					Base64.decodeFileToFile(EXTERNAL_PREFS_TEST_DXTOP_PATH + prefsFileNames, INTERNAL_PREFS_DXTOP);
					// Set only after the second decode writes the internal prefs, so the .bak
					// copies are kept and restored until the import is complete.
					imported = true;

					} 
					catch (IOException e) 
					{
						Log.e(LOG_TAG, e.getMessage(), e);
						return false;
					}
					finally
					{
						// a failed import puts the copies made above back
						if (!imported)
						{
							// Each rename puts the copy made before deletion back in place; where
							// no .bak was made, there is nothing to rename.
							origFile.renameTo(toFile);
							origPrefFile.renameTo(toPrefFile);
						}
					}
				// remove temp files
				if(origFile.exists())
				{
					// After a success the .bak copies are no longer needed; after a failure they
					// were already renamed back.
					origFile.delete();
				}
				if(origPrefFile.exists())
				{
					origPrefFile.delete();
				}
					
		return true;
		}
		
	    // can use UI thread here
	    protected void onPostExecute(final Boolean success) 
	    {
	    	if (this.dialog.isShowing()) 
	    	{
	    		this.dialog.dismiss();
	    	}
	    	// remove temp folder
	    	if (EXTERNAL_FOLDER_NAME.equals( "dxTop_temp"))
	    	{
	    		// Only a folder with exactly this name is removed after import, whether or not the
	    		// import succeeded.
	    		removeTempDir();
	    	}
	    	
	    	if (success) 
	    	{
	    		Log.i(LOG_TAG, "import successful"); // not necessary to notify user on automatic operations
	    		// send result back to caller
	    		setResultAndFinish(RESTART);
	    	} 
	    	else 
	    	{
	    		Log.i(LOG_TAG, "import failed");
	    		Toast.makeText(BackupActivity.this, R.string.activity_backup_import_error, Toast.LENGTH_SHORT).show();
	    		// RESTART on success tells the caller the data changed; FAILED also follows a
	    		// toast, even in automatic mode.
	    		setResultAndFinish(FAILED); //failed
	    	}
	    }
	}

	// checks that the hash in the prefs file name matches the given hash
	boolean verifyNums(long prefsHash,String prefsExportedFileNames)
	{
		// Takes the part of the name before the first "dxa" as a decimal number and compares it
		// with the hash, so "12345dxa" matches prefsHash 12345.
		String prefsHashString = prefsExportedFileNames.substring(0, prefsExportedFileNames.indexOf("dxa", 0));
		Long prefsHashStringLong = Long.valueOf(prefsHashString);
		Long hash = Long.valueOf(prefsHash);

		// Both values are boxed, so equals compares the numbers, not object identity.
		if (hash.equals(prefsHashStringLong)) return true;
		return false;
	}

	@SuppressWarnings("synthetic-access")
	private static class PrefFilenameFilter implements FilenameFilter
	{
		private final String endOfFilename;

		private PrefFilenameFilter()
		{
			endOfFilename = "dxa";
		}

		public boolean accept(File dir, String fname) 
		{
			// Accepts any name containing "dxa" anywhere, not only at the end.
			return fname.contains("dxa");
		}
	}

	@Override
	public Dialog onCreateDialog(int id) 
	{  
		// Kiwi gets the first chance to build the dialog; the platform default runs only if it
		// returns null.
		Dialog dialog = Kiwi.onCreateDialog(this, id);
		if (dialog != null) 
		{
			return dialog;
		}

		return super.onCreateDialog(id);
	} 

    @Override
    public void onDestroy() 
    {
    	// Each lifecycle override calls the platform first, then passes the same event to Kiwi.
    	super.onDestroy();
    	
    	Kiwi.onDestroy(this);
    }

    @Override
    public void onPause() 
    {
    	super.onPause();
    	
    	Kiwi.onPause(this);
    }

    @Override
    public void onResume() 
    {
    	super.onResume();
    	
    	Kiwi.onResume(this);
    }

    @Override
    public void onStart() 
    {
    	super.onStart();
    	
    	Kiwi.onStart(this);
    }

    @Override
    public void onStop() 
    {
    	super.onStop();
    	
    	Kiwi.onStop(this);
    }
	
	private void removeTempDir()
	{
		// Deletes only the folder's direct children before the folder itself; File.delete leaves a
		// non-empty folder in place.
		File tempDir = new File(Environment.getExternalStorageDirectory(), "dxTop_temp");
		if(tempDir.exists())
		{
			File[] files = tempDir.listFiles();
			if(files!=null)
			{
				for (File file: files)
				{
					file.delete();
				}
			}
			tempDir.delete();
		}
	}
	
	void setResultAndFinish(int result)
	{
		// No result data is attached; callers tell the outcomes apart by the result code alone.
		setResult(result, null); // send result to caller
		finish();
	}
}
