/*
 * Boots the app under Robolectric and prints the loaded URL and device id. With a stream property
 * it also plays that stream and dumps the recorded page events. It asserts nothing and only
 * prints.
 */
package app.dralevik.player;

import app.player.PlaybackController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import player.NativeBridge;

/**
 * Starts the app in its host here: MainActivity as Android starts it, the portal page as WebView
 * loads it. With -Dstream=URL it plays that stream through DraleVikPlayer and prints each event the
 * page receives, for at most 30 seconds on the host's clock, then the tracks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class Start {

  @Test
  public void start() throws Exception {
    Shell shell = new Shell(true);
    System.out.println("loaded: " + org.robolectric.Shadows.shadowOf(shell.web).getLastLoadedUrl());
    System.out.println("device id: " + ((NativeBridge) shell.bridge("DraleVikNative")).getDuid());
    String stream = System.getProperty("stream");
    // Without a stream property the run ends after the two lines above.
    if (stream == null || stream.isEmpty()) return;
    PlaybackController player = (PlaybackController) shell.bridge("DraleVikPlayer");
    player.play(stream, "movie", 0);
    // Stops at the first ended or error event script, or after 30000 ms of looper time, which is
    // 3000 steps.
    Shell.await(() -> Shell.scripted("onEvent(\"ended\"") || Shell.scripted("onEvent(\"error\""), 30000);
    for (String script : RecordingWebView.scripts) {
      // Prints each recorded script from its onEvent( call onward.
      System.out.println("page event: " + script.substring(script.indexOf("onEvent(")));
    }
    System.out.println("tracks: " + player.getTracks());
  }
}
