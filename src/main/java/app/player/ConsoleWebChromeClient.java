/*
 * Forwards each page console message to logcat under one tag, with its source and line, and
 * returns true so the WebView treats it as handled.
 */
package app.player;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

/**
 * Logs the page's console messages.
 */
public final class ConsoleWebChromeClient extends WebChromeClient {

  @Override
  public boolean onConsoleMessage(ConsoleMessage message) {
    Log.d("DraleVikWeb", message.message() + " @" + message.sourceId() + ":" + message.lineNumber());
    return true;
  }
}
