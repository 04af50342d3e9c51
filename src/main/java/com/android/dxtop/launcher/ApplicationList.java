/*
 * Row layout that, when Launcher has a grid font face, restyles its name and description text
 * through ThemeManager after inflation and enlarges them; it requires a text child holding both
 * views.
 */
package com.android.dxtop.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ApplicationList extends LinearLayout
{
  public ApplicationList(Context context)
  {
    super(context);
  }

  public ApplicationList(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  protected void onFinishInflate()
  {
    super.onFinishInflate();
    if (Launcher.gridFontFace != null)
    {
      View textView = findViewById(R.id.text);
      TextView nameView = (TextView)textView.findViewById(R.id.name);
      ThemeManager.skinGrid(nameView);
      nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 1.5F * nameView.getTextSize());
      TextView descriptionView = (TextView)textView.findViewById(R.id.description);
      ThemeManager.skinGrid(descriptionView);
      // Scaled from the already enlarged name size, e.g. 20 px becomes a 30 px name and a 22.5 px
      // description.
      descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.75F * nameView.getTextSize());
    }
  }
}
