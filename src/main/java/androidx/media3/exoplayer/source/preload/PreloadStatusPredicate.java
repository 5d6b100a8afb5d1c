package androidx.media3.exoplayer.source.preload;

import com.google.common.base.Predicate;

public final class PreloadStatusPredicate implements Predicate {
    public final int variant;

    public PreloadStatusPredicate(int variant) {
        this.variant = variant;
    }

    @Override
    public final boolean apply(Object obj) {
        // Variant 0 tests for a stage past STAGE_SOURCE_PREPARED; every other value, negatives
        // included, for a stage past STAGE_TRACKS_SELECTED.
        switch (this.variant) {
            case 0:
                return ((DefaultPreloadManager.Status) obj).getStage() > DefaultPreloadManager.Status.STAGE_SOURCE_PREPARED;
            default:
                return ((DefaultPreloadManager.Status) obj).getStage() > DefaultPreloadManager.Status.STAGE_TRACKS_SELECTED;
        }
    }
}
