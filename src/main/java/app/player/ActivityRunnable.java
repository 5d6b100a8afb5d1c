/*
 * Wraps an activity, an intent and an action code so that one of two static MainActivity launch
 * helpers can run later through Runnable.run, on whatever thread the caller posts it to.
 */
package app.player;

import android.content.Intent;

import app.dralevik.player.MainActivity;

/**
 * Starts an intent on the UI thread. Action 0 starts an activity, any other action the package
 * installer.
 */
public final class ActivityRunnable implements Runnable {

  public final MainActivity activity;
  public final Intent intent;
  /**
   * Only 0 picks launchActivityIntent; every other value, negative ones included, picks
   * launchInstallerIntent.
   */
  public final int action;

  public ActivityRunnable(MainActivity activity, Intent intent, int action) {
    this.activity = activity;
    this.intent = intent;
    this.action = action;
  }

  @Override
  public void run() {
    if (action == 0) {
      MainActivity.launchActivityIntent(activity, intent);
    } else {
      MainActivity.launchInstallerIntent(activity, intent);
    }
  }
}
