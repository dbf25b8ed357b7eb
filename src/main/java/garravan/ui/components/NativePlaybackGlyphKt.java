/*
 * Holds the play and pause glyph paths as lazily built, synchronized singletons, created on first
 * use and shared by every painter.
 */
package garravan.ui.components;

import kotlin.SynchronizedLazyImpl;

import garravan.ui.graphics.NoiseTexture$$ExternalSyntheticLambda0;

public abstract class NativePlaybackGlyphKt {
    public static final SynchronizedLazyImpl playPath0$delegate = new SynchronizedLazyImpl(new NoiseTexture$$ExternalSyntheticLambda0((byte) 3));
    public static final SynchronizedLazyImpl pausePath0$delegate = new SynchronizedLazyImpl(new NoiseTexture$$ExternalSyntheticLambda0((byte) 4));
}
