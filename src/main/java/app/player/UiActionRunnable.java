/*
 * Runs VLC-related UI changes on the main handler for VlcEventListener. Each action acts only if
 * the posting MediaPlayer is still controller.vlcPlayer, so work queued for a replaced player does
 * nothing. Action 0 comes from Playing, actions 1 and 2 from Playing and ESAdded, and 3 from Vout.
 */
package app.player;

import android.view.View;

import org.videolan.libvlc.MediaPlayer;

public final class UiActionRunnable implements Runnable {

  public final int action;
  public final VlcEventListener listener;
  public final MediaPlayer mediaPlayer;

  public UiActionRunnable(VlcEventListener listener, MediaPlayer mediaPlayer, int action) {
    this.action = action;
    this.listener = listener;
    this.mediaPlayer = mediaPlayer;
  }

  @Override
  public void run() {
      switch (this.action) {
          case 0:
              if (listener.controller.vlcPlayer == mediaPlayer) {
                  // Both the VLC layout and the root are made visible, so the VLC surface can be
                  // seen once playback starts.
                  listener.controller.vlcLayout.setVisibility(View.VISIBLE);
                  listener.controller.root.setVisibility(View.VISIBLE);
              }
              break;
          case 1:
          case 2:
              if (listener.controller.vlcPlayer == mediaPlayer) {
                  listener.controller.refreshVlcTracks(mediaPlayer);
              }
              break;
          default:
              if (listener.controller.vlcPlayer == mediaPlayer) {
                  // This branch takes action 3 and any other value: the cover is hidden once VLC
                  // has a video output.
                  listener.controller.cover.setVisibility(View.GONE);
              }
              break;
      }
  }
}
