/*
 * Runs when the activity's context becomes available, and takes the state saved under one registry
 * key out of the SavedStateRegistry.
 */
package compat;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import app.dralevik.player.MainActivity;

/**
 * Consumes the state that ActivityStateProvider saved, once the activity's context is available.
 */
public final class ContextListener implements OnContextAvailableListener {

  public final MainActivity activity;

  public ContextListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onContextAvailable(Context context) {
    // Consuming removes the bundle from the registry, so a second call for the same key gets null.
    activity.getSavedStateRegistry().consumeRestoredStateForKey("androidx:appcompat");
  }
}
