package androidx.media3.extractor;

import android.net.Uri;

import androidx.media3.extractor.text.SubtitleParser;

import java.util.Map;

/**
 * The default behaviour of ExtractorsFactory's optional methods, for factories that keep it.
 */
public abstract class ExtractorsFactoryDefaults {
    /**
     * Text track transcoding is not configurable here, so the factory comes back unchanged.
     */
    public static ExtractorsFactory experimentalSetTextTrackTranscodingEnabled(ExtractorsFactory factory, boolean z) {
        return factory;
    }

    /**
     * The subtitle parser factory is not configurable here, so the factory comes back unchanged.
     */
    public static ExtractorsFactory setSubtitleParserFactory(ExtractorsFactory factory, SubtitleParser.Factory parserFactory) {
        return factory;
    }

    /**
     * The URI and response headers are ignored: the factory's own extractors are returned.
     */
    public static Extractor[] createExtractorsFor(ExtractorsFactory factory, Uri uri, Map map) {
        return factory.createExtractors();
    }
}
