/*
 * Runs one of two outcomes for a PlayerListener, reading the controller through the listener only
 * when it runs: action 0 clears the playing flag and reports an error to the page, any other
 * action hands the controller to fallbackToVlc.
 */
package app.player;

/**
 * Main-thread step for a PlayerListener decision. Action 0 reports that no decoder can play the
 * stream; any other action switches to libVLC.
 */
public final class PlayerActionRunnable implements Runnable {

  public final PlayerListener listener;
  public final int action;

  public PlayerActionRunnable(PlayerListener listener, int action) {
    this.listener = listener;
    this.action = action;
  }

  @Override
  public void run() {
    PlaybackController controller = listener.controller;
    if (action == 0) {
      // Cleared before the event is sent, so a page that calls isPlaying in its error handler sees
      // false.
      controller.playing = false;
      controller.sendEvent("error", "No decoder on this device can play this stream.");
    } else {
      PlaybackController.fallbackToVlc(controller);
    }
  }
}
