/*
 * Each instance takes one of several roles, picked by an int variant fixed at construction: apply
 * passes a Track through, serializes a Cue, or reads a cue group's start time; createExtractors
 * returns one container format's extractors; evaluate filters ID3 frames whatever the variant. One
 * variant value drives both switches, so, for example, 7 both reads start times and yields WAV
 * extractors.
 */
package androidx.media3.extractor.mp3;

import com.google.common.base.Function;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.text.Cue;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.metadata.id3.Id3Decoder;
import androidx.media3.extractor.mp4.FragmentedMp4Extractor;
import androidx.media3.extractor.mp4.Mp4Extractor;
import androidx.media3.extractor.mp4.Track;
import androidx.media3.extractor.ogg.OggExtractor;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.CuesWithTimingSubtitle;
import androidx.media3.extractor.text.SubtitleParser;
import androidx.media3.extractor.ts.Ac3Extractor;
import androidx.media3.extractor.ts.Ac4Extractor;
import androidx.media3.extractor.ts.AdtsExtractor;
import androidx.media3.extractor.ts.PsExtractor;
import androidx.media3.extractor.ts.TsExtractor;
import androidx.media3.extractor.wav.WavExtractor;

import java.util.List;
import java.util.Map;

public final class DispatchingExtractorsFactory implements ExtractorsFactory, Id3Decoder.FramePredicate, Function {
    public final int variant;

    public DispatchingExtractorsFactory(int variant) {
        this.variant = variant;
    }

    @Override
    public final Object apply(Object obj) {
        // Variants 3 and 6 are the only special cases; 4, 5, 7 to 14 and any unlisted value,
        // negatives included, cast the argument to CuesWithTiming and read its start time.
        switch (this.variant) {
            case 3:
                return (Track) obj;
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            default:
                // An unset start time becomes 0, so C.TIME_UNSET gives 0L while 1500000 stays
                // 1500000; the long result is returned boxed.
                long startTimeUs = ((CuesWithTiming) obj).startTimeUs;
                return startTimeUs == C.TIME_UNSET ? 0L : startTimeUs;
            case 6:
                return ((Cue) obj).toSerializableBundle();
        }
    }

    @Override
    public final Extractor[] createExtractors() {
        // Each case delegates to that format's FACTORY; variants 1, 3, 6, 7, 13 and any other
        // unlisted value get WAV extractors.
        switch (this.variant) {
            case 0:
                return Mp3Extractor.FACTORY.createExtractors();
            case 2:
                return FragmentedMp4Extractor.FACTORY.createExtractors();
            case 4:
                return Mp4Extractor.FACTORY.createExtractors();
            case 5:
                return OggExtractor.FACTORY.createExtractors();
            case 8:
                return Ac3Extractor.FACTORY.createExtractors();
            case 9:
                return Ac4Extractor.FACTORY.createExtractors();
            case 10:
                return AdtsExtractor.FACTORY.createExtractors();
            case 11:
                return PsExtractor.FACTORY.createExtractors();
            case 12:
                return TsExtractor.FACTORY.createExtractors();
            default:
                return WavExtractor.FACTORY.createExtractors();
        }
    }

    /**
     * These three overrides only defer to the ExtractorsFactory defaults, so the variant plays no
     * direct part in them.
     */
    @Override
    public ExtractorsFactory experimentalSetTextTrackTranscodingEnabled(boolean enabled) {
        return ExtractorsFactory.super.experimentalSetTextTrackTranscodingEnabled(enabled);
    }

    @Override
    public ExtractorsFactory setSubtitleParserFactory(SubtitleParser.Factory factory) {
        return ExtractorsFactory.super.setSubtitleParserFactory(factory);
    }

    /**
     * Accepts frame IDs COMM and MLLT, and for ID3v2.2 (majorVersion 2) any ID starting COM or MLL
     * whatever id3 holds; with version 3, C,O,M,R is rejected.
     */
    @Override
    public boolean evaluate(int majorVersion, int id0, int id1, int id2, int id3) {
        return (id0 == 'C' && id1 == 'O' && id2 == 'M' && (id3 == 'M' || majorVersion == 2))
                || (id0 == 'M' && id1 == 'L' && id2 == 'L' && (id3 == 'T' || majorVersion == 2));
    }

    @Override
    public Extractor[] createExtractors(Uri uri, Map<String, List<String>> responseHeaders) {
        return ExtractorsFactory.super.createExtractors(uri, responseHeaders);
    }
}
