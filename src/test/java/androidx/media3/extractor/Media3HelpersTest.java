/*
 * Checks helper classes in media3 extractor packages under Robolectric, since Uri, Bundle and the
 * media3 classes they use need Android classes at hand. One test maps each
 * DispatchingExtractorsFactory variant to the extractor it creates and the values its apply and
 * evaluate give back. Another checks ExtractorUtils on an extractor that wraps nothing, and parses
 * a small SubRip file into timed cues. The last checks which preload stages each
 * PreloadStatusPredicate accepts.
 */
package androidx.media3.extractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.text.Cue;
import androidx.media3.exoplayer.source.preload.DefaultPreloadManager.Status;
import androidx.media3.exoplayer.source.preload.PreloadStatusPredicate;
import androidx.media3.extractor.mp3.DispatchingExtractorsFactory;
import androidx.media3.extractor.mp3.Mp3Extractor;
import androidx.media3.extractor.mp4.FragmentedMp4Extractor;
import androidx.media3.extractor.mp4.Mp4Extractor;
import androidx.media3.extractor.mp4.Track;
import androidx.media3.extractor.ogg.OggExtractor;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.Subtitle;
import androidx.media3.extractor.text.SubtitleParserUtils;
import androidx.media3.extractor.text.subrip.SubripParser;
import androidx.media3.extractor.ts.Ac3Extractor;
import androidx.media3.extractor.ts.Ac4Extractor;
import androidx.media3.extractor.ts.AdtsExtractor;
import androidx.media3.extractor.ts.PsExtractor;
import androidx.media3.extractor.ts.TsExtractor;
import androidx.media3.extractor.wav.WavExtractor;

import com.google.common.collect.ImmutableList;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Media3HelpersTest {

  @Test
  public void dispatchingFactoryAnswersByVariant() {
    // Each variant number must create exactly one extractor of the listed class; the variants this
    // map leaves out are checked separately below.
    Map<Integer, Class<?>> extractors = Map.of(0, Mp3Extractor.class, 2, FragmentedMp4Extractor.class,
        4, Mp4Extractor.class, 5, OggExtractor.class, 8, Ac3Extractor.class, 9, Ac4Extractor.class,
        10, AdtsExtractor.class, 11, PsExtractor.class, 12, TsExtractor.class, 13, WavExtractor.class);
    extractors.forEach((variant, type) -> {
      Extractor[] created = new DispatchingExtractorsFactory(variant).createExtractors();
      assertEquals(1, created.length);
      assertSame(type, created[0].getClass());
    });
    DispatchingExtractorsFactory factory = new DispatchingExtractorsFactory(1);
    // Variant 1's URI overload returns a WavExtractor even for a URL ending in .mp3, so the
    // extension plays no part here.
    assertSame(WavExtractor.class, factory.createExtractors(Uri.parse("http://h/a.mp3"), Map.of())[0].getClass());
    // The setter returns the factory itself, even with a null parser factory.
    assertSame(factory, factory.setSubtitleParserFactory(null));

    Track track = new Track(1, C.TRACK_TYPE_AUDIO, 1, 1, 1, 1, new Format.Builder().build(), 0, null, 0, null, null);
    // Variant 3's apply must hand back the same Track object unchanged.
    assertSame(track, new DispatchingExtractorsFactory(3).apply(track));
    Cue cue = new Cue.Builder().setText("hi").build();
    // Variant 6 turns a Cue into a Bundle.
    assertTrue(new DispatchingExtractorsFactory(6).apply(cue) instanceof Bundle);
    // Variant 0 maps cues with timing to their start time: 5 gives 5, while C.TIME_UNSET gives 0
    // on the next line.
    assertEquals(5L, new DispatchingExtractorsFactory(0).apply(new CuesWithTiming(ImmutableList.of(), 5, 1)));
    assertEquals(0L, new DispatchingExtractorsFactory(0).apply(new CuesWithTiming(ImmutableList.of(), C.TIME_UNSET, 1)));

    // With a first argument of 3, evaluate accepts the four-letter ids COMM and MLLT; with 2 it
    // accepts COM and MLL followed by a zero.
    assertTrue(factory.evaluate(3, 'C', 'O', 'M', 'M'));
    assertTrue(factory.evaluate(3, 'M', 'L', 'L', 'T'));
    assertTrue(factory.evaluate(2, 'C', 'O', 'M', 0));
    assertTrue(factory.evaluate(2, 'M', 'L', 'L', 0));
    // A three-letter id under 3, or any other four-letter id such as TIT2, is refused.
    assertFalse(factory.evaluate(3, 'C', 'O', 'M', 0));
    assertFalse(factory.evaluate(3, 'T', 'I', 'T', '2'));
  }

  @Test
  public void extractorAndSubtitleHelpers() {
    Extractor extractor = new WavExtractor();
    // A plain WavExtractor wraps nothing: the list is empty and unwrap returns the extractor
    // itself.
    assertTrue(ExtractorUtils.extractorsOf(extractor).isEmpty());
    assertSame(extractor, ExtractorUtils.unwrap(extractor));

    // Two cues, "Hello" from 1 s to 2 s and "World" from 3 s to 4 s.
    byte[] srt = "1\n00:00:01,000 --> 00:00:02,000\nHello\n\n2\n00:00:03,000 --> 00:00:04,000\nWorld\n"
        .getBytes(StandardCharsets.UTF_8);
    Subtitle subtitle = SubtitleParserUtils.parseToSubtitle(new SubripParser(), srt, 0, srt.length);
    // getCues takes microseconds: 1_500_000 is 1.5 s, inside the first cue; 3_500_000 falls in the
    // second; 2_500_000 lies in the gap and gives no cues.
    assertEquals("Hello", subtitle.getCues(1_500_000).get(0).text.toString());
    assertEquals("World", subtitle.getCues(3_500_000).get(0).text.toString());
    assertTrue(subtitle.getCues(2_500_000).isEmpty());
  }

  @Test
  public void preloadPredicatesAnswerByStage() {
    // Predicate 0 accepts the tracks-selected stage and refuses source-prepared; predicate 1
    // accepts loaded-for-duration and refuses tracks-selected.
    assertTrue(new PreloadStatusPredicate(0).apply(new Status(Status.STAGE_TRACKS_SELECTED)));
    assertFalse(new PreloadStatusPredicate(0).apply(new Status(Status.STAGE_SOURCE_PREPARED)));
    assertTrue(new PreloadStatusPredicate(1).apply(new Status(Status.STAGE_LOADED_FOR_DURATION_MS, 100)));
    assertFalse(new PreloadStatusPredicate(1).apply(new Status(Status.STAGE_TRACKS_SELECTED)));
  }
}
