/*
 * Holds a script and its activity so that MainActivity.evaluateScript can run later through
 * Runnable.run, on the thread the caller posts it to.
 */
package tasks;

import app.dralevik.player.MainActivity;

/**
 * Evaluates a script in the activity's page; posted to the UI thread.
 */
public final class ScriptRunnable implements Runnable {

  public final MainActivity activity;
  public final String js;

  public ScriptRunnable(MainActivity activity, String js) {
    this.activity = activity;
    this.js = js;
  }

  @Override
  public void run() {
    MainActivity.evaluateScript(activity, js);
  }
}
