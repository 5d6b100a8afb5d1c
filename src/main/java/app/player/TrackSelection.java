/*
 * Pairs an Exo track group with a track index inside that group, for later selection.
 */
package app.player;

import androidx.media3.common.TrackGroup;

public final class TrackSelection {

  public final TrackGroup trackGroup;
  public final int index;

  public TrackSelection(TrackGroup trackGroup, int index) {
    this.trackGroup = trackGroup;
    this.index = index;
  }
}
