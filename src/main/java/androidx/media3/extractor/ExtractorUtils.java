package androidx.media3.extractor;

import collect.Builders;
import collect.Empties;
import collect.Marker;

import java.util.List;

public abstract class ExtractorUtils {
    public static List extractorsOf(Extractor extractor) {
        Marker marker = Builders.EMPTY_MARKER;
        return Empties.EMPTY_LIST;
    }

    /**
     * Returns the given extractor itself, so a null argument comes back as null.
     */
    public static Extractor unwrap(Extractor extractor) {
        return extractor;
    }
}
