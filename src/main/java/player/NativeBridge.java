/*
 * Exposes two page calls, each gated on MainActivity.trustedCaller. getDuid answers at once on the
 * calling thread. installUpdate starts a thread that downloads the APK into the cache directory
 * and then calls MainActivity.installUpdate; every failure there becomes an updateError event for
 * the page. The tests show the id persisted in a file, and the install waiting for permission
 * before the installer intent is sent.
 */
package player;

import android.webkit.JavascriptInterface;

import app.dralevik.player.MainActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The page's DraleVikNative object: the device id and the update install. Every call is refused
 * unless the current page is trusted.
 */
public final class NativeBridge {

  public final MainActivity activity;

  public NativeBridge(MainActivity activity) {
    this.activity = activity;
  }

  @JavascriptInterface
  public String getDuid() {
    // A refused caller gets null, the same value the page would see with no id.
    if (!MainActivity.trustedCaller(activity)) return null;
    return MainActivity.deviceDuid(activity);
  }

  /** Downloads the APK on a background thread, then hands it to the installer. */
  @JavascriptInterface
  public void installUpdate(String apkUrl) {
    if (!MainActivity.trustedCaller(activity)) return;
    // The JavaScript call returns at once; the download and install run on the named thread.
    new Thread(() -> download(apkUrl), "DraleVikUpdate").start();
  }

  private void download(String apkUrl) {
    try {
      HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
      try {
        int code = conn.getResponseCode();
        // Any status other than 200 fails, and the tests show a 404 reaching the page as
        // "download: HTTP 404".
        if (code != 200) throw new IOException("HTTP " + code);
        File dir = new File(activity.getCacheDir(), "updates");
        dir.mkdirs();
        // Every download writes the same file under cache/updates, replacing the previous one.
        File apk = new File(dir, "update.apk");
        try (InputStream in = conn.getInputStream()) {
          Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        MainActivity.installUpdate(activity, apk);
      } finally {
        // The connection is closed on every path, including after the install hand-off has thrown.
        conn.disconnect();
      }
    } catch (Exception e) {
      MainActivity.postUpdate(activity, "updateError", "download: " + e.getMessage());
    }
  }
}
