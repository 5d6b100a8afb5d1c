/*
 * Opens a path from the assets of the activity set on it.
 */
package sources;

import android.app.Activity;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens files from the activity's assets.
 */
public final class ActivityAssetSource {

  /**
   * Must be set before open is called.
   */
  public Activity activity;

  public InputStream open(String path) throws IOException {
    return activity.getAssets().open(path);
  }
}
