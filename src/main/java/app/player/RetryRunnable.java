/*
 * Holds one delayed ExoPlayer reopen, with the URL and resume position taken when it was
 * scheduled, and checks at run time that it still applies.
 */
package app.player;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;

/**
 * Reopens target in ExoPlayer, at resumePos when it was seekable, unless the controller has moved
 * to another URL or to libVLC meanwhile.
 */
public final class RetryRunnable implements Runnable {

  public final PlayerListener listener;
  public final String target;
  public final boolean wasSeekable;
  public final long resumePos;

  public RetryRunnable(PlayerListener listener, String target, boolean wasSeekable, long resumePos) {
    this.listener = listener;
    this.target = target;
    this.wasSeekable = wasSeekable;
    this.resumePos = resumePos;
  }

  @Override
  public void run() {
    PlaybackController controller = listener.controller;
    // A stop (url null), a new play with another URL, or a switch to libVLC since scheduling turns
    // this into a no-op.
    if (!target.equals(controller.url) || controller.vlcActive) {
      return;
    }
    ExoPlayer player = controller.exoPlayer;
    // A stream that was not seekable is reopened with C.TIME_UNSET, so ExoPlayer picks its default
    // start position instead of the old position.
    player.setMediaItem(MediaItem.fromUri(target), wasSeekable ? resumePos : C.TIME_UNSET);
    player.prepare();
    player.play();
  }
}
