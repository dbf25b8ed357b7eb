/*
 * Backdrop binding for a toolbar's content view, built either from a toolbar style or from an
 * explicit grain seed, intensity and texture.
 */
package garravan.ui.components;

import android.view.ViewGroup;

import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import garravan.ui.graphics.NoiseTextureFunction0;

public final class NativeToolbarBackground extends NativeBackdropBinding {
    public NativeToolbarBackground(
            final @NotNull ViewGroup content,
            final @NotNull NativeToolbarStyle style,
            final int topInset
    ) {
        // The style form takes only the style's grain seed, fixes intensity at 1 and supplies a
        // fixed noise texture; the second constructor passes everything through unchanged.
        super(
                content, style.getGrainSeed(), topInset, 1f, new NoiseTextureFunction0((byte) 11)
        );
    }

    public NativeToolbarBackground(
            final @NotNull ViewGroup content,
            final @Nullable Integer grainSeed,
            final int topInset,
            final float intensity,
            final @NotNull Function0<?> texture
    ) {
        super(content, grainSeed, topInset, intensity, (Function0) texture);
    }
}
