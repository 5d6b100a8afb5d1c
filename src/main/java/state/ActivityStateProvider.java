/*
 * Gives the SavedStateRegistry a Bundle to store for the activity when its state is saved.
 */
package state;

import android.os.Bundle;

import androidx.savedstate.SavedStateRegistry;

import app.dralevik.player.MainActivity;

/**
 * Saves the activity's state under "androidx:appcompat": the activity keeps none, so the bundle is
 * empty.
 */
public final class ActivityStateProvider implements SavedStateRegistry.SavedStateProvider {

  public final MainActivity activity;

  public ActivityStateProvider(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public Bundle saveState() {
    // A fresh, empty Bundle each time, so nothing carries over between saves.
    return new Bundle();
  }
}
