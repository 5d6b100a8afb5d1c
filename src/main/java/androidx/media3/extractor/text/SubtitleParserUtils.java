package androidx.media3.extractor.text;

import androidx.media3.common.util.Consumer;

import com.google.common.collect.ImmutableList;

public abstract class SubtitleParserUtils {
    public static void parseSubtitles(SubtitleParser subtitleParser, byte[] bArr, SubtitleParser.OutputOptions options, Consumer consumer) {
        // Parses the whole array. A null array throws NullPointerException before the parser is
        // called.
        subtitleParser.parse(bArr, 0, bArr.length, options, consumer);
    }

    public static Subtitle parseToSubtitle(SubtitleParser subtitleParser, byte[] bArr, int i10, int i11) {
        ImmutableList.Builder<CuesWithTiming> listBuilderBuilder = ImmutableList.builder();
        // Cues are collected in parse order with all output options and wrapped into one subtitle.
        // i10 and i11 go through as offset and length.
        subtitleParser.parse(bArr, i10, i11, SubtitleParser.OutputOptions.allCues(), listBuilderBuilder::add);
        return new CuesWithTimingSubtitle(listBuilderBuilder.build());
    }

    /**
     * Intentionally does nothing.
     */
    public static void reset(SubtitleParser subtitleParser) {
    }
}
