/*
 * Identity helpers: any extractor lists no wrapped extractors and unwraps to the same instance.
 */
package androidx.media3.extractor;

import com.google.common.collect.ImmutableList;

import java.util.List;

public abstract class ExtractorUtils {
    public static List extractorsOf(Extractor extractor) {
        return ImmutableList.of();
    }

    public static Extractor unwrap(Extractor extractor) {
        return extractor;
    }
}
