/*
 * Sliding drawer for the launcher's application, recent and dial panels. It adds a fade-and-slide
 * entry and exit, which it builds on first use, and focus rules that keep keys inside an open
 * drawer or hop between drawer handles. While closed, it claims touches on the outer regions
 * described below. Each instance finds its sibling drawers by id in its parent on every touch, so
 * any drawer may be missing. Touching the applications or recent drawer raises it above its
 * siblings.
 */
package com.android.dxtop.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

public class ApplicationSlidingDrawer extends SlidingDrawer
{
  /**
   * Built once by createAnimations and reused; both start out null.
   */
  private AnimationSet mInAnimation;
  private AnimationSet mOutAnimation;

  public ApplicationSlidingDrawer(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public ApplicationSlidingDrawer(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  void animationIn()
  {
    createAnimations();
    startAnimation(this.mInAnimation);
  }

  void animationOut()
  {
    // A hidden drawer does not animate out.
    if (getVisibility() == View.VISIBLE)
    {
      createAnimations();
      startAnimation(this.mOutAnimation);
    }
  }

  void createAnimations()
  {
    // The axis is fixed by the size at the first build; later size changes reuse the same sets.
    if (this.mInAnimation == null)
    {
      this.mInAnimation = new FastAnimationSet();
      AnimationSet inAnimation = this.mInAnimation;
      inAnimation.setInterpolator(new AccelerateInterpolator());
      AlphaAnimation fadeIn = new AlphaAnimation(0.0F, 1.0F);
      inAnimation.addAnimation(fadeIn);
      // Taller than wide: the drawer starts 10%
      // of its height lower, e.g. 80 px for 800 px. Otherwise it starts 10% of its width to the
      // right.
      if (getWidth() < getHeight())
        inAnimation.addAnimation(new TranslateAnimation(Animation.ABSOLUTE, 0.0F, Animation.ABSOLUTE, 0.0F, Animation.RELATIVE_TO_SELF, 0.1F, Animation.RELATIVE_TO_SELF, 0.0F));
      else
        inAnimation.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.1F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.ABSOLUTE, 0.0F, Animation.ABSOLUTE, 0.0F));
      // Both fade and slide run together over 200 ms.
      inAnimation.setDuration(200L);
    }
    if (this.mOutAnimation == null)
    {
      this.mOutAnimation = new FastAnimationSet();
      AnimationSet outAnimation = this.mOutAnimation;
      outAnimation.setInterpolator(new AccelerateInterpolator());
      AlphaAnimation fadeOut = new AlphaAnimation(1.0F, 0.0F);
      outAnimation.addAnimation(fadeOut);
      // The exit moves away along the same axis by 10% of the drawer's size while it fades out.
      if (getWidth() < getHeight())
        outAnimation.addAnimation(new FastTranslateAnimation(Animation.ABSOLUTE, 0.0F, Animation.ABSOLUTE, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.1F));
      else
        outAnimation.addAnimation(new FastTranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.1F, Animation.ABSOLUTE, 0.0F, Animation.ABSOLUTE, 0.0F));
      outAnimation.setDuration(200L);
    }
  }

  public View focusSearch(View focused, int direction)
  {
    View next;
    if (isOpened())
    {
      // while open, focus only moves along the drawer's own axis and stays inside it
      if (((isVertical()) && ((direction == View.FOCUS_DOWN) || (direction == View.FOCUS_UP))) || ((!isVertical()) && ((direction == View.FOCUS_LEFT) || (direction == View.FOCUS_RIGHT))))
      {
        // Focus moves only along the drawer's axis; the result is then checked against this
        // drawer.
        next = super.focusSearch(focused, direction);
        if (next != null)
        {
          // Items sit in a LinearLayout inside a drawer, so that wrapper is skipped to reach the
          // drawer.
          ViewParent parent = next.getParent();
          if ((parent instanceof LinearLayout))
            parent = parent.getParent();
          if ((parent instanceof ApplicationSlidingDrawer))
          {
            if (parent != this)
              next = this;
          }
          else
          {
            // A target outside every drawer becomes this drawer's handle.
            next = getHandle();
          }
        }
      }
      else
      {
        // Across the axis, null means focus does not move.
        next = null;
      }
    }
    else
    {
      next = super.focusSearch(focused, direction);
      if (next == null)
      {
        // At the edge of a closed non-dial drawer, focus jumps to a handle: vertical-left and
        // horizontal-down go to the recent drawer, vertical-right and horizontal-up to the
        // applications drawer. Launcher.thisInstance must be set.
        if (!isDial())
        {
          if ((isVertical()) && (direction == View.FOCUS_LEFT))
            next = Launcher.thisInstance.getRecentApplicationsDrawer().getHandle();
          else if ((!isVertical()) && (direction == View.FOCUS_DOWN))
            next = Launcher.thisInstance.getRecentApplicationsDrawer().getHandle();
          else if ((isVertical()) && (direction == View.FOCUS_RIGHT))
            next = Launcher.thisInstance.getApplicationsDrawer().getHandle();
          else if ((!isVertical()) && (direction == View.FOCUS_UP))
            next = Launcher.thisInstance.getApplicationsDrawer().getHandle();
        }
        else if (isDial())
        {
        }
      }
    }
    return next;
  }

  // while closed, touches on the outer part of a drawer are taken by the drawer itself
  public boolean onInterceptTouchEvent(MotionEvent event)
  {
    // A sibling that is not found stays null and counts as inactive.
    SlidingDrawer appsDrawer = (SlidingDrawer)((View)getParent()).findViewById(R.id.drawer);
    SlidingDrawer recentDrawer = (SlidingDrawer)((View)getParent()).findViewById(R.id.drawerRecent);
    SlidingDrawer dialDrawer = (SlidingDrawer)((View)getParent()).findViewById(R.id.drawer_dial);
    SlidingDrawer dialRecentDrawer = (SlidingDrawer)((View)getParent()).findViewById(R.id.drawer_dial_recent);
    boolean appsActive = false;
    boolean recentActive = false;
    boolean dialActive = false;
    boolean dialRecentActive = false;
    if (appsDrawer != null)
      appsActive = (appsDrawer.isOpened()) || (appsDrawer.isMoving());
    if (recentDrawer != null)
      recentActive = (recentDrawer.isOpened()) || (recentDrawer.isMoving());
    if (dialDrawer != null)
      dialActive = (dialDrawer.isOpened()) || (dialDrawer.isMoving());
    if (dialRecentDrawer != null)
      dialRecentActive = (dialRecentDrawer.isOpened()) || (dialRecentDrawer.isMoving());
    // Applications drawer at rest: in portrait it takes x > width/2, e.g. x > 240 on a 480 px
    // drawer; in landscape it takes the top half.
    if ((appsDrawer != null) && (this == appsDrawer) && (!appsActive))
    {
      boolean portrait = getWidth() < getHeight();
      if ((portrait) && (event.getX() > getWidth() / 2))
        return true;
      if ((!portrait) && (event.getY() < getHeight() / 2))
        return true;
    }
    else if ((recentDrawer != null) && (this == recentDrawer) && (!recentActive))
    {
      // The recent drawer mirrors this, taking the left half in portrait and the bottom half in
      // landscape.
      boolean portrait = getWidth() < getHeight();
      if ((portrait) && (event.getX() < getWidth() / 2))
        return true;
      if ((!portrait) && (event.getY() > getHeight() / 2))
        return true;
    }
    else if (((dialDrawer != null) && (this == dialDrawer) && (!dialActive)) || ((dialRecentDrawer != null) && (this == dialRecentDrawer) && (!dialRecentActive)))
    {
      // Dial drawers take the outer thirds, e.g. x < 160 or x > 320 on a 480 px width; integer
      // division rounds the bounds down.
      boolean portrait = getWidth() < getHeight();
      if ((portrait) && ((event.getX() < getWidth() / 3) || (event.getX() > getWidth() - getWidth() / 3)))
        return true;
      if ((!portrait) && ((event.getY() < getHeight() / 3) || (event.getY() > getHeight() - getHeight() / 3)))
        return true;
    }
    // Active drawers and inner areas fall through to the base handling.
    return super.onInterceptTouchEvent(event);
  }

  public boolean onTouchEvent(MotionEvent event)
  {
    ViewParent parent = getParent();
    if ((parent != null) && (event != null))
    {
      SlidingDrawer appsDrawer = (SlidingDrawer)((View)getParent()).findViewById(R.id.drawer);
      SlidingDrawer recentDrawer = (SlidingDrawer)((View)getParent()).findViewById(R.id.drawerRecent);
      // Raising the touched drawer puts it above its siblings while it is dragged.
      if (((appsDrawer != null) && (this == appsDrawer)) || ((recentDrawer != null) && (this == recentDrawer)))
        parent.bringChildToFront(this);
      // A down on a drawer at rest resets mAnimating.
      if ((event.getAction() == MotionEvent.ACTION_DOWN) && (!isOpened()) && (!isMoving()))
        this.mAnimating = false;
    }
    return super.onTouchEvent(event);
  }

  /**
   * Animation set with unshared interpolators that reports a matrix change but no bounds change;
   * FastTranslateAnimation reports the same for one translation.
   */
  private static class FastAnimationSet extends AnimationSet
  {
    FastAnimationSet()
    {
      super(false);
    }

    public boolean willChangeBounds()
    {
      return false;
    }

    public boolean willChangeTransformationMatrix()
    {
      return true;
    }
  }

  private static class FastTranslateAnimation extends TranslateAnimation
  {
    public FastTranslateAnimation(int fromXType, float fromXValue, int toXType, float toXValue, int fromYType, float fromYValue, int toYType, float toYValue)
    {
      super(fromXType, fromXValue, toXType, toXValue, fromYType, fromYValue, toYType, toYValue);
    }

    public boolean willChangeBounds()
    {
      return false;
    }

    public boolean willChangeTransformationMatrix()
    {
      return true;
    }
  }
}
