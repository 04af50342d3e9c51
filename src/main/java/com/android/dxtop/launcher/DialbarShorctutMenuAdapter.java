/*
 * Shows the dial bar shortcut choices as a single-choice list, in which entries whose activity
 * could not be found are drawn from a disabled row layout. The availability flags come from
 * DialBarLayout's shared array, read once at construction, so list position i must be shortcut
 * code i+1.
 */
package com.android.dxtop.launcher;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

public class DialbarShorctutMenuAdapter extends ArrayAdapter<CharSequence> {
			
	private boolean[] validIntents;
	LayoutInflater mInflater = Launcher.thisInstance.getLayoutInflater();  
			  
	public DialbarShorctutMenuAdapter(Context context, int textViewResourceId,
			CharSequence[] objects) {
		super(context, textViewResourceId, objects);
		
		validIntents = DialBarLayout.getValidIntents();
	}
			
	/**
	 * StateListDrawable uses the first state set that matches, so the unfocused-window pairs come
	 * before the plain checked and unchecked fallbacks. All four map to the same two themed
	 * drawables.
	 */
	Drawable getSelector(){
		
	    final Drawable indicatorChecked = Launcher.thisInstance.getThemedDrawable(R.drawable.options_indicator_selected);
	    final Drawable indicatorUnchecked = Launcher.thisInstance.getThemedDrawable(R.drawable.options_indicator_unselected);
	    final StateListDrawable drawable = new StateListDrawable();
	
	    drawable.addState(new int[] { android.R.attr.state_checked,  -android.R.attr.state_window_focused}, indicatorChecked);
	    drawable.addState(new int[] {-android.R.attr.state_checked, -android.R.attr.state_window_focused}, indicatorUnchecked);
	    
	    // View is checked
	    drawable.addState(new int[] { android.R.attr.state_checked }, indicatorChecked);
	    drawable.addState(new int[] {-android.R.attr.state_checked }, indicatorUnchecked);
	
	    return drawable;
	}
	
    /**
     * Inflates a new row on every call instead of reusing convertView, then lets ArrayAdapter fill
     * in the text for that position. Rows for unavailable shortcuts use disabled_list_item.
     * Available rows get a CheckedTextView with the themed indicator.
     */
    @SuppressWarnings("static-access")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        
        if (!validIntents[position]) {
            v = mInflater.inflate(R.layout.disabled_list_item, null);
            
            v.setBackgroundDrawable(Launcher.thisInstance.getThemedDrawable(R.drawable.options_bg_menu));
            
        } else {
        	v = mInflater.inflate(R.layout.select_dialog_singlechoice, null);
        	v.setBackgroundDrawable(Launcher.thisInstance.getThemedDrawable(R.drawable.options_bg_menu));
        	((CheckedTextView)v).setCheckMarkDrawable(getSelector());
        }
        return super.getView(position, v, parent);        
    }

}
