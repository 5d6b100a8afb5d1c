/*
 * Shadows WebView for tests that list it in their config. Both statics are shared by every WebView
 * and every test, so Shell clears the scripts on start and tests reset the focus count themselves.
 */
package app.dralevik.player;

import android.graphics.Rect;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView keeps only the last script it evaluated and takes no focus; this keeps
 * every script, in order, and counts focus requests.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
  /**
   * Copy-on-write, so Shell can stream over it while scripts are still being added.
   */
  public static final List<String> scripts = new CopyOnWriteArrayList<>();
  public static int focusRequests;

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    scripts.add(script);
    super.evaluateJavascript(script, callback);
  }

  @Implementation
  protected boolean requestFocus(int direction, Rect previouslyFocusedRect) {
    focusRequests++;
    return true;
  }
}
