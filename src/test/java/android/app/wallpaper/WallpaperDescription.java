package android.app.wallpaper;

/**
 * Robolectric 4.18.1's WallpaperManager shadow names this SDK 36 class in its signatures; SDK 35's android-all
 * lacks it, so any WallpaperManager call fails to load the shadow. This empty class lets the shadow load.
 */
public final class WallpaperDescription {
}
