package com.android.dxtop.launcher;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;

import com.amazon.android.Kiwi;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Displays thumbnails for the wallpapers included in the current theme and allows the user
 * to pick one, which is then set as the system wallpaper.
 */
public class WallpaperChooser extends Activity implements AdapterView.OnItemSelectedListener,
        View.OnClickListener {
    private Gallery mGallery;
    private ImageView mImageView;
    private ArrayList<String> mImages;
    private BitmapFactory.Options mOptions;
    ThemeInflator mTheme = new ThemeInflator();
    private boolean mIsWallpaperSet;
    
    /**
     * Build.VERSION.SDK is a string, so it is parsed once here for the numeric checks below.
     */
    static int SDK_VERSION = Integer.parseInt(Build.VERSION.SDK);
    
    /**
     * Finds all available wallpapers in the theme package and returns their name as an
     * array list of strings.
     *
     * @param theme the ThemeInflator to use
     * @return the wallpapers names that were found in the theme
     */
    static ArrayList<String> findWallpapers(ThemeInflator theme) {
        // Order is "wallpaper", then "theme_wallpaper", then "wallpaper2", "wallpaper3" and so on.
        // The list is empty when the theme has none of them.
        ArrayList<String> wallpapers = new ArrayList<String>(10);
        if (theme.getDrawableResourceID("wallpaper") != null) {
            wallpapers.add("wallpaper");
        }
        if (theme.getDrawableResourceID("theme_wallpaper") != null) {
            wallpapers.add("theme_wallpaper");
        }
        // Numbering starts at 2 and stops at the first gap, so with wallpaper2 and wallpaper4 but
        // no wallpaper3 only wallpaper2 is found.
        int i = 2;
        while (theme.getDrawableResourceID("wallpaper" + i) != null) {
            wallpapers.add("wallpaper" + i);
            i++;
        }
        return wallpapers;
    }

    /**
     * Searches for wallpapers associated with the current theme package.
     */
    private void findWallpapers() {
        mImages = findWallpapers(mTheme);
    }

    /**
     * Takes the name of a wallpaper and sets it as the system wallpaper.
     *
     * @param position the position of the wallpaper in the gallery
     */
    private void selectWallpaper(int position) {
        try { // try to scale the image to the size of the wallpaper desired
            // From API level 5 the image is scaled for the screen before it is set. Older levels
            // get the raw resource stream.
            if (SDK_VERSION >= 5) {
                    // Arguments go height first, then width, for both the desired size and the
                    // display size.
                    setWallpaper(Utilities.bitmapDownscaleSize(mTheme.getResourceStream(mImages.get(position)),
                        getThemeWallpaperDesiredHeight(), getThemeWallpaperDesiredWidth(),
                        getWindowManager().getDefaultDisplay().getHeight(),
                        getWindowManager().getDefaultDisplay().getWidth()
                        ));
                        
            } else {
                setWallpaper(mTheme.getResourceStream(mImages.get(position)));
            }
        } catch (IOException e) {
            // A failure is only logged, and the task still finishes the activity afterwards.
            Log.e("dxTop", "Failed to set wallpaper: " + e);
        }
    }

    int getThemeWallpaperDesiredHeight() {
        Display display = getWindowManager().getDefaultDisplay();
        boolean isPortrait = display.getWidth() < display.getHeight();
        
        // This is 1.05 times the longer side, so a 480x800 portrait display gives 840. A square
        // display counts as landscape, which gives the same result.
        return (int) (1.05 * (isPortrait ? display.getHeight() : display.getWidth()));
    }

    int getThemeWallpaperDesiredWidth() {
        Display display = getWindowManager().getDefaultDisplay();
        boolean isPortrait = display.getWidth() < display.getHeight();
        
        // This is 2.1 times the shorter side, so a 480x800 display gives 1008, about two screens
        // wide for scrolling.
        return (int) (2.1 * (isPortrait ? display.getWidth() : display.getHeight()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Kiwi gets the result first, and the superclass sees it only when Kiwi does not handle
        // it.
        if ( !Kiwi.onActivityResult(this, requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Button click callback to let the user select a wallpaper and exit with
     * RESULT_OK.
     *
     * @param v the Button that was pressed
     */
    public void onClick(View v) {
        // This guard stops repeated taps from starting a second apply task.
        // onResumeWallpaperChooser clears it again. With no wallpaper listed there is nothing to set.
        if (!mIsWallpaperSet && mGallery.getSelectedItemPosition() >= 0) {
            mIsWallpaperSet = true;
            new ApplyWallpaperTask().execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs inside this call, before Kiwi.onCreate.
        onCreateWallpaperChooser(savedInstanceState);
        Kiwi.onCreate(this, true);
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = Kiwi.onCreateDialog(this, id);
        if (dialog != null) {
            return dialog;
        } else {
            return super.onCreateDialog(id);
        }
    }

    public void onCreateWallpaperChooser(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // get the current theme
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String packageName = prefs.getString("theme", null);
        // A missing preference or a package that fails to load falls back to a fresh default
        // ThemeInflator.
        if (packageName == null || !mTheme.setThemePackage(this, packageName)) {
            // use the system theme instead
            mTheme = new ThemeInflator(); 
        }

        // This must run before the adapter is attached, because getCount reads mImages.
        findWallpapers();

        Launcher.setStatusBarVisibility(prefs, this);

        setContentView(R.layout.wallpaper_chooser);

        mOptions = new BitmapFactory.Options();
        mOptions.inDither = false;
        mOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

        // Populate the image gallery
        mGallery = (Gallery) findViewById(R.id.gallery);
        mGallery.setAdapter(new ImageAdapter(this));
        mGallery.setOnItemSelectedListener(this);
        // Selection callbacks fire only once a fling settles, so the full-size preview is not
        // reloaded for every item passed.
        mGallery.setCallbackDuringFling(false);

        ((Button) findViewById(R.id.set)).setOnClickListener(this);
        
        mImageView = (ImageView) findViewById(R.id.wallpaper);
    }

    @Override
    public void onDestroy() {
        onDestroyWallpaperChooser();
        Kiwi.onDestroy(this);
    }

    protected void onDestroyWallpaperChooser() {
        // Theme caches are released before the superclass teardown, and then the whole process is
        // ended.
        mTheme.unbindCaches(true);
        mTheme.clearTheme();
        super.onDestroy();
        Process.killProcess(Process.myPid());
    }

    /**
     * When an item is selected in the gallery, shows the full wallpaper in the
     * preview image.
     */
    public void onItemSelected(AdapterView parent, View v, int position, long id) {
        // This assumes the theme drawable is a BitmapDrawable.
        mImageView.setImageBitmap(
                ((BitmapDrawable) mTheme.getDrawable(mImages.get(position))).getBitmap());
        final Drawable d = mImageView.getDrawable();
        d.setFilterBitmap(true);
        d.setDither(true);
    }

    public void onNothingSelected(AdapterView parent) {
    }

    @Override
    public void onPause() {
        super.onPause();
        Kiwi.onPause(this);
    }

    @Override
    public void onResume() {
        onResumeWallpaperChooser();
        Kiwi.onResume(this);
    }

    protected void onResumeWallpaperChooser() {
        super.onResume();
        mIsWallpaperSet = false;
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

    void setResultAndFinish() {
        // The result is set and delivered (finish) before the process is killed.
        setResult(RESULT_OK);
        finish();
        Process.killProcess(Process.myPid());
    }

    private class ApplyWallpaperTask extends AsyncTask<Void, Void, Void> {
        private final ProgressDialog dialog = new ProgressDialog(WallpaperChooser.this);

        @Override
        protected Void doInBackground(Void... params) {
            // This runs off the UI thread, so the wallpaper decoding and setting do not block the
            // progress dialog.
            selectWallpaper(mGallery.getSelectedItemPosition());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // This runs on the UI thread after selectWallpaper, whether or not setting the
            // wallpaper succeeded.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            setResultAndFinish();
        }
        
        @Override
        protected void onPreExecute() {
            dialog.setTitle(R.string.theme_wallpaper_gallery_progress_dialog_message);
            // The dialog cannot be cancelled, so the user cannot back out while the wallpaper is
            // being applied.
            dialog.setCancelable(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.show();
        }
    }

    private class ImageAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater;

        ImageAdapter(WallpaperChooser context) {
            mLayoutInflater = context.getLayoutInflater();
        }
        
        public int getCount() {
            return mImages.size();
        }

        public Object getItem(int position) {
            // The item is simply its position, boxed as an Integer.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView image;

            if (convertView == null) {
                image = (ImageView) mLayoutInflater.inflate(R.layout.wallpaper_item, parent, false);
            } else {
                image = (ImageView) convertView;
            }
            
            // free the thumbnail previously shown by a recycled view
            Object tag = image.getTag();
            // The tag holds the thumbnail created for this view's last position, so a recycled
            // view frees it before getting a new one.
            if (tag instanceof Bitmap) {
                ((Bitmap)tag).recycle();
            }

            final Bitmap thumb = Utilities.createBitmapPhoto(
                    ((BitmapDrawable) mTheme.getDrawable(mImages.get(position))).getBitmap(),
                    thumb_width, thumb_height);
            // The new thumbnail is stored in the tag so that the next reuse of this view can
            // recycle it.
            image.setTag(thumb);
            image.setImageBitmap(thumb);
            image.getDrawable().setDither(true);

            return image;
        }
    }
    
    // size of the gallery thumbnails
    private final static int thumb_width = 107;
    private final static int thumb_height = 80;
}
