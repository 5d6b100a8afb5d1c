package app.player;

import android.view.View;

import org.videolan.libvlc.MediaPlayer;

/**
 * Main-thread UI step for a VLC event. Action 0 shows the VLC views, 1 and 2 refresh tracks, and
 * any other action hides the cover.
 */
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
              VlcEventListener vlcEventListener = this.listener;
              MediaPlayer mediaPlayer = this.mediaPlayer;
              // Each branch does nothing if the controller has since switched to another VLC
              // player.
              if (vlcEventListener.controller.vlcPlayer == mediaPlayer) {
                  vlcEventListener.controller.vlcLayout.setVisibility(View.VISIBLE);
                  vlcEventListener.controller.root.setVisibility(View.VISIBLE);
              }
              break;
          case 1:
          case 2:
              VlcEventListener vlcEventListener2 = this.listener;
              MediaPlayer mediaPlayer2 = this.mediaPlayer;
              if (vlcEventListener2.controller.vlcPlayer == mediaPlayer2) {
                  vlcEventListener2.controller.refreshVlcTracks(mediaPlayer2);
              }
              break;
          default:
              VlcEventListener vlcEventListener3 = this.listener;
              MediaPlayer mediaPlayer3 = this.mediaPlayer;
              if (vlcEventListener3.controller.vlcPlayer == mediaPlayer3) {
                  vlcEventListener3.controller.coverB.setVisibility(View.GONE);
              }
              break;
      }
  }
}
