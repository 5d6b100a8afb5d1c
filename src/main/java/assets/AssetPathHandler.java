/*
 * Answers a relative path with a stream from the activity's assets, and turns any failure to open
 * it into a 404 response.
 */
package assets;

import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.net.URLConnection;

import sources.ActivityAssetSource;

/**
 * Serves a path from the APK's assets, with the MIME type its file name implies; a missing asset
 * answers 404.
 */
public final class AssetPathHandler {

  /**
   * Must be set before handle is called.
   */
  public ActivityAssetSource source;

  public WebResourceResponse handle(String path) {
    try {
      // An unrecognised extension gives no MIME type; the encoding is left unset as well.
      return new WebResourceResponse(URLConnection.guessContentTypeFromName(path), null, source.open(path));
    } catch (IOException e) {
      // Any IOException, not only a missing file, becomes this 404.
      return new WebResourceResponse("text/plain", null, 404, "Not Found", null, null);
    }
  }
}
