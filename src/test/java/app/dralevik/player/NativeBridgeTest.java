/*
 * Runs NativeBridge inside a Robolectric shell activity whose WebView is shadowed by
 * RecordingWebView, so scripts sent to the page can be inspected. One test checks that getDuid
 * creates an id once, stores it in the files directory and reads a stored id back. The other
 * serves an APK from a local HTTP server and follows installUpdate through the permission screen,
 * the install intent and the error events.
 */
package app.dralevik.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import player.NativeBridge;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class NativeBridgeTest {

  @Test
  public void deviceIdIsMintedOnceAndPersisted() throws Exception {
    Shell shell = new Shell(true);
    // The object the shell exposes to the page as DraleVikNative.
    NativeBridge bridge = (NativeBridge) shell.bridge("DraleVikNative");
    String id = bridge.getDuid();
    // A second call must return the same id, and the file must hold exactly that id.
    assertTrue(id.startsWith("dralevik-"));
    assertEquals(id, bridge.getDuid());
    File file = new File(shell.activity.getFilesDir(), "dralevik.duid");
    assertEquals(id, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

    // A fresh shell reading a file written by hand gets its content back without the trailing
    // newline.
    Shell next = new Shell(true);
    Files.write(file.toPath(), "dralevik-kept\n".getBytes(StandardCharsets.UTF_8));
    assertEquals("dralevik-kept", ((NativeBridge) next.bridge("DraleVikNative")).getDuid());
  }

  @Test
  public void updateIsDownloadedAndInstalled() throws Exception {
    // A local HTTP server; every handler below must answer and close its exchange.
    HttpServer server = Shell.serve();
    server.createContext("/app.apk", exchange -> {
      // The declared length, 4, must match the body, and the saved APK is later checked against
      // it.
      exchange.sendResponseHeaders(200, 4);
      exchange.getResponseBody().write(new byte[] {'P', 'K', 3, 4});
      exchange.close();
    });
    try {
      Shell shell = new Shell(true);
      NativeBridge bridge = (NativeBridge) shell.bridge("DraleVikNative");
      ShadowActivity activity = shadowOf(shell.activity);

      // Without install permission the settings screen opens and the install waits for resume.
      bridge.installUpdate(Shell.url(server, "/app.apk"));
      // The download runs on its own thread, so the check polls for up to 5 s.
      assertTrue(Shell.await(() -> activity.peekNextStartedActivity() != null, 5000));
      Intent settings = activity.getNextStartedActivity();
      // Without install permission, the app first opens the unknown-sources settings screen for
      // its own package.
      assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
      assertEquals("package:app.dralevik.player", settings.getDataString());

      shadowOf(shell.activity.getPackageManager()).setCanRequestPackageInstalls(true);
      // Granting permission and cycling pause and resume lets the waiting install go ahead.
      shell.controller.pause().resume();
      Shell.await(() -> activity.peekNextStartedActivity() != null, 1000);
      Intent install = activity.getNextStartedActivity();
      assertNotNull(install);
      assertEquals(Intent.ACTION_VIEW, install.getAction());
      // The APK is shared through a content URI with a read grant and the APK MIME type, not as a
      // file path.
      assertEquals("content", install.getData().getScheme());
      assertEquals("app.dralevik.player.updates", install.getData().getAuthority());
      assertEquals("application/vnd.android.package-archive", install.getType());
      assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
      File apk = new File(shell.activity.getCacheDir(), "updates/update.apk");
      assertEquals(4, apk.length());

      // A 404 and a malformed URL must each reach the page as an updateError event.
      bridge.installUpdate(Shell.url(server, "/missing.apk"));
      assertTrue(Shell.await(() -> Shell.scripted("onEvent('updateError','download: HTTP 404')"), 5000));
      bridge.installUpdate("not a url");
      assertTrue(Shell.await(() -> Shell.scripted("onEvent('updateError','download: no protocol"), 5000));
    } finally {
      // Stopped in finally so the port is freed even when an assertion fails.
      server.stop(0);
    }
  }
}
