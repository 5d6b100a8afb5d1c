/*
 * Turns ExoPlayer callbacks into controller state and string events such as "playing",
 * "buffering", "ended", "error" and "time". On an error it picks one path: a single libVLC
 * fallback, a delayed retry, or an error report. onTracksChanged also does two jobs. It can start
 * a libVLC fallback for tracks the device cannot decode well, and it rebuilds the audio and text
 * track lists plus their JSON for later selection. The controller fields retryCount, fallbackUsed,
 * loading and url tie these paths together and are shared with the VLC side.
 */
package app.player;

import android.util.Log;
import android.view.View;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.Tracks;
import androidx.media3.common.text.Cue;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlayerListener implements Player.Listener {

  public final PlaybackController controller;
  public final ExoPlayer player;

  public PlayerListener(PlaybackController controller, ExoPlayer player) {
    this.controller = controller;
    this.player = player;
  }

  @Override
  public void onIsPlayingChanged(boolean isPlaying) {
    Log.d(
        "DraleVikPlayer",
        "isPlaying="
            + isPlaying
            + " state="
            + player.getPlaybackState()
            + " pwr="
            + player.getPlayWhenReady());
    // A confirmed play resets retryCount. The retry budget therefore counts consecutive failures,
    // not failures over the whole session.
    controller.playing = isPlaying;
    if (isPlaying) {
      controller.retryCount = 0;
      controller.sendEvent("playing", null);
    }
  }

  @Override
  public void onPlaybackStateChanged(int state) {
    Log.d(
        "DraleVikPlayer",
        "state="
            + state
            + " pwr="
            + player.getPlayWhenReady()
            + " playing="
            + player.isPlaying()
            + " pos="
            + player.getCurrentPosition());
    if (state == Player.STATE_ENDED) {
      controller.sendEvent("ended", null);
    } else if (state == Player.STATE_BUFFERING) {
      controller.sendEvent("buffering", "true");
    } else if (state == Player.STATE_READY) {
      // Reaching READY means any pending start position has been applied, so it is cleared to -1.
      controller.pendingStartMs = -1;
      controller.sendEvent("playing", null);
      controller.sendEvent("buffering", "false");
    }
  }

  @Override
  public void onPlayerError(PlaybackException error) {
    Log.e(
        "DraleVikPlayer",
        "player error code=" + error.errorCode + " msg=" + error.getMessage(),
        error);
    int code = error.errorCode;
    // Decoder (4xxx) and audio track (5xxx) failures.
    boolean fatalCodec =
        code == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
            || code == PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED
            || code == PlaybackException.ERROR_CODE_DECODING_FAILED
            || code == PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES
            || code == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED
            || code == PlaybackException.ERROR_CODE_DECODING_RESOURCES_RECLAIMED
            || code == PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED
            || code == PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED
            || code == PlaybackException.ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED
            || code == PlaybackException.ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED;
    // A codec or audio-sink failure gets one libVLC attempt, guarded by fallbackUsed. If that is
    // used up or there is no url, it is handed to PlayerActionRunnable action 0 on the main
    // handler instead of the retry path.
    if (fatalCodec) {
      if (!controller.fallbackUsed && controller.url != null) {
        Log.i("DraleVikPlayer", "fatal codec -> libVLC fallback url=" + controller.url);
        PlaybackController.fallbackToVlc(controller);
        return;
      }
      controller.mainHandler.post(new PlayerActionRunnable(this, 0));
      return;
    }
    // Only the first HTTP status error in the cause chain is looked at.
    Throwable http416 = null;
    Throwable cause = error;
    // The walk stops at the first InvalidResponseCodeException whatever its code. A 404 wrapping a
    // 416 therefore still counts as non-416 and moves on to the retry check.
    while (cause != null) {
      if (cause instanceof HttpDataSource.InvalidResponseCodeException e) {
        if (e.responseCode == 416) {
          http416 = e;
        }
        break;
      }
      cause = cause.getCause();
    }
    if (http416 != null) {
      // Provider denied the range request: switch to libVLC once, otherwise report the error.
      if (!controller.fallbackUsed && controller.url != null) {
        Log.i("DraleVikPlayer", "HTTP 416 -> libVLC fallback url=" + controller.url);
        PlaybackController.fallbackToVlc(controller);
        return;
      }
      controller.playing = false;
      controller.sendEvent("error", "The provider rejected the byte range for this movie.");
      return;
    }
    boolean retryable =
        code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
            || code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
            || code == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
            || code == PlaybackException.ERROR_CODE_IO_UNSPECIFIED
            || code == PlaybackException.ERROR_CODE_UNSPECIFIED;
    // Allows at most three retries. The delay index is min(retryCount - 1, 2), so retries 1, 2 and
    // 3 use RETRY_DELAYS_MS[0], [1] and [2]; the clamp keeps the index inside a three-entry table.
    if (controller.url != null && controller.retryCount < 3 && retryable) {
      controller.retryCount += 1;
      String target = controller.url;
      // The position and seekability are captured now, when the error happens. That way the retry
      // resumes from where playback failed, even if controller state changes before the delayed
      // runnable fires.
      final long resumePos = controller.currentTime;
      final boolean wasSeekable = "movie".equals(controller.kind) || "series".equals(controller.kind);
      controller.mainHandler.postDelayed(
          new RetryRunnable(this, target, wasSeekable, resumePos),
          PlaybackController.RETRY_DELAYS_MS[Math.min(controller.retryCount - 1, 2)]);
      return;
    }
    // This is reached for non-retryable codes, for exhausted retries, or when there is no url. The
    // fallback message covers errors whose getMessage() is null.
    controller.playing = false;
    controller.sendEvent("error", error.getMessage() == null ? "playback error" : error.getMessage());
  }

  @Override
  public void onRenderedFirstFrame() {
    Log.d("DraleVikPlayer", "rendered first frame");
    // While VLC is active, its own Vout handling hides the cover, so Exo's first frame is ignored
    // then.
    if (!controller.vlcActive) controller.cover.setVisibility(View.GONE);
  }

  @Override
  public void onTracksChanged(Tracks tracks) {
    boolean needVlc = false;
    Iterator<Tracks.Group> it = tracks.getGroups().listIterator();
    while (it.hasNext()) {
      Tracks.Group group = it.next();
      // This pass only logs and decides on a fallback. needVlc is set when MPEG-2 video has no
      // decoder or only one whose description ends in "[sw]", or when AC-3/E-AC-3 audio has no
      // decoder at all.
      for (int i = 0; i < group.length; i++) {
        Format format = group.getTrackFormat(i);
        String decoder = PlaybackController.describeDecoder(format.width, format.height, format.sampleMimeType);
        Log.d(
            "DraleVikPlayer",
            "track type="
                + group.getType()
                + " mime="
                + format.sampleMimeType
                + " "
                + format.width
                + "x"
                + format.height
                + " ch="
                + format.channelCount
                + " fps="
                + format.frameRate
                + " decoder="
                + decoder);
        if ("video/mpeg2".equals(format.sampleMimeType) && (decoder.equals("none") || decoder.endsWith("[sw]"))) needVlc = true;
        if (("audio/ac3".equals(format.sampleMimeType) || "audio/eac3".equals(format.sampleMimeType)) && decoder.equals("none")) needVlc = true;
      }
    }
    // The lists are rebuilt from scratch on each change. If an exception escapes partway through,
    // the lists may be partly filled while tracksJson keeps its old value.
    if (!controller.vlcActive) {
      // Publish the audio and text tracks as JSON and remember their groups for later selection.
      try {
        JSONArray array = new JSONArray();
        controller.audioTracks.clear();
        controller.textTracks.clear();
        Iterator<Tracks.Group> audioGroups = tracks.getGroups().listIterator(0);
        int audioIndex = 0;
        while (audioGroups.hasNext()) {
          Tracks.Group group = audioGroups.next();
          if (group.getType() != C.TRACK_TYPE_AUDIO) {
            continue;
          }
          TrackGroup mediaTrackGroup = group.getMediaTrackGroup();
          for (int i = 0; i < group.length; i++) {
            Format format = group.getTrackFormat(i);
            JSONObject object = new JSONObject();
            object.put("type", "AUDIO");
            // Indices count per type across all groups. For example, two audio groups with 1 and 2
            // tracks give indices 0, 1, 2, matching the positions in audioTracks. Each
            // TrackSelection keeps i, the track's index within its own group.
            object.put("index", audioIndex);
            JSONObject extra = new JSONObject();
            String language = format.language;
            if (language != null) {
              extra.put("language", language);
            }
            String label = format.label;
            if (label != null) {
              extra.put("label", label);
            }
            int channelCount = format.channelCount;
            if (channelCount > 0) {
              extra.put("channels", channelCount);
            }
            String sampleMimeType = format.sampleMimeType;
            if (sampleMimeType != null) {
              extra.put("codec", sampleMimeType);
            }
            // extra_info is stored as a JSON string inside the object, not as a nested object, so
            // readers must parse it a second time.
            object.put("extra_info", extra.toString());
            array.put(object);
            controller.audioTracks.add(new TrackSelection(mediaTrackGroup, i));
            audioIndex++;
          }
        }
        // The second pass appends text tracks after every audio entry, with their own index count
        // starting at 0.
        Iterator<Tracks.Group> textGroups = tracks.getGroups().listIterator(0);
        int textIndex = 0;
        while (textGroups.hasNext()) {
          Tracks.Group group = textGroups.next();
          if (group.getType() != C.TRACK_TYPE_TEXT) {
            continue;
          }
          TrackGroup mediaTrackGroup = group.getMediaTrackGroup();
          for (int i = 0; i < group.length; i++) {
            Format format = group.getTrackFormat(i);
            JSONObject object = new JSONObject();
            object.put("type", "TEXT");
            object.put("index", textIndex);
            JSONObject extra = new JSONObject();
            String language = format.language;
            if (language != null) {
              extra.put("language", language);
            }
            String label = format.label;
            if (label != null) {
              extra.put("label", label);
            }
            String sampleMimeType = format.sampleMimeType;
            if (sampleMimeType != null) {
              extra.put("codec", sampleMimeType);
            }
            object.put("extra_info", extra.toString());
            array.put(object);
            controller.textTracks.add(new TrackSelection(mediaTrackGroup, i));
            textIndex++;
          }
        }
        controller.tracksJson = array.toString();
        Log.d("DraleVikPlayer", "audio tracks json=" + controller.tracksJson);
      } catch (Exception e) {
        Log.e("DraleVikPlayer", "refreshExoTracks", e);
      }
    }
    // Setting loading before posting stops later track changes from queuing a second fallback
    // while the first is pending.
    if (needVlc && !controller.loading && !controller.fallbackUsed && controller.url != null) {
      controller.loading = true;
      Log.i("DraleVikPlayer", "track needs libVLC -> fallback url=" + controller.url);
      controller.mainHandler.post(new PlayerActionRunnable(this, 1));
    }
  }

  @Override
  public void onCues(List<Cue> cues) {
    try {
      // Any exception from the subtitle view is dropped, so a cue failure does not interrupt
      // playback.
      controller.subtitleView.setCues(cues);
    } catch (Exception e) {
    }
  }
}
