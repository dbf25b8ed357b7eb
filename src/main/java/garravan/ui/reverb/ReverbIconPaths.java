/*
 * Holds four shared path objects, each built lazily on first read. Each delegate wraps a
 * ReverbGlyphView$$ExternalSyntheticLambda4 factory created with its own byte argument.
 * Lazy runs that factory at most once under a lock, so every later read across
 * threads returns the same cached value.
 */
package garravan.ui.reverb;

import kotlin.Lazy;
import kotlin.LazyKt;

public abstract class ReverbIconPaths {

    public static final Lazy browserPath$delegate;

    public static final Lazy exportRangePath0$delegate;

    public static final Lazy githubPath$delegate;

    public static final Lazy oneShotPath0$delegate;

    static {
        // The byte given to each factory is all that tells the four delegates apart; changing one
        // swaps which path that delegate yields.
        ReverbGlyphView$$ExternalSyntheticLambda4 browserPathFactory = new ReverbGlyphView$$ExternalSyntheticLambda4((byte) 4);
        browserPath$delegate = LazyKt.lazy(browserPathFactory);
        exportRangePath0$delegate = LazyKt.lazy(new ReverbGlyphView$$ExternalSyntheticLambda4((byte) 5));
        oneShotPath0$delegate = LazyKt.lazy(new ReverbGlyphView$$ExternalSyntheticLambda4((byte) 6));
        githubPath$delegate = LazyKt.lazy(new ReverbGlyphView$$ExternalSyntheticLambda4((byte) 7));
    }
}
