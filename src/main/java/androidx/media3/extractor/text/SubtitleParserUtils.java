/*
 * Static wrappers over a SubtitleParser: one streams a whole array's cues to a consumer, one
 * gathers a slice's cues into a Subtitle, and reset does nothing.
 */
package androidx.media3.extractor.text;

import androidx.media3.common.util.Consumer;

import com.google.common.collect.ImmutableList;

public abstract class SubtitleParserUtils {
    /**
     * Parses from offset 0 to the array's end with the caller's options; a null array fails on
     * data.length before the parser runs.
     */
    public static void parseSubtitles(SubtitleParser subtitleParser, byte[] data, SubtitleParser.OutputOptions options, Consumer consumer) {
        subtitleParser.parse(data, 0, data.length, options, consumer);
    }

    public static Subtitle parseToSubtitle(SubtitleParser subtitleParser, byte[] data, int offset, int length) {
        ImmutableList.Builder<CuesWithTiming> cuesBuilder = ImmutableList.builder();
        // Cues are collected in parse order with all output options and wrapped into one subtitle.
        subtitleParser.parse(data, offset, length, SubtitleParser.OutputOptions.allCues(), cuesBuilder::add);
        return new CuesWithTimingSubtitle(cuesBuilder.build());
    }

    public static void reset(SubtitleParser subtitleParser) {
    }
}
