package com.android.dxtop.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompleteReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // Starts the launcher with a home-category intent marked with boot=true. NEW_TASK is set
    // because a receiver context has no task of its own.
    Intent launcherIntent = new Intent(context, Launcher.class);
    launcherIntent.addCategory(Intent.CATEGORY_HOME);
    launcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    launcherIntent.putExtra("boot", true);
    context.startActivity(launcherIntent);
  }
}
