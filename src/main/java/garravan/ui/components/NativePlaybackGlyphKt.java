/*
 * Holds the play and pause glyph paths as lazily built, synchronized singletons, created on first
 * use and shared by every painter.
 */
package garravan.ui.components;

import kotlin.Lazy;
import kotlin.LazyKt;

import garravan.ui.graphics.NoiseTextureFunction0;

public abstract class NativePlaybackGlyphKt {
    public static final Lazy playPath0$delegate = LazyKt.lazy(new NoiseTextureFunction0((byte) 3));
    public static final Lazy pausePath0$delegate = LazyKt.lazy(new NoiseTextureFunction0((byte) 4));
}
