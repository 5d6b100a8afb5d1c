/*
 * Drives PlaybackController, the page's DraleVikPlayer object, under Robolectric, with a local
 * HTTP server and a RecordingWebView that keeps every script sent to the page. Each test plays a
 * stream and then checks the events the page receives, the retry and libVLC fallback rules, track
 * publishing and selection, the decoder lookup and the controls on whichever player is active.
 * Many steps call the controller's listeners directly, so one path can be forced without a real
 * failure.
 */
package app.dralevik.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;

import app.player.PlaybackController;
import app.player.PlayerListener;
import app.player.VlcEventListener;

import com.google.common.collect.ImmutableList;
import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.videolan.libvlc.MediaPlayer.Event;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class PlaybackTest {
  private HttpServer server;
  private PlaybackController player;

  @Before
  public void start() throws Exception {
    server = Shell.serve();
    // Built for each test, so one test's retry or fallback state never carries into the next.
    player = (PlaybackController) new Shell(true).bridge("DraleVikPlayer");
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  /**
   * The data is left open, so event("time", "") matches any time event, while event("ended", null)
   * builds DraleVikPlayerEvents.onEvent("ended",null) and matches only a null payload.
   */
  private static String event(String type, String data) {
    // data is matched as a prefix of the event's data.
    return "DraleVikPlayerEvents.onEvent(\"" + type + "\"," + (data == null ? "null)" : "\"" + data);
  }

  private void playTone() throws Exception {
    player.play(Shell.url(server, "/tone.wav"), "movie", 0);
    // The volatile playing flag is polled for up to 10 s.
    assertTrue(Shell.await(() -> player.playing, 10000));
  }

  @Test
  public void playsAStreamAndReportsItsEvents() throws Exception {
    playTone();
    assertEquals(View.VISIBLE, player.root.getVisibility());
    // Robolectric's audio output runs far ahead of its clock, so the tone may end before the
    // poller's first second: the scheduled poller is run at once.
    assertTrue(player.mainHandler.hasCallbacks(player.progressPoller));
    player.progressPoller.run();
    // The condition never holds, so this call just waits out its 10 ms before the recorded scripts
    // are read; other steps use the same pattern.
    Shell.await(() -> false, 10);
    assertTrue(Shell.scripted(event("time", "")));
    // Seeks far into the tone so that it reaches its end.
    player.seekTo(59000);
    assertTrue(Shell.await(() -> Shell.scripted(event("ended", null)), 20000));
    // The buffering and playing events must also have arrived along the way.
    assertTrue(Shell.scripted(event("buffering", "true")));
    assertTrue(Shell.scripted(event("buffering", "false")));
    assertTrue(Shell.scripted(event("playing", null)));
    assertFalse(player.vlcActive);
  }

  @Test
  public void tracksArePublishedAndSelectable() throws Exception {
    playTone();
    // A WAV tone yields one audio track at index 0, whose extra_info is itself a JSON string
    // naming the codec.
    JSONArray tracks = new JSONArray(player.getTracks());
    assertEquals(1, tracks.length());
    JSONObject audio = tracks.getJSONObject(0);
    assertEquals("AUDIO", audio.getString("type"));
    assertEquals(0, audio.getInt("index"));
    assertEquals("audio/raw", new JSONObject(audio.getString("extra_info")).getString("codec"));
    // An out-of-range audio index and a text index with no text tracks must both leave the
    // overrides empty.
    player.selectTrack("AUDIO", 3);
    player.selectTrack("TEXT", 0);
    Shell.await(() -> false, 50);
    assertTrue(player.exoPlayer.getTrackSelectionParameters().overrides.isEmpty());
    player.selectTrack("AUDIO", 0);
    Shell.await(() -> false, 50);
    // A valid selection leaves one override, keyed by that track's group.
    assertEquals(player.audioTracks.get(0).trackGroup,
        player.exoPlayer.getTrackSelectionParameters().overrides.keySet().iterator().next());
  }

  @Test
  public void networkErrorsAreRetriedThenReported() throws Exception {
    int port;
    // Binding port 0 gets a free port, and closing the socket at once leaves nothing listening
    // there, so each connection attempt fails.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    long started = SystemClock.uptimeMillis();
    // Starts at 5000 ms so the assertions can check that retries keep that position.
    player.play("http://127.0.0.1:" + port + "/tone.wav", "movie", 5000);
    assertTrue(Shell.await(() -> Shell.scripted(event("error", "")), 20000));
    assertEquals(3, player.retryCount);
    // Three retries wait at least 1000 + 2000 + 4000 = 7000 ms, matching RETRY_DELAYS_MS.
    assertTrue(SystemClock.uptimeMillis() - started >= 1000 + 2000 + 4000);
    // The position is still the requested 5000 ms, and a network error never switches to libVLC.
    assertEquals(5000, player.exoPlayer.getCurrentPosition());
    assertFalse(player.vlcActive);
  }

  @Test
  public void rangeRefusalSwitchesToVlcAndResumes() throws Exception {
    // This path must end in libVLC playback with a playing event, started at 3000 ms.
    player.play(Shell.url(server, "/range"), "movie", 3000);
    assertTrue(Shell.await(() -> player.vlcActive && Shell.scripted(event("playing", null)), 10000));
    assertTrue(player.vlcPlayer.isPlaying());
    assertEquals(View.VISIBLE, player.vlcLayout.getVisibility());
    // Once libVLC plays, its layout is visible and the cover is hidden.
    assertEquals(View.GONE, player.cover.getVisibility());
    Shell.await(() -> false, 400);
    // libVLC's position is the 3000 ms start that fallbackToVlc took from pendingStartMs.
    assertEquals(3000, player.vlcPlayer.getTime());

    // A second refusal, with fallback spent, is reported.
    Exception refusal = new HttpDataSource.InvalidResponseCodeException(416, null, null, Map.of(),
        new DataSpec(Uri.parse(player.url)), new byte[0]);
    new PlayerListener(player, player.exoPlayer).onPlayerError(new PlaybackException("range", refusal, 2004));
    Shell.await(() -> false, 20);
    assertTrue(Shell.scripted(event("error", "The provider rejected the byte range")));
  }

  @Test
  public void codecFailuresAndUnplayableTracksSwitchToVlcOnce() throws Exception {
    // Codecs are added before anything reads the codec list, which caches it.
    MediaCodecInfo.CodecCapabilities caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
        .setMediaFormat(MediaFormat.createVideoFormat("video/mpeg2", 1920, 1080))
        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {mpeg2MainHigh()})
        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build();
    // One software-only MPEG-2 decoder with caps up to 1920x1080 at Main profile, High level.
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.android.mpeg2.decoder")
        .setIsSoftwareOnly(true).setCapabilities(caps).build());
    // 720x576 fits, so the name is returned with " [sw]"; 3840x2160 does not fit, and audio/ac3
    // has no decoder at all, the -1 size skipping the size check.
    assertEquals("c2.android.mpeg2.decoder [sw]", PlaybackController.describeDecoder(720, 576, "video/mpeg2"));
    assertEquals("none", PlaybackController.describeDecoder(3840, 2160, "video/mpeg2"));
    assertEquals("none", PlaybackController.describeDecoder(-1, -1, "audio/ac3"));

    playTone();
    PlayerListener listener = new PlayerListener(player, player.exoPlayer);
    // The first decoder error switches to libVLC; the second, with fallback spent, must reach the
    // page as an error within 100 ms.
    listener.onPlayerError(new PlaybackException("decoder", null, 4001));
    assertTrue(player.vlcActive);
    listener.onPlayerError(new PlaybackException("decoder", null, 4001));
    assertTrue(Shell.await(() -> Shell.scripted(event("error", "")), 100));

    // Each playTone calls play, which clears fallbackUsed, so every track change below can switch
    // once more.
    playTone();
    listener.onTracksChanged(tracks(new Format.Builder().setSampleMimeType("audio/ac3").build()));
    assertTrue(Shell.await(() -> player.vlcActive, 100));
    playTone();
    // Even a video format the registered decoder covers switches to libVLC when its track is
    // marked unsupported.
    listener.onTracksChanged(tracks(new Format.Builder().setSampleMimeType("video/mpeg2").setWidth(720).setHeight(576).build()));
    assertTrue(Shell.await(() -> player.vlcActive, 100));
  }

  private static MediaCodecInfo.CodecProfileLevel mpeg2MainHigh() {
    MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
    level.profile = MediaCodecInfo.CodecProfileLevel.MPEG2ProfileMain;
    level.level = MediaCodecInfo.CodecProfileLevel.MPEG2LevelHL;
    return level;
  }

  private static Tracks tracks(Format format) {
    // One group with one unselected track, marked as an unsupported subtype.
    return new Tracks(ImmutableList.of(new Tracks.Group(new TrackGroup(format), false,
        new int[] {C.FORMAT_UNSUPPORTED_SUBTYPE}, new boolean[] {false})));
  }

  @Test
  public void vlcEventsReachThePage() throws Exception {
    // A "live" stream, so fallbackToVlc resumes it with no start position.
    player.play(Shell.url(server, "/range"), "live", 0);
    assertTrue(Shell.await(() -> player.vlcActive, 10000));
    VlcEventListener listener = new VlcEventListener(player, player.vlcPlayer);
    // Buffering at 42% must give "1:42", at 99.6% "0:0", and at 100% with surfaceVisible set
    // "1:100".
    listener.onEvent(new Event(Event.Buffering, 0, 42f));
    listener.onEvent(new Event(Event.Buffering, 0, 99.6f));
    player.surfaceVisible = true;
    listener.onEvent(new Event(Event.Buffering, 0, 100f));
    Shell.await(() -> false, 20);
    assertTrue(Shell.scripted(event("buffering", "1:42")));
    assertTrue(Shell.scripted(event("buffering", "0:0")));
    assertTrue(Shell.scripted(event("buffering", "1:100")));
    // The recorded scripts are cleared so that only events sent within the next 700 ms are
    // counted.
    RecordingWebView.scripts.clear();
    Shell.await(() -> false, 700);
    assertEquals(ImmutableList.of("buffering", "playing"), ImmutableList.copyOf(
        RecordingWebView.scripts.stream().map(s -> s.split("\"")[1]).iterator()));
    // End of stream must give ended, and a libVLC error an error starting "Could not open".
    listener.onEvent(new Event(Event.EndReached, 0, 0f));
    listener.onEvent(new Event(Event.EncounteredError, 0, 0f));
    Shell.await(() -> false, 20);
    assertTrue(Shell.scripted(event("ended", null)));
    assertTrue(Shell.scripted(event("error", "Could not open")));
  }

  @Test
  public void controlsActOnTheActivePlayer() throws Exception {
    playTone();
    player.pause();
    Shell.await(() -> false, 20);
    // With ExoPlayer active, pause and resume toggle playWhenReady, and a seek to 500 ms leaves
    // the position at or past it.
    assertFalse(player.exoPlayer.getPlayWhenReady());
    player.seekTo(500);
    player.resume();
    Shell.await(() -> false, 20);
    assertTrue(player.exoPlayer.getPlayWhenReady());
    assertTrue(player.exoPlayer.getCurrentPosition() >= 500);

    // Called directly to force libVLC, after which the same calls must act on vlcPlayer.
    PlaybackController.fallbackToVlc(player);
    Shell.await(() -> player.vlcPlayer.isPlaying(), 100);
    player.pause();
    player.seekTo(1234);
    Shell.await(() -> false, 20);
    assertFalse(player.vlcPlayer.isPlaying());
    assertEquals(1234, player.vlcPlayer.getTime());
    player.resume();
    Shell.await(() -> false, 20);
    assertTrue(player.vlcPlayer.isPlaying());

    // stop must hide the views, clear url and release libVLC.
    player.stop();
    Shell.await(() -> false, 20);
    assertEquals(View.INVISIBLE, player.root.getVisibility());
    assertNull(player.url);
    assertNull(player.vlcPlayer);
    assertFalse(player.vlcActive);
  }
}
