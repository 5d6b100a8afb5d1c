/*
 * Runs one deferred step on the main handler. Action 0 is the delayed resume seek that
 * VlcEventListener schedules 350 ms after VLC starts playing. It carries its data in final fields
 * so the step can be queued and run later without touching shared state until it runs.
 */
package app.player;

import androidx.media3.exoplayer.video.VideoRendererEventListener;

import org.videolan.libvlc.MediaPlayer;

/**
 * Deferred task. Action 0 seeks a VLC player to time; any other action reports target to the
 * EventDispatcher owner as its rendered first frame.
 */
public final class DelayedActionRunnable implements Runnable {

  public final int action;
  public final Object owner;
  public final Object target;
  public final long time;

  public DelayedActionRunnable(Object owner, Object target, long time, int action) {
    this.action = action;
    this.owner = owner;
    this.target = target;
    this.time = time;
  }

  @Override
  public void run() {
      // Action 0 expects owner to be a VlcEventListener and target a libVLC MediaPlayer. Any other
      // action expects owner to be an EventDispatcher, and a mismatch fails at the cast.
      switch (this.action) {
          case 0:
              VlcEventListener vlcEventListener = (VlcEventListener) this.owner;
              MediaPlayer mediaPlayer = (MediaPlayer) this.target;
              // By the time the delay ends, VLC may have been turned off or replaced by a new
              // player. Seeking only when this exact instance is still current keeps a stale seek
              // from landing on a newer stream.
              if (vlcEventListener.controller.vlcActive && vlcEventListener.controller.vlcPlayer == mediaPlayer) {
                  try {
                      mediaPlayer.setTime(this.time);
                  } catch (Exception e) {
                  }
              }
              break;
          default:
              ((VideoRendererEventListener.EventDispatcher) this.owner).renderedFirstFrame(this.target);
              break;
      }
  }
}
