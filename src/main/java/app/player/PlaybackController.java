/*
 * Owns the video views and both players for the page's playback calls. Each JavascriptInterface
 * method first checks the gate on the calling thread, then posts its work to mainHandler, so
 * ExoPlayer, libVLC and the view state are touched only on the main thread. play resets everything
 * and starts ExoPlayer; fallbackToVlc stops ExoPlayer and sets vlcActive, after which pause,
 * resume, seekTo and selectTrack act on libVLC instead. Events for the page go through sendEvent,
 * and the volatile fields let getTracks, isPlaying and getDuration answer straight from the
 * caller's thread.
 */
package app.player;

import android.graphics.Color;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.media3.common.MediaItem;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.SubtitleView;

import app.dralevik.player.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * The page's DraleVikPlayer object: plays a stream through ExoPlayer, switches once to libVLC when
 * ExoPlayer cannot play it, and reports playback to the page as DraleVikPlayerEvents.onEvent calls.
 * Every call is refused unless the gate says the page is trusted; the work runs on the main thread.
 */
public final class PlaybackController {

  // Waits before the first, second and third retry of a network error.
  public static final long[] RETRY_DELAYS_MS = {1000L, 2000L, 4000L};

  public final MainActivity activity;
  /**
   * Holds surfaceView, vlcLayout, subtitleView and cover in that order, so the cover draws on top
   * of both video outputs.
   */
  public final FrameLayout root;
  public final SurfaceView surfaceView;
  public final VLCVideoLayout vlcLayout;
  public final SubtitleView subtitleView;
  // Black cover over the video until its first frame.
  public final View cover;
  /**
   * Every state change is posted here, which also keeps the page's calls in the order they were
   * made.
   */
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  public final Runnable progressPoller;
  public final Runnable watchdog;
  public final ExoPlayer exoPlayer;
  /**
   * selectTrack indexes these with the index the page took from getTracks; resetPlayback clears
   * them with each new stream.
   */
  public final List<TrackSelection> audioTracks = new ArrayList<>();
  public final List<TrackSelection> textTracks = new ArrayList<>();

  public WebView webView;
  /**
   * While null, every page call is refused.
   */
  public BooleanSupplier gate;
  public LibVLC vlc;
  public MediaPlayer vlcPlayer;
  /**
   * Volatile because RetryRunnable compares it with its target; stop sets it to null so a pending
   * retry does nothing.
   */
  public volatile String url;
  public String kind;
  public volatile boolean playing;
  /**
   * Reset to 0 by play; the tests show three retries before an error is reported.
   */
  public int retryCount;
  /**
   * Set by fallbackToVlc and cleared by play, so libVLC is tried at most once per stream.
   */
  public boolean fallbackUsed;
  public boolean vlcActive;
  public boolean loading;
  public boolean surfaceVisible;
  /**
   * The positive start position play was given, or -1; fallbackToVlc prefers it over currentTime.
   */
  public long pendingStartMs = -1;
  /**
   * The position fallbackToVlc chose for libVLC, or -1 for none.
   */
  public long startMs = -1;
  public volatile long currentTime;
  public volatile long duration;
  /**
   * A JSON array string of {type, index, extra_info} objects; "[]" means no tracks.
   */
  public volatile String tracksJson = "[]";

  public PlaybackController(MainActivity activity) {
    this.activity = activity;
    root = new FrameLayout(activity);
    surfaceView = new SurfaceView(activity);
    vlcLayout = new VLCVideoLayout(activity);
    vlcLayout.setVisibility(View.GONE);
    subtitleView = new SubtitleView(activity);
    cover = new View(activity);
    cover.setBackgroundColor(Color.BLACK);
    // Views added later draw above earlier ones, which is why the cover goes last.
    for (View view : new View[] {surfaceView, vlcLayout, subtitleView, cover}) {
      root.addView(view, new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
    exoPlayer = new ExoPlayer.Builder(activity).build();
    exoPlayer.setVideoSurfaceView(surfaceView);
    exoPlayer.addListener(new PlayerListener(this, exoPlayer));
    // Reposts itself every second whether or not anything is playing; only resetPlayback's
    // removeCallbacks ends the chain.
    progressPoller = new Runnable() {
      @Override
      public void run() {
        if (exoPlayer.isPlaying()) {
          currentTime = exoPlayer.getCurrentPosition();
          // getDuration is negative while the duration is unknown, so it is clamped to 0 for the
          // page.
          duration = Math.max(0L, exoPlayer.getDuration());
          sendEvent("time", String.valueOf(currentTime));
        }
        mainHandler.postDelayed(this, 1000L);
      }
    };
    // resetPlayback removes this, so a pending run can never report a stream that has already been
    // replaced.
    watchdog = () -> {
      sendEvent("buffering", "false");
      sendEvent("playing", null);
    };
  }

  /** Calls DraleVikPlayerEvents.onEvent(type, data) in the page, on the main thread. */
  public void sendEvent(String type, String data) {
    // JSONObject.quote turns each value into a quoted, escaped literal, e.g. sendEvent("time",
    // "1500") evaluates DraleVikPlayerEvents.onEvent("time","1500"); a null data is sent as the
    // bare null. The leading window check skips the call when the page has no handler object.
    String js = "window.DraleVikPlayerEvents && DraleVikPlayerEvents.onEvent("
        + JSONObject.quote(type) + "," + (data == null ? "null" : JSONObject.quote(data)) + ")";
    // Posted even from the main thread, so events keep their order; with no WebView set, the event
    // is dropped.
    mainHandler.post(() -> {
      if (webView != null) webView.evaluateJavascript(js, null);
    });
  }

  private boolean refused() {
    return gate == null || !gate.getAsBoolean();
  }

  /** Opens url in ExoPlayer at startMs (0 or less: from the start) and plays it. */
  @JavascriptInterface
  public void play(String url, String kind, long startMs) {
    // Refusal happens on the calling thread, before anything is queued.
    if (refused()) return;
    mainHandler.post(() -> {
      // A new stream over one already on screen keeps the picture up while it loads.
      surfaceVisible = root.getVisibility() == View.VISIBLE;
      // libVLC is released before ExoPlayer is reset, so no two players ever run at once.
      releaseVlc();
      resetPlayback();
      this.url = url;
      this.kind = kind;
      retryCount = 0;
      fallbackUsed = false;
      // For example, startMs 5000 gives pendingStartMs 5000 and currentTime 5000, while 0 or -20
      // gives -1 and 0.
      pendingStartMs = startMs > 0 ? startMs : -1;
      currentTime = Math.max(0L, startMs);
      duration = 0;
      root.setVisibility(View.VISIBLE);
      cover.setVisibility(View.VISIBLE);
      exoPlayer.setMediaItem(MediaItem.fromUri(url), Math.max(0L, startMs));
      exoPlayer.prepare();
      exoPlayer.play();
      // resetPlayback has already removed the earlier poller, so only one chain runs at a time.
      mainHandler.postDelayed(progressPoller, 1000L);
    });
  }

  @JavascriptInterface
  public void stop() {
    if (refused()) return;
    mainHandler.post(() -> {
      // url is cleared first so that a RetryRunnable still queued finds no match.
      url = null;
      releaseVlc();
      resetPlayback();
      // INVISIBLE rather than GONE; the next play then reads surfaceVisible as false.
      root.setVisibility(View.INVISIBLE);
    });
  }

  @JavascriptInterface
  public void pause() {
    if (refused()) return;
    mainHandler.post(() -> {
      if (vlcActive) vlcPlayer.pause(); else exoPlayer.pause();
    });
  }

  @JavascriptInterface
  public void resume() {
    if (refused()) return;
    mainHandler.post(() -> {
      if (vlcActive) vlcPlayer.play(); else exoPlayer.play();
    });
  }

  @JavascriptInterface
  public void seekTo(long ms) {
    if (refused()) return;
    mainHandler.post(() -> {
      // Both players take milliseconds here.
      if (vlcActive) vlcPlayer.setTime(ms); else exoPlayer.seekTo(ms);
    });
  }

  @JavascriptInterface
  public String getTracks() {
    if (refused()) return null;
    // Read without posting: the field is volatile and is replaced whole, never edited in place.
    return tracksJson;
  }

  /** Selects the track of type "AUDIO" or "TEXT" at index in getTracks(). */
  @JavascriptInterface
  public void selectTrack(String type, int index) {
    if (refused()) return;
    mainHandler.post(() -> {
      boolean audio = "AUDIO".equals(type);
      // Any type other than "AUDIO" or "TEXT" is ignored.
      if (!audio && !"TEXT".equals(type)) return;
      if (vlcActive) {
        // Under libVLC the index is libVLC's own track id.
        if (audio) vlcPlayer.setAudioTrack(index); else vlcPlayer.setSpuTrack(index);
        return;
      }
      List<TrackSelection> tracks = audio ? audioTracks : textTracks;
      // An out-of-range index is ignored, e.g. "AUDIO" 3 with one audio track leaves the overrides
      // unchanged.
      if (index < 0 || index >= tracks.size()) return;
      TrackSelection track = tracks.get(index);
      // The override for a type replaces any earlier override of that type.
      exoPlayer.setTrackSelectionParameters(exoPlayer.getTrackSelectionParameters().buildUpon()
          .setOverrideForType(new TrackSelectionOverride(track.trackGroup, track.index))
          .build());
    });
  }

  @JavascriptInterface
  public boolean isPlaying() {
    return !refused() && playing;
  }

  @JavascriptInterface
  public long getDuration() {
    return refused() ? 0L : duration;
  }

  /** Stops ExoPlayer and the timers and forgets the stream's tracks. */
  public void resetPlayback() {
    // The timers are removed before the player stops, so no time or watchdog event follows the
    // reset.
    mainHandler.removeCallbacks(progressPoller);
    mainHandler.removeCallbacks(watchdog);
    exoPlayer.stop();
    exoPlayer.clearMediaItems();
    playing = false;
    loading = false;
    audioTracks.clear();
    textTracks.clear();
    tracksJson = "[]";
  }

  /**
   * Stops and frees the libVLC player but keeps the LibVLC instance in vlc for later streams. The
   * field is nulled before release, so nothing reads a released player.
   */
  public void releaseVlc() {
    MediaPlayer mp = vlcPlayer;
    vlcPlayer = null;
    if (mp != null) {
      mp.stop();
      mp.detachViews();
      mp.release();
    }
    vlcActive = false;
    vlcLayout.setVisibility(View.GONE);
  }

  /** Plays the controller's url through libVLC instead of ExoPlayer, resuming where it was. */
  public static void fallbackToVlc(PlaybackController c) {
    // Set first, so a later failure on this stream is reported rather than switched again.
    c.fallbackUsed = true;
    // Resume position: a positive pendingStartMs wins (play at 3000 resumes at 3000); otherwise
    // "movie" and "series" resume at currentTime, and any other kind, such as "live", gets -1.
    if (c.pendingStartMs > 0) {
      c.startMs = c.pendingStartMs;
    } else {
      c.startMs = "movie".equals(c.kind) || "series".equals(c.kind) ? c.currentTime : -1;
    }
    c.exoPlayer.stop();
    // LibVLC is built once, on the first fallback, and reused after that.
    if (c.vlc == null) c.vlc = new LibVLC(c.activity);
    MediaPlayer mp = new MediaPlayer(c.vlc);
    mp.setEventListener(new VlcEventListener(c, mp));
    mp.attachViews(c.vlcLayout, null, true, false);
    Media media = new Media(c.vlc, Uri.parse(c.url));
    mp.setMedia(media);
    // setMedia holds its own reference, so the local one is released at once.
    media.release();
    c.vlcPlayer = mp;
    c.vlcActive = true;
    mp.play();
  }

  /**
   * Names the first decoder for mime that supports a video of width x height, with " [sw]" when it
   * is software only; "none" when there is none.
   */
  public static String describeDecoder(int width, int height, String mime) {
    if (mime == null) return "none";
    for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
      if (info.isEncoder()) continue;
      for (String type : info.getSupportedTypes()) {
        if (!type.equalsIgnoreCase(mime)) continue;
        MediaCodecInfo.VideoCapabilities video = info.getCapabilitiesForType(type).getVideoCapabilities();
        if (width > 0 && height > 0 && video != null && !video.isSizeSupported(width, height)) continue;
        boolean software = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            ? info.isSoftwareOnly() : info.getName().startsWith("OMX.google.");
        return software ? info.getName() + " [sw]" : info.getName();
      }
    }
    return "none";
  }

  /** Publishes libVLC's audio and subtitle tracks in the same JSON shape as ExoPlayer's. */
  public void refreshVlcTracks(MediaPlayer mp) {
    try {
      JSONArray array = new JSONArray();
      putVlcTracks(array, "AUDIO", mp.getAudioTracks());
      putVlcTracks(array, "TEXT", mp.getSpuTracks());
      tracksJson = array.toString();
    } catch (JSONException e) {
      tracksJson = "[]";
    }
  }

  private static void putVlcTracks(JSONArray array, String type, MediaPlayer.TrackDescription[] tracks)
      throws JSONException {
    if (tracks == null) return;
    for (MediaPlayer.TrackDescription track : tracks) {
      // Id -1 is libVLC's "disable" entry, not a track.
      if (track.id == -1) continue;
      JSONObject extra = new JSONObject();
      if (track.name != null) extra.put("label", track.name);
      // extra_info is a JSON string, not an object, and carries a label only when libVLC names the
      // track, e.g. id 2 named "English" gives
      // {"type":"AUDIO","index":2,"extra_info":"{\"label\":\"English\"}"}.
      array.put(new JSONObject().put("type", type).put("index", track.id).put("extra_info", extra.toString()));
    }
  }
}
