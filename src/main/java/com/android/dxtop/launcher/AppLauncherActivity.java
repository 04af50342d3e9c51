/*
 * Brief activity that asks the system to bring this package's Launcher home activity to the front,
 * logs, finishes and kills its own process. A failed launch does not stop this exit. The other
 * lifecycle callbacks are each passed to Kiwi after the platform call. Activity results and
 * dialogs go to Kiwi first and fall back to the platform only when Kiwi does not handle them.
 */
package com.android.dxtop.launcher;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;

import com.amazon.android.Kiwi;

public class AppLauncherActivity extends Activity
{
  private void launchDxTop(AppLauncherActivity activity)
  {
    ComponentName component = new ComponentName("com.android.dxtop.launcher", "com.android.dxtop.launcher.Launcher");
    Intent intent = new Intent("android.intent.action.MAIN");
    // Together these flags reuse a Launcher already at the top, clear the activities above it and
    // reset its task if needed.
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
    intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    intent.addCategory("android.intent.category.HOME");
    intent.setComponent(component);
    // startActivityIfNeeded launches only when a new instance is actually required.
    activity.startActivityIfNeeded(intent, 0);
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (!Kiwi.onActivityResult(this, requestCode, resultCode, data))
      super.onActivityResult(requestCode, resultCode, data);
  }

  public void onCreate(Bundle bundle)
  {
    onCreateAppLauncherActivity(bundle);
    Kiwi.onCreate(this, true);
  }

  public void onCreateAppLauncherActivity(Bundle bundle)
  {
    super.onCreate(bundle);
    try
    {
      launchDxTop(this);
    }
    catch (Throwable ignored)
    {
      // a failed launch is ignored; this activity exits either way
    }
    Log.i("dxTop", "AppLauncherActivity launching dxTop home");
    finish();
    // The process is killed right after finish, taking this activity down with it.
    Process.killProcess(Process.myPid());
  }

  public Dialog onCreateDialog(int id)
  {
    Dialog dialog = Kiwi.onCreateDialog(this, id);
    if (dialog != null)
      return dialog;
    return super.onCreateDialog(id);
  }

  public void onDestroy()
  {
    super.onDestroy();
    Kiwi.onDestroy(this);
  }

  public void onPause()
  {
    super.onPause();
    Kiwi.onPause(this);
  }

  public void onResume()
  {
    super.onResume();
    Kiwi.onResume(this);
  }

  public void onStart()
  {
    super.onStart();
    Kiwi.onStart(this);
  }

  public void onStop()
  {
    super.onStop();
    Kiwi.onStop(this);
  }
}
