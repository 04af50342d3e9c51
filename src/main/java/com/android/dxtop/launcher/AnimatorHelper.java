/*
 * Runs two kinds of icon animation: a short fade-in, optionally with a 2x-to-1x zoom, and a
 * three-step launch bounce. A zoomed fade-in is skipped once more than two are already running.
 * launchAnimation records the view and starts step 0. Each step's end callback builds the next
 * LaunchAnimation and posts it to the shared Animator handler, which starts it; when the last step
 * ends, the chain clears lastAnimatedView. stopAnimation ends the bounce early by clearing the
 * recorded view's animation. prepareHandler must create the handler before any step ends.
 */
package com.android.dxtop.launcher;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import java.util.Random;

public class AnimatorHelper
{
  /**
   * Shared source of the random 0 to 99 ms added to each zoomed fade-in's duration.
   */
  static Random rand = new Random();
  /**
   * View whose launch bounce is running; launchAnimation sets it, and stopAnimation or the end of
   * the final step clears it.
   */
  static View lastAnimatedView = null;
  /**
   * Handler that starts each next bounce step; it is created once by prepareHandler and used in
   * onAnimationEnd, so prepareHandler must run first.
   */
  private static Animator mDrawAgain;

  public static void getFadeInAnimation(View view, boolean zoom)
  {
    // limit the number of concurrent zoomed fade-ins
    if ((zoom) && (FastAnimationSet.running > 2))
      return;
    FastAnimationSet set = new FastAnimationSet();
    set.setInterpolator(new AccelerateInterpolator());
    AlphaAnimation alpha = new AlphaAnimation(0.0F, 1.0F);
    set.addAnimation(alpha);
    if (zoom)
    {
      // Only zoomed sets listen to themselves, so running counts zoomed fade-ins alone and a plain
      // fade never changes it.
      set.setAnimationListener(set);
      ScaleAnimation scale = new ScaleAnimation(2.0F, 1.0F, 2.0F, 1.0F);
      set.addAnimation(scale);
      // Random duration from 200 to 299 ms, so zoomed icons do not all land at once.
      set.setDuration(200 + rand.nextInt(100));
    }
    else
    {
      set.setDuration(100L);
    }
    view.startAnimation(set);
  }

  static void launchAnimation(View view)
  {
    lastAnimatedView = view;
    // Step 0 shrinks the view from full to half size about its centre, e.g. a 96x96 icon scales
    // around (48, 48), over 75 ms, and holds the result for the next step.
    LaunchAnimation animation = new LaunchAnimation(view, 0, 1.0F, 0.5F, 1.0F, 0.5F, view.getWidth() / 2, view.getHeight() / 2);
    animation.setAnimationListener(animation);
    animation.setInterpolator(new AccelerateInterpolator());
    animation.setFillAfter(true);
    animation.setDuration(75L);
    animation.go();
  }

  static void prepareHandler()
  {
    if (mDrawAgain == null)
      mDrawAgain = new Animator();
  }

  static void stopAnimation()
  {
    if (lastAnimatedView != null)
    {
      lastAnimatedView.clearAnimation();
      lastAnimatedView = null;
    }
  }

  /**
   * Takes a LaunchAnimation from message.obj and starts it on its view.
   */
  static class Animator extends Handler
  {
    public void handleMessage(Message message)
    {
      ((AnimatorHelper.LaunchAnimation)message.obj).go();
    }
  }

  private static class LaunchAnimation extends ScaleAnimation
    implements Animation.AnimationListener
  {
    /**
     * Index of this step: 0 shrinks, 1 grows to 125%, 2 settles back to 100%.
     */
    int step;
    View view;

    LaunchAnimation(View view, int step, float fromX, float toX, float fromY, float toY, float pivotX, float pivotY)
    {
      super(fromX, toX, fromY, toY, pivotX, pivotY);
      this.step = step;
      this.view = view;
    }

    public void go()
    {
      this.view.startAnimation(this);
    }

    // shrink, overshoot, then settle back to normal size in three steps
    public void onAnimationEnd(Animation animation)
    {
      // The end of step 0 builds step 1 and the end of step 1 builds step 2; when step 2 ends the
      // counter reaches 3, so the chain stops and drops its view.
      this.step = (1 + this.step);
      if (this.step == 3)
      {
        AnimatorHelper.lastAnimatedView = null;
        this.view = null;
        return;
      }
      LaunchAnimation nextAnimation = null;
      if (this.step == 1)
      {
        nextAnimation = new LaunchAnimation(this.view, this.step, 0.5F, 1.25F, 0.5F, 1.25F, this.view.getWidth() / 2, this.view.getHeight() / 2);
        nextAnimation.setDuration(75L);
        nextAnimation.setFillAfter(true);
      }
      else if (this.step == 2)
      {
        nextAnimation = new LaunchAnimation(this.view, this.step, 1.25F, 1.0F, 1.25F, 1.0F, this.view.getWidth() / 2, this.view.getHeight() / 2);
        nextAnimation.setDuration(75L);
        // The last step does not fill after, so no leftover scale stays on the view.
        nextAnimation.setFillAfter(false);
      }
      nextAnimation.setAnimationListener(nextAnimation);
      nextAnimation.setInterpolator(new AccelerateInterpolator());
      // The next step is started through the handler's message queue, not directly inside this
      // callback.
      AnimatorHelper.mDrawAgain.sendMessage(AnimatorHelper.mDrawAgain.obtainMessage(0, nextAnimation));
    }

    public void onAnimationRepeat(Animation animation)
    {
    }

    public void onAnimationStart(Animation animation)
    {
    }

    public boolean willChangeBounds()
    {
      return true;
    }

    public boolean willChangeTransformationMatrix()
    {
      return true;
    }
  }

  private static class FastAnimationSet extends AnimationSet
    implements Animation.AnimationListener
  {
    /**
     * Zoomed sets started but not yet ended; getFadeInAnimation reads it to cap how many run at
     * once.
     */
    static volatile int running = 0;

    FastAnimationSet()
    {
      super(false);
    }

    public void onAnimationEnd(Animation animation)
    {
      running--;
    }

    public void onAnimationRepeat(Animation animation)
    {
    }

    public void onAnimationStart(Animation animation)
    {
      running++;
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
