package tasks;

import app.dralevik.player.MainActivity;

/**
 * Evaluates a script in the activity's page; posted to the UI thread.
 */
public final class ScriptRunnable implements Runnable {

  public final MainActivity activity;
  public final int variant;
  public final String js;

  public ScriptRunnable(MainActivity activity, int variant, String js) {
    this.activity = activity;
    this.variant = variant;
    this.js = js;
  }

  @Override
  public void run() {
    MainActivity.evaluateScript(activity, js);
  }
}
