/*
 * Receives libVLC player events, updates controller state and sends the same string events that
 * the Exo path uses. Every view change is posted to mainHandler through UiActionRunnable or
 * DelayedActionRunnable rather than done inline. Events from a MediaPlayer that is no longer
 * controller.vlcPlayer are dropped, so a replaced player cannot change the current session.
 */
package app.player;

import android.util.Log;

import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.MediaPlayer.Event;
import org.videolan.libvlc.interfaces.AbstractVLCEvent;

import util.BufferingFormatter;

public final class VlcEventListener implements MediaPlayer.EventListener {

  public final PlaybackController controller;
  public final MediaPlayer mediaPlayer;

  public VlcEventListener(PlaybackController controller, MediaPlayer mediaPlayer) {
    this.controller = controller;
    this.mediaPlayer = mediaPlayer;
  }

  @Override
  public void onEvent( AbstractVLCEvent abstractVLCEvent) {
    Event event = (Event) abstractVLCEvent;
    if (this.controller.vlcPlayer != this.mediaPlayer) {
      return;
    }
    switch (event.type) {
      case Event.Playing:
        this.controller.playing = true;
        this.controller.mainHandler.post(new UiActionRunnable(this, this.mediaPlayer, 0));
        Log.d("DraleVikPlayer", "vlc playing");
        this.controller.mainHandler.post(new UiActionRunnable(this, this.mediaPlayer, 1));
        // startMs is used once. It is reset to -1 before the seek is scheduled, so later Playing
        // events, such as after a pause, do not seek back again.
        long resumeMs = this.controller.startMs;
        if (resumeMs > 0) {
          this.controller.startMs = -1L;
          Log.i("DraleVikPlayer", "vlc resume to ms=" + resumeMs);
          this.controller.mainHandler.postDelayed(new DelayedActionRunnable(this, this.mediaPlayer, resumeMs, 0), 350L);
        }
        // When surfaceVisible is set, these events are skipped here and left to other code.
        if (this.controller.surfaceVisible) {
          return;
        }
        this.controller.sendEvent("buffering", "false");
        this.controller.sendEvent("playing", null);
      return;
      case Event.Paused:
      
      controller.playing = false;
      return;
      case Event.EndReached:
        controller.playing = false;
        controller.resetPlayback();
        controller.sendEvent("ended", null);
      return;
      case Event.EncounteredError:
        controller.playing = false;
        controller.resetPlayback();
        controller.sendEvent("error", "Could not open this stream — the provider refused the connection (account busy on another device or server error). Try again in a minute.");
      return;
      case Event.Buffering:
        // The buffering value is rounded and clamped to 0..100, so 123.6 becomes 100 and -2
        // becomes 0.
        int percent = Math.max(0, Math.min(100, Math.round(event.getBuffering())));
        Log.d("DraleVikPlayer", "vlc buffering=" + percent);
        if (controller.surfaceVisible) {
          if (percent >= 100) {
            // Removing the callback first keeps at most one watchdog pending. Repeated 100%
            // reports push it another 700 ms later instead of stacking it.
            controller.mainHandler.removeCallbacks(controller.watchdog);
            controller.mainHandler.postDelayed(controller.watchdog, 700);
          }
          controller.sendEvent("buffering", "1:" + percent);
        } else {
          // A full buffer is reported as "0:0". Partial values are formatted by BufferingFormatter
          // with the "1:" prefix.
          controller.sendEvent("buffering", percent >= 100 ? "0:0" : BufferingFormatter.format(percent, "1:"));
        }
        return;
      case Event.TimeChanged:
        long time = this.mediaPlayer.getTime();
        // Negative or zero time becomes 0, and a length of 0 or less is stored as 0, meaning no
        // duration is known.
        this.controller.currentTime = time <= 0 ? 0L : time;
        long length = this.mediaPlayer.getLength();
        this.controller.duration = length > 0 ? length : 0L;
        this.controller.playing = this.mediaPlayer.isPlaying();
        this.controller.sendEvent("time", String.valueOf(this.controller.currentTime));
        return;
      case Event.LengthChanged:
        long lengthChanged = event.getLengthChanged();
        // Non-positive lengths are ignored, so a known duration is never overwritten with zero.
        if (lengthChanged > 0) {
          this.controller.duration = lengthChanged;
          return;
        }
        return;
      case Event.ESAdded:
        this.controller.mainHandler.post(new UiActionRunnable(this, this.mediaPlayer, 2));
        return;
      case Event.Vout:
        int voutCount = event.getVoutCount();
        // A zero or negative vout count means no video output, so the cover stays up and no
        // playing state is sent.
        if (voutCount <= 0) return;
        Log.d("DraleVikPlayer", "vlc vout=" + voutCount);
        this.controller.mainHandler.post(new UiActionRunnable(this, this.mediaPlayer, 3));
        if (this.controller.surfaceVisible) return;
        this.controller.sendEvent("buffering", "false");
        this.controller.sendEvent("playing", null);
      break;
    }
  }
}
