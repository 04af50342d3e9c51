/*
 * List view of all apps that adds nothing to AppsListView; its constructors only pass arguments to
 * the parent's matching constructors.
 */
package com.android.dxtop.launcher;

import android.content.Context;
import android.util.AttributeSet;

public class AppsAllListView extends AppsListView
{
  public AppsAllListView(Context context)
  {
    super(context);
  }

  public AppsAllListView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public AppsAllListView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }
}
