/*
 * Builds and sets up MainActivity through Robolectric, finds its WebView and drives that view's
 * client and bridges as a real WebView would. Tests then pump the main looper with await and
 * inspect what RecordingWebView recorded. Static helpers serve a local WAV over HTTP.
 */
package app.dralevik.player;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as Android does and lets its page load as WebView would; test helpers. */
public final class Shell {
  public static final String PORTAL = "https://appassets.androidplatform.net/assets/web-core/index.html";

  public final ActivityController<MainActivity> controller;
  public final MainActivity activity;
  public final WebView web;

  public Shell(boolean pageStarted) {
    // Cleared before setup because the list is static and would still hold the previous test's
    // scripts.
    RecordingWebView.scripts.clear();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    web = findWeb((ViewGroup) activity.getWindow().getDecorView());
    // Without this no page has started, and the bridges return null, as ShellTest shows.
    if (pageStarted) pageStarted(PORTAL);
  }

  /**
   * Depth-first search of the view tree that returns the first WebView met, or null if there is
   * none.
   */
  private static WebView findWeb(ViewGroup group) {
    for (int i = 0; i < group.getChildCount(); i++) {
      View child = group.getChildAt(i);
      if (child instanceof WebView) return (WebView) child;
      if (child instanceof ViewGroup) {
        WebView found = findWeb((ViewGroup) child);
        if (found != null) return found;
      }
    }
    return null;
  }

  public void pageStarted(String url) {
    // Calls the client's onPageStarted directly with no favicon, which is how a test chooses the
    // origin the app sees.
    shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
  }

  public Object bridge(String name) {
    return shadowOf(web).getJavascriptInterface(name);
  }

  /**
   * Runs the main looper in 10 ms steps until done says so or maxMs have passed on its clock; each
   * step also waits 2 ms for the app's other threads.
   */
  public static boolean await(BooleanSupplier done, long maxMs) throws InterruptedException {
    // With maxMs 50 this checks done at most five times and advances the looper clock 50 ms, while
    // only about 10 ms of real sleep passes.
    for (long t = 0; t < maxMs; t += 10) {
      if (done.getAsBoolean()) return true;
      shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
      Thread.sleep(2);
    }
    // One last check after the final step, so a condition met during that step still counts.
    return done.getAsBoolean();
  }

  public static boolean scripted(String part) {
    return RecordingWebView.scripts.stream().anyMatch(s -> s.contains(part));
  }

  public static long count(String part) {
    return RecordingWebView.scripts.stream().filter(s -> s.contains(part)).count();
  }

  /** A local HTTP server: /tone.wav is a one-minute 8 kHz mono WAV, /range answers 416. */
  public static HttpServer serve() throws Exception {
    // 480000 samples at 8000 Hz is 60 seconds, which is 960000 data bytes after a 44-byte header.
    byte[] wav = wav(480000);
    // Port 0 asks the system for a free port, which url reads back.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/tone.wav", exchange -> {
      exchange.getResponseHeaders().add("Content-Type", "audio/wav");
      exchange.sendResponseHeaders(200, wav.length);
      exchange.getResponseBody().write(wav);
      exchange.close();
    });
    server.createContext("/range", exchange -> {
      exchange.sendResponseHeaders(416, -1);
      exchange.close();
    });
    server.start();
    return server;
  }

  public static String url(HttpServer server, String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  private static byte[] wav(int samples) {
    ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
    // The RIFF size counts everything after its own eight bytes: 36 header bytes plus the data.
    b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
    // PCM format 1, one channel, 8000 Hz, byte rate 16000 (8000 × 2 bytes), block align 2 and 16
    // bits per sample.
    b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
        .putShort((short) 2).putShort((short) 16);
    b.put("data".getBytes()).putInt(samples * 2);
    // A step of 1/4 radian per sample gives a period of about 25 samples, near 318 Hz, at about a
    // quarter of full scale.
    for (int i = 0; i < samples; i++) b.putShort((short) (Math.sin(i / 4.0) * 8000));
    return b.array();
  }
}
