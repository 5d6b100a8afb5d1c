/*
 * Robolectric tests of MainActivity's shell: the views it stacks, the portal served from assets,
 * bridges that answer only after the portal page starts, remote keys turned into page scripts,
 * focus, and release on destroy. Each test builds a fresh Shell.
 */
package app.dralevik.player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import app.player.PlaybackController;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import player.NativeBridge;

/**
 * RecordingWebView must be listed here, or the scripts and focus counts these tests read stay
 * empty.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ShellTest {

  @Test
  public void startShowsThePortalOverAnInvisiblePlayer() {
    Shell shell = new Shell(false);
    ViewGroup root = (ViewGroup) shell.web.getParent();
    PlaybackController player = (PlaybackController) shell.bridge("DraleVikPlayer");
    // The player's root sits at index 0, so it is drawn beneath the WebView at index 1.
    assertSame(player.root, root.getChildAt(0));
    assertSame(shell.web, root.getChildAt(1));
    assertEquals(View.INVISIBLE, player.root.getVisibility());
    assertTrue(shell.bridge("DraleVikNative") instanceof NativeBridge);
    assertNotNull(shell.bridge("DraleVikKeys"));
    assertEquals(Shell.PORTAL, shadowOf(shell.web).getLastLoadedUrl());
  }

  @Test
  public void portalIsServedFromAssets() throws Exception {
    Shell shell = new Shell(true);
    WebResourceResponse page = intercept(shell, Shell.PORTAL);
    assertEquals("text/html", page.getMimeType());
    String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(html.contains("DraleVikPlayerEvents"));
    // A missing file under the portal path gives a 404 response, not null.
    assertEquals(404, intercept(shell, "https://appassets.androidplatform.net/assets/web-core/none.js").getStatusCode());
    // Null for another host or another path leaves WebView to fetch the request itself.
    assertNull(intercept(shell, "https://example.org/assets/web-core/index.html"));
    assertNull(intercept(shell, "https://appassets.androidplatform.net/other/index.html"));
  }

  @Test
  public void bridgesAnswerOnlyTheTrustedPortal() throws Exception {
    Shell shell = new Shell(false);
    NativeBridge nativeBridge = (NativeBridge) shell.bridge("DraleVikNative");
    PlaybackController player = (PlaybackController) shell.bridge("DraleVikPlayer");
    assertNull(nativeBridge.getDuid());
    // A host that only begins with the portal's host is not trusted.
    shell.pageStarted("https://appassets.androidplatform.net.example.org/assets/web-core/index.html");
    assertNull(nativeBridge.getDuid());
    assertNull(player.getTracks());
    // This play comes from an untrusted page, and after 50 ms of looper time the player still has
    // no url.
    player.play("http://127.0.0.1:9/a.wav", "movie", 0);
    Shell.await(() -> false, 50);
    assertNull(player.url);
    shell.pageStarted(Shell.PORTAL);
    assertNotNull(nativeBridge.getDuid());
    assertEquals("[]", player.getTracks());
  }

  @Test
  public void remoteKeysReachThePage() {
    Shell shell = new Shell(true);
    String back = "Remote.onAction('back')";
    // The back key is consumed and sent to the page as a back action rather than closing the
    // activity.
    assertTrue(shell.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    assertEquals(1, Shell.count(back));
    shell.activity.onBackPressed();
    assertEquals(2, Shell.count(back));
    assertFalse(shell.activity.isFinishing());
    // Up is consumed but adds no script, while volume is left to the system.
    assertTrue(shell.activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
    assertFalse(shell.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    // This means the two back actions are the only scripts evaluated since this Shell started.
    assertEquals(2, RecordingWebView.scripts.size());
  }

  @Test
  public void regainedFocusGoesToTheWebView() {
    Shell shell = new Shell(true);
    // Reset because the counter is static and setup may already have requested focus.
    RecordingWebView.focusRequests = 0;
    shell.activity.onWindowFocusChanged(false);
    assertEquals(0, RecordingWebView.focusRequests);
    shell.activity.onWindowFocusChanged(true);
    assertEquals(1, RecordingWebView.focusRequests);
  }

  @Test
  public void destroyReleasesPlayersAndWebView() throws Exception {
    Shell shell = new Shell(true);
    PlaybackController player = (PlaybackController) shell.bridge("DraleVikPlayer");
    player.play("http://127.0.0.1:9/a.wav", "live", 0);
    Shell.await(() -> player.url != null, 100);
    // Switches the player to VLC so that there are VLC objects to release.
    PlaybackController.fallbackToVlc(player);
    // Kept before destroy because destroy sets player.vlc to null, as asserted below.
    org.videolan.libvlc.MediaPlayer vlcPlayer = player.vlcPlayer;
    org.videolan.libvlc.LibVLC vlc = player.vlc;
    shell.controller.pause().stop().destroy();
    assertFalse(player.mainHandler.hasCallbacks(player.progressPoller));
    assertTrue(vlcPlayer.released);
    assertTrue(vlc.released);
    assertNull(player.vlc);
    assertTrue(player.exoPlayer.isReleased());
    assertTrue(shadowOf(shell.web).wasDestroyCalled());
    // Drains whatever is still posted on the main looper, which must run without failing after
    // release.
    shadowOf(getMainLooper()).idle();
  }

  /**
   * Builds a main-frame GET with no headers and hands it to the WebView client as WebView would.
   */
  private static WebResourceResponse intercept(Shell shell, String url) {
    WebResourceRequest request = new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
    return shadowOf(shell.web).getWebViewClient().shouldInterceptRequest(shell.web, request);
  }
}
