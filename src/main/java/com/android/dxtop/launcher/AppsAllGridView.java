/*
 * Grid of all apps that paints a letter index in its left padding unless useMoreIcons has been
 * called. For each visible row it draws the uppercased first letter of that position's app at 8
 * dp, then a vertical line at 16 dp. Row pitch is the top offset between child 0 and child cells,
 * the first of the second row. cells is 4 in portrait and 5 in landscape, or 5 and 6 after
 * useMoreIcons, which also sets the column count.
 */
package com.android.dxtop.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

public class AppsAllGridView extends AppsGridView
{
  int cells;
  /**
   * Display density, used to turn dp values into pixels.
   */
  final float scale = getContext().getResources().getDisplayMetrics().density;
  int halfHeight;
  int height;
  private Paint mLine;
  private Paint mPaint;
  private boolean mUseMoreIcons = false;
  private boolean portrait;

  public AppsAllGridView(Context context)
  {
    super(context);
  }

  public AppsAllGridView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    // A 20 dp left padding leaves room for the letters; only this constructor sets it.
    setPadding((int)(20.0F * this.scale), getPaddingTop(), getPaddingRight(), getPaddingBottom());
  }

  public AppsAllGridView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  public void onDraw(Canvas canvas)
  {
    if (!this.mUseMoreIcons)
    {
      ApplicationBoxed firstChild = (ApplicationBoxed)getChildAt(0);
      if (firstChild != null)
      {
        if (this.mPaint == null)
        {
          this.mPaint = new Paint();
          this.mPaint.setColor(ThemeManager.drawerFontColor);
          this.mPaint.setTypeface(ThemeManager.drawerFontFace);
          this.mPaint.setTextSize(ThemeManager.drawerFontSize * this.scale);
          this.mPaint.setAlpha(180);
          this.mLine = new Paint(this.mPaint);
          this.mPaint.setAntiAlias(true);
          this.mPaint.setTextAlign(Paint.Align.CENTER);
        }
        // With no second row on screen, the pitch from an earlier pass is kept, or stays 0.
        ApplicationBoxed secondRowChild = (ApplicationBoxed)getChildAt(this.cells);
        if (secondRowChild != null)
        {
          this.height = (secondRowChild.getTop() - firstChild.getTop());
          this.halfHeight = (this.height / 2);
        }
        // Baselines sit half a row below each row's top, e.g. a first top of 10 and a pitch of 100
        // give 60, 160, 260.
        int top = this.halfHeight + firstChild.getTop();
        int row = 0;
        // draw the first letter of the first app in each visible row
        for (int position = getFirstVisiblePosition(); position <= getLastVisiblePosition(); position += this.cells)
        {
          if (position <= getLastVisiblePosition())
          {
            AppInfo info = null;
            try
            {
              info = (AppInfo)getItemAtPosition(position);
            }
            catch (IndexOutOfBoundsException ignored)
            {
            }
            if ((info != null) && (info.title.length() > 0))
            {
              String letter = info.title.subSequence(0, 1).toString().toUpperCase();
              canvas.drawText(letter, (int)(8.0F * this.scale), this.height * row + top, this.mPaint);
              row++;
            }
          }
        }
        // The line runs from the first child's top down to the rows drawn times the pitch.
        canvas.drawLine(16.0F * this.scale, firstChild.getTop(), 16.0F * this.scale, this.height * row, this.mLine);
      }
    }
    super.onDraw(canvas);
  }

  protected void onFinishInflate()
  {
    super.onFinishInflate();
    this.portrait = !Launcher.isLandscape(this);
    this.cells = this.portrait ? 4 : 5;
  }

  /**
   * Turns off the letter index, adds one column, and when adjustPadding is true also changes the
   * padding.
   */
  public void useMoreIcons(boolean adjustPadding, boolean noPadding)
  {
    this.mUseMoreIcons = true;
    this.cells = this.portrait ? 5 : 6;
    setNumColumns(this.cells);
    if (adjustPadding)
    {
      int bottomInset = (int)(10.0F * this.scale);
      if (Launcher.isLandscape())
      {
        if (noPadding)
          setPadding(0, 0, 0, 0);
        else
          setPadding(0, 0, 0, 0);
      }
      else
      {
        // In portrait, horizontal padding is dropped and the bottom padding shrinks by 10 dp.
        setPadding(0, getPaddingTop(), 0, -bottomInset + getPaddingBottom());
      }
    }
  }
}
