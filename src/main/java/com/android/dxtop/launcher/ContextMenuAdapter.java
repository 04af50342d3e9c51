/*
 * Adapts a list of label-and-icon items to text rows for dialog lists, such as the kill-processes
 * dialog in AppInfo. A list click reports the row's position, which is also its id. When the
 * adapter is built with hasDisabledItems, each item flagged as disabled gets a suffix, a disabled
 * text color and italic type. The other rows are reset to white, normal type, because rows are
 * recycled.
 */
package com.android.dxtop.launcher;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class ContextMenuAdapter extends BaseAdapter {

  public static class Item {
    CharSequence label;
    Drawable icon;
    /**
     * Only takes effect when the adapter is built with hasDisabledItems set to true.
     */
    boolean disabledItem;

    public Item(CharSequence label, Drawable icon) {
      this(label, icon, false);
    }

    public Item(CharSequence label, Drawable icon, boolean disabledItem) {
      this.label = label;
      this.icon = icon;
      this.disabledItem = disabledItem;
    }

  };

  private static final int mLayoutRes = R.layout.context_item;

  private final LayoutInflater mInflater;

  private List<Item> mItems;

  private boolean mHasDisabledItems;

  public ContextMenuAdapter(Context context, List<Item> items) {
    this(context, items, false);
  }

  public ContextMenuAdapter(Context context, List<Item> items, boolean hasDisabledItems) {
    mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mItems = items;
    mHasDisabledItems = hasDisabledItems;
  }

  public int getCount() {
    return mItems.size();
  }

  public Object getItem(int position) {
    return mItems.get(position);
  }

  /**
   * The id equals the position, so click listeners can map the row back to the order of the list.
   */
  public long getItemId(int position) {
    return position;
  }

  public View getView(int position, View convertView, ViewGroup parent) {
    Item item = (Item) getItem(position);

    // The themed background and the black parent are set only when a row is first inflated.
    // Recycled rows keep them.
    if (convertView == null) {
      convertView = mInflater.inflate(mLayoutRes, parent, false);
      // make sure the background colors match
      convertView.setBackgroundDrawable(Launcher.thisInstance.getThemedDrawable(R.drawable.options_bg_menu));
      parent.setBackgroundColor(Color.BLACK);
    }

    TextView textView = (TextView) convertView;
    textView.setText(item.label);
    textView.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);

    // Without this flag, no row is restyled at all.
    if (mHasDisabledItems){
      if (item.disabledItem){
        textView.setText(item.label.toString() + " " + Launcher.thisInstance.getString(R.string.options_pro_suffix));
        textView.setTextColor(Launcher.thisInstance.getResources().getColor(R.color.disabled_pro_feature_text_color));
        textView.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
      }
      else {
        // reset it...menu items get reused
        textView.setTextColor(Color.WHITE);
        textView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
      }
    }

    return convertView;
  }
}
