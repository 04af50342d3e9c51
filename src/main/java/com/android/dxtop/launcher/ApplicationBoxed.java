/*
 * Text view for one app entry whose top compound drawable may be an IconReloaderDrawable. While
 * that icon is missing, onDraw skips drawing and asks the drawable to check for it. If a pass was
 * skipped and the icon finished loading less than 500 ms ago, that pass is replaced by a zoomed
 * fade-in. The right fading edge shows only when the view is neither focused nor selected.
 */
package com.android.dxtop.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class ApplicationBoxed extends TextView
{
  /**
   * True when the last onDraw skipped drawing; it starts true, so even the first draw can fade in.
   */
  boolean notDrawn = true;

  public ApplicationBoxed(Context context)
  {
    super(context);
  }

  public ApplicationBoxed(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public ApplicationBoxed(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  protected float getLeftFadingEdgeStrength()
  {
    return 0.0F;
  }

  protected float getRightFadingEdgeStrength()
  {
    return (!hasFocus()) && (!isSelected()) ? 1.0F : 0.0F;
  }

  public void onDraw(Canvas canvas)
  {
    boolean draw = true;
    if (getCompoundDrawables()[1] instanceof IconReloaderDrawable)
    {
      IconReloaderDrawable drawable = (IconReloaderDrawable)getCompoundDrawables()[1];
      if (drawable != null)
      {
        draw = drawable.icon != null;
        if (!draw)
        {
          drawable.checkIcon(true);
        }
        else if (drawable.drawLoaded != 0L)
        {
          // an icon that just finished loading fades in instead of being drawn at once
          if ((this.notDrawn) && (System.currentTimeMillis() - drawable.drawLoaded < 500L))
          {
            AnimatorHelper.getFadeInAnimation(this, true);
            draw = false;
          }
          // Cleared on every path, so each load gets one fade-in check. E.g. loaded at t: a draw
          // at t+300 ms after a skipped pass fades in, while one at t+600 ms draws normally.
          drawable.drawLoaded = 0L;
        }
      }
    }
    if (draw)
      super.onDraw(canvas);
    this.notDrawn = !draw;
  }

  protected void onFinishInflate()
  {
    super.onFinishInflate();
  }
}
