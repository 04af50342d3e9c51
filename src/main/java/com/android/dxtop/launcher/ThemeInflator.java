/*
 * Loads colours, drawables, icons, raw streams, sounds and strings by name from a separately
 * installed theme package, through a package context made by setThemePackage. Every lookup returns
 * null until setThemePackage succeeds, and that call also creates the value caches. A name not
 * found as given gets a second try under a derived name, "e" plus a KeyTools key of package and
 * name, which is kept in the static assetName map. Resource ids are kept in resourceIdMap,
 * including 0 for a miss, and looked-up values in three synchronized maps, including null, so each
 * name is resolved at most once per theme.
 */
package com.android.dxtop.launcher;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;

import com.android.dxtop.launcher.tools.KeyTools;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ThemeInflator{
	
	/**
	 * Static, so shared by every instance and keyed by name alone; clearTheme empties it when the
	 * package changes because derived names depend on the package.
	 */
	static HashMap<String, String> assetName = new HashMap<String, String>();
	
	Context themeContext = null;
	Resources themeResources = null;
	/**
	 * Drawable ids are keyed by bare name, and colour and raw ids by "color/" and "raw/" prefixes,
	 * so one name can hold an id of each kind.
	 */
	HashMap<String,Integer> resourceIdMap = new HashMap<String,Integer>();

	private Map<String,Drawable> cache = null;
	private Map<String,Integer> cacheColors = null;
	private Map<String,Drawable> cacheIcons = null;

	String themePackage = null;

	/**
	 * Flags choose what leaves the drawable cache: drawables whose changing configurations are 0,
	 * those with any configuration bits, or both; null entries always go, and icons empties the
	 * icon cache. Colours are never touched here. Removed drawables have their callback cleared so
	 * they no longer refer to a view. Returns whether anything changed, in which case the theme's
	 * layout cache is flushed too.
	 */
	boolean clearCaches(boolean icons, boolean drawables, boolean configDrawables) {
		boolean changed = false;
		if (cache != null) {
			synchronized(cache){
                for(Iterator<Drawable> i = cache.values().iterator(); i.hasNext();){
                    final Drawable d = i.next();
                    if(d == null){
                        i.remove();
                        changed = true;
                    } else {
                        final int config = d.getChangingConfigurations();
                        if(config == 0 && drawables
                                || config != 0 && configDrawables){
                            d.setCallback(null);
                            i.remove();
                            changed = true;
                        }
                	}
                }
            }
		}
		if (icons && cacheIcons != null){
			synchronized(cacheIcons){
				for(Drawable d : cacheIcons.values()) {
					if (d != null){
						d.setCallback(null);
						changed = true;
					}
				}
				cacheIcons.clear();
			}
		}
		if (changed && themeResources != null) {
			themeResources.flushLayoutCache();
		}
		return changed;
	}

	/**
	 * Also empties the static assetName map, which every instance shares.
	 */
	public void clearTheme() {
		clearCaches(true, true, true);
		// no theme until setThemePackage sets one, and none of the old package's ids
		themeContext = null;
		themeResources = null;
		themePackage = null;
		resourceIdMap.clear();
		assetName.clear();
	}

	/**
	 * containsKey tells a stored null, a known miss, from an absent entry, so a missing colour is
	 * looked up only once. The themePackage check also guarantees cacheColors exists, since only
	 * setThemePackage sets themePackage, after creating the maps.
	 */
	public Integer getColor(String name) {
		if((themePackage == null) || name == null) {
			return null;
		}
        Integer iconValue = null;
        Map<String,Integer> cache = cacheColors;
        iconValue = cache.get(name);
        if((iconValue == null) && !cache.containsKey(name)){
            iconValue = getColorResource(name);
            cache.put(name, iconValue);
        }
        return iconValue;
	}

	/**
	 * Looks the id up by plain name, then by derived name, and caches 0 on a double miss so the
	 * search is not repeated. An OutOfMemoryError while loading triggers one retry after asking
	 * the runtime to collect garbage and run finalizers. Any Exception yields null, while an error
	 * from the retry propagates.
	 */
	public synchronized Integer getColorResource(String name) {
		if((themePackage == null) || name == null) {
			return null;
		}
		try {
            String key = "color/" + name; // ids are cached per type: the name may also be a drawable
            Integer id = resourceIdMap.get(key);
            if(id == null){
                id = themeResources.getIdentifier(name, "color", themePackage);
                if(id == 0){
                	String asset = assetName.get(name);
                	if(asset == null) {
                		asset = "e" + KeyTools.getKey(themePackage, name);
                		assetName.put(name, asset);
                	}
                    id = themeResources.getIdentifier(asset, "color", themePackage);
                }
                resourceIdMap.put(key, id);
            }

		    if(id != null && id != 0){
                try {
                	
                    return themeResources.getColor(id);
                } catch (OutOfMemoryError oom) {
                    System.gc();
                    Launcher.dalvikRuntime.gcSoftReferences();
                    Launcher.dalvikRuntime.runFinalizationSync();
                    return themeResources.getColor(id);
                }
		    }
		} catch (Exception e){
		}
		return null;
	}

	/**
	 * Same cached lookup as getColor, for drawables; every caller gets the same cached Drawable
	 * instance.
	 */
	public Drawable getDrawable(String name) {
		if((themePackage == null) || name == null) {
			return null;
		}
        Drawable iconValue = null;
        Map<String,Drawable> cache = this.cache;
        iconValue = cache.get(name);
        if((iconValue == null) && !cache.containsKey(name)){
            iconValue = getDrawableResource(name);
            cache.put(name, iconValue);
        }
        return iconValue;
	}
	
	/**
	 * Skips the value cache, so each call loads a new Drawable, but still uses the cached id.
	 */
	public Drawable getDrawableNoCache(String name){
		if((themePackage == null) || name == null) {
			return null;
		}
		return getDrawableResource(name);
	}

	public synchronized Drawable getDrawableResource(String name) {
		if((themePackage == null) || name == null) {
			return null;
		}
		Drawable iconValue = null;
		try {
			// Loading follows getColorResource: one retry after an OutOfMemoryError, and null for
			// any Exception.
			Integer id = getDrawableResourceID(name);
		    if(id != null){
                try {
                    iconValue = themeResources.getDrawable(id);
                } catch (OutOfMemoryError oom) {
                    System.gc();
                    Launcher.dalvikRuntime.gcSoftReferences();
                    Launcher.dalvikRuntime.runFinalizationSync();
                    iconValue = themeResources.getDrawable(id);
                }
		    }
		} catch (Exception e){
		}
		return iconValue;
	}
	
	/**
	 * Returns null rather than 0 for a miss; the 0 is still cached under the bare name so later
	 * calls skip getIdentifier.
	 */
	public synchronized Integer getDrawableResourceID(String name) {
		if((themePackage == null) || name == null) {
			return null;
		}
		Integer id = null;
		try {
			id = resourceIdMap.get(name);
            if(id == null){
				id = themeResources.getIdentifier(name, "drawable", themePackage);
                if(id == 0){
                	String asset = assetName.get(name);
                	if(asset == null) {
                		asset = "e" + KeyTools.getKey(themePackage, name);
                		assetName.put(name, asset);
                	}
                    id = themeResources.getIdentifier(asset, "drawable", themePackage);
                }
                resourceIdMap.put(name, id);
            }
		} catch (Exception e){
		}
		if (id != null && id != 0){
			return id; 
		}
		return null;
	}

	/**
	 * Icons go through Utilities.createIconThumbnail and are cached apart from plain drawables, so
	 * one name can hold both a full drawable and an icon.
	 */
	Drawable getIcon(String name) {
		if (themePackage == null || name == null){
			return null;
		}
		Drawable iconValue = null;
		Map<String,Drawable> cache = cacheIcons;
		iconValue = cache.get(name);
		if ((iconValue == null) &&
				!cache.containsKey(name)){
			iconValue = getDrawableResource(name);
			if(iconValue != null){
				iconValue = Utilities.createIconThumbnail(iconValue);
			}
			cache.put(name, iconValue);
		}
		return iconValue;
	}

	/**
	 * Not cached and with no derived-name fallback; only raw resources are found, and each call
	 * creates a new player.
	 */
	public MediaPlayer getMedia(String name) {
		if((themePackage == null) || name == null) {
			return null;
        }
        int id = themeResources.getIdentifier(name, "raw", themePackage);
        if(id != 0) {
            return MediaPlayer.create(themeContext, id);
        }
        return null;
	}

	/**
	 * Tries raw and then drawable under the plain name, then the same two types under the derived
	 * name. The caller gets a new stream each time and must close it.
	 */
	public synchronized InputStream getResourceStream(String name) {
		if((themePackage == null) || name == null) {
			return null;
		}
		InputStream iconValue = null;
		try {
            String key = "raw/" + name; // ids are cached per type: the name may also be a colour or drawable
            Integer id = resourceIdMap.get(key);
            if(id == null){
                id = themeResources.getIdentifier(name, "raw", themePackage);
                if(id == 0) {
                    id = themeResources.getIdentifier(name, "drawable", themePackage);
                }
                if(id == 0) {
                	String asset = assetName.get(name);
                	if(asset == null) {
                		asset = "e" + KeyTools.getKey(themePackage, name);
                		assetName.put(name, asset);
                	}
                    id = themeResources.getIdentifier(asset, "raw", themePackage);
                    if(id == 0) {
                        id = themeResources.getIdentifier(asset, "drawable", themePackage);
                    }
                }
                resourceIdMap.put(key, id);
            }
		    if(id != null && id != 0){
                try {
                    iconValue = themeResources.openRawResource(id);
                } catch (OutOfMemoryError oom) {
                    System.gc();
                    Launcher.dalvikRuntime.gcSoftReferences();
                    Launcher.dalvikRuntime.runFinalizationSync();
                    iconValue = themeResources.openRawResource(id);
                }
		    }
		} catch (Exception e){
		}
		return iconValue;
	}

	/**
	 * Plain-name lookup with no caching or fallback; unlike the other getters it does not catch
	 * exceptions.
	 */
	String getStringResource(String name) {
		if((themePackage == null) || name == null) {
			return null;
		}
		String resource = null;
		int id = themeResources.getIdentifier(name,
				"string", themePackage);
		if(id != 0){
			resource = themeResources.getString(id);
		}
		return resource;
	}

	/**
	 * Returns true if the theme was cleared or a new package loaded, and false if the name is
	 * unchanged or its context cannot be made. The value caches are replaced with empty maps on
	 * every call, even when the theme stays the same. On failure every theme field is cleared
	 * again, so no half-set state remains.
	 */
	public boolean setThemePackage(Context context, String theme) {
		cache = Collections.synchronizedMap(new HashMap<String,Drawable>());
		cacheIcons = Collections.synchronizedMap(new HashMap<String,Drawable>());
		cacheColors = Collections.synchronizedMap(new HashMap<String,Integer>());
		boolean themeChanged = false;
		
		if (theme == null){
			clearTheme();
			clearCaches(true, true, true);
			themeChanged = true;
		}else if (!(theme.equals(themePackage))){
			clearTheme();
			clearCaches(true, true, true);
			try{
				themeContext = context.createPackageContext(theme, 0);
				themeResources = themeContext.getResources();
				themePackage = theme;
			}catch (Exception e) {
				clearTheme();
				clearCaches(true, true, true);
				return false;
			}
			themeChanged = true;
		}
		return themeChanged;
	}

	/**
	 * Detaches callbacks from cached drawables without removing them. With clearBitmaps, the
	 * bitmaps of BitmapDrawable entries are recycled, so those entries must not be drawn until the
	 * caches are cleared or replaced.
	 */
	public void unbindCaches(boolean clearBitmaps) {
		if(cache != null){
			synchronized(cache){
				for(Drawable d : cache.values()) {
					if (d != null){
						d.setCallback(null);
						if (clearBitmaps && d instanceof BitmapDrawable) {
							((BitmapDrawable)d).getBitmap().recycle();
						}
					}
				}
			}
		}
		if(cacheIcons != null){
			synchronized(cacheIcons){
				for(Drawable d : cacheIcons.values()) {
					if (d != null){
						d.setCallback(null);
						if (clearBitmaps && d instanceof BitmapDrawable) {
							((BitmapDrawable)d).getBitmap().recycle();
						}
					}
				}
			}
		}	
	}
	
	/**
	 * Stores a value under a name so later getDrawable calls return it instead of loading from the
	 * theme; needs a prior setThemePackage call to create the map.
	 */
	void updateDrawableCache(String id, Drawable info) {
    	cache.put(id, info);
	}

	/**
	 * Same as updateDrawableCache, for the icon cache read by getIcon.
	 */
	void updateIconCache(String id, Drawable icon) {
	    cacheIcons.put(id,icon);
   	}
}
