/*
 * Feeds a list of AppInfo to list rows or boxed grid cells. Each cell shows the icon and title,
 * and list layouts add a line with either the install time or the code, data and cache sizes. In
 * recent mode, titles are colored by running and service state. In grid mode outside recent mode,
 * the adapter builds fast-scroll sections from title first letters and rebuilds them on every
 * notifyDataSetChanged.
 */
package com.android.dxtop.launcher;

import android.content.Context;
import android.content.pm.PackageStats;
import android.graphics.Color;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class ApplicationsAdapter extends ArrayAdapter<AppInfo> implements FastScrollView.SectionIndexer {

  /**
   * Read once per process. freeSpace measures the filesystem that holds this directory.
   */
  private static File dataDirectory = Environment.getDataDirectory();

  Object[] mSections = null;

  /**
   * Maps a section index to the position of the first app in that section.
   */
  HashMap<Integer, Integer> mPositionForSection = new HashMap<Integer, Integer>();

  LayoutInflater mInflater;

  private final boolean recent;
  private final boolean isFolder;
  ArrayList<AppInfo> apps;
  private final boolean listView;

  public ApplicationsAdapter(Context context, ArrayList<AppInfo> apps, boolean listView,
      boolean recent, boolean isFolder) {
    super(context, 0, apps);
    mInflater = LayoutInflater.from(context);
    this.recent = recent;
    this.isFolder = isFolder;
    this.apps = apps;
    this.listView = listView;
  }

  /**
   * Walks apps in their current order and opens a new section whenever the uppercased first letter
   * differs from the previous one. With titles "Alarm", "apps", "" and "Browser", the sections are
   * A and B, mapped 0→0 and 1→3. The empty title is skipped but still counts as a position.
   */
  private void createSections() {
    mPositionForSection = new HashMap<Integer, Integer>();
    Integer i = 0;
    int position = 0;
    String currSection = null;
    ArrayList<String> sections = new ArrayList<String>();
    for (AppInfo app : apps) {
      if (app.title != null && app.title.length() > 0) {
        String title = String.valueOf(app.title.charAt(0)).toUpperCase();
        if (app.title != null && !title.equals(currSection)) {
          currSection = title;
          mPositionForSection.put(i, position); // first entry for a section
          sections.add(String.valueOf(currSection));
          i++;
        }
      }
      position++;
    }
    mSections = new Object[sections.size()];
    sections.toArray(mSections);
  }

  static String freeSpace() {
    String freeStr = null;
    StatFs stats = new StatFs(dataDirectory.getPath());
    // Multiplying as long avoids int overflow. For example, 1,000,000 blocks of 4096 bytes is
    // 4,096,000,000, which is more than the int range allows.
    double free = (long) stats.getAvailableBlocks() * stats.getBlockSize();
    freeStr = getSizeStr((long) free);
    return freeStr;
  }

  static String getSizeStr(long bytes) {
    String sizeStr;
    // -1 marks a size that is unknown rather than zero.
    if (bytes == -1) {
      sizeStr = Launcher.thisInstance.getString(R.string.unknown_size);
    } else {
      sizeStr = Formatter.formatFileSize(Launcher.thisInstance, bytes);
    }
    return sizeStr;
  }

  /**
   * List views always jump to 0. In grid mode, the map must already hold sectionIndex, which
   * getSections or notifyDataSetChanged fills.
   */
  public int getPositionForSection(int sectionIndex) {
    int rVal = 0;
    if (!listView) {
      rVal = mPositionForSection.get(sectionIndex);
    }
    return rVal;
  }

  public int getSectionForPosition(int position) {
    return 0;
  }

  public Object[] getSections() {
    // Sections are built lazily, and only for grid mode outside recent mode. In every other mode
    // this returns null.
    if (mSections == null && !listView && !recent) {
      createSections();
    }
    return mSections;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    final AppInfo info = getItem(position);

    TextView textView;

    TextView description = null;
    if (convertView == null) {
      if (listView) {
        convertView = mInflater.inflate(R.layout.apps_list, parent, false);
      } else {
        convertView = mInflater.inflate(R.layout.application_boxed, parent, false);
      }
    }

    // A layout whose root is a TextView draws the icon above the text. Other layouts hold separate
    // name, icon and description children.
    if (convertView instanceof TextView) {
      textView = (TextView) convertView;
      textView.setCompoundDrawablesWithIntrinsicBounds(null, info.icon, null, null);
    } else {
      // View mode 1 shows the install time. Every other mode shows sizes, and stays blank until
      // packageStats has arrived.
      if (Launcher.thisInstance.mAllAppsViewMode == 1) {
        description = ((TextView) convertView.findViewById(R.id.description));
        final String dateStr = DATE_TIME_INSTANCE.format(new Date(info.apkDate));
        description
            .setText(getContext().getString(R.string.app_detail_date) + " " + dateStr);
      } else {
        PackageStats packageStats = info.packageStats;
        description = (TextView) convertView.findViewById(R.id.description);
        if (packageStats != null) {
          description.setText(getContext().getString(R.string.app_detail_size) + " "
              + getSizeStr(packageStats.codeSize + packageStats.dataSize) + " / Cache size: "
              + getSizeStr(packageStats.cacheSize));
        } else {
          description.setText(null); // not measured yet
        }
      }

      textView = (TextView) convertView.findViewById(R.id.name);
      ((ImageView) convertView.findViewById(R.id.icon)).setImageDrawable(info.icon);
    }
    textView.setText(info.title);

    // All three colors are set explicitly because recycled views keep the color from their
    // previous row.
    if (recent) {
      ThemeManager.skinDrawer(textView, null);
      if (info.running) {
        textView.setTextColor(Color.RED);
      } else if (info.service) {
        textView.setTextColor(Color.YELLOW);
      } else {
        textView.setTextColor(Color.WHITE);
      }

    } else if (isFolder) {
      ThemeManager.skinGrid(textView);
    } else {
      ThemeManager.skinDrawer(textView, description);
    }

    return convertView;
  }

  private static final DateFormat DATE_TIME_INSTANCE = DateFormat
      .getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

  @Override
  public void notifyDataSetChanged() {
    super.notifyDataSetChanged();
    // Keeps the sections in step with the changed list.
    if (!listView && !recent) {
      createSections();
    }
  }

}
