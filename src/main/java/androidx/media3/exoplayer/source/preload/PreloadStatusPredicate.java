package androidx.media3.exoplayer.source.preload;

import base.Predicate;

public final class PreloadStatusPredicate implements Predicate {
    public final /* synthetic */ int variant;

    public /* synthetic */ PreloadStatusPredicate(int i10) {
        this.variant = i10;
    }

    @Override // base.Predicate
    public final boolean apply(Object obj) {
        // Variant 0 tests with SourcePreloadControl.b; every other value, negatives included,
        // falls to c.
        switch (this.variant) {
            case 0:
                return DefaultPreloadManager.SourcePreloadControl.b((DefaultPreloadManager.Status) obj);
            default:
                return DefaultPreloadManager.SourcePreloadControl.c((DefaultPreloadManager.Status) obj);
        }
    }
}
