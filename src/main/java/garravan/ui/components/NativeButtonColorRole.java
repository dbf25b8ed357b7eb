/*
 * Maps each button color role to one color of a NativeButtonPalette and can override that color's
 * alpha channel. The role's ordinal picks the palette field. TRANSPARENT keeps 0. A non-null alpha
 * replaces only the top byte.
 */
package garravan.ui.components;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;

import kotlin.ResultKt;

public enum NativeButtonColorRole {
    TRANSPARENT,
    ACCENT,
    ON_ACCENT,
    CONTENT,
    MUTED,
    QUIET_SURFACE,
    TONAL_SURFACE,
    ON_TONAL,
    ERROR_SURFACE,
    ON_ERROR,
    RAISED_SURFACE;

    public final int resolve$native_ui(NativeButtonPalette palette, Float alpha) {
        // Dereferences palette so that a null palette fails here, before any field is read.
        palette.getClass();
        int color = 0;
        switch (ordinal()) {
            case 0 -> {
            }
            case 1 -> color = palette.accent;
            case 2 -> color = palette.onAccent;
            case 3 -> color = palette.content;
            case 4 -> color = palette.muted;
            case 5 -> color = palette.quietSurface;
            case 6 -> color = palette.tonalSurface;
            case 7 -> color = palette.onTonal;
            case 8 -> color = palette.errorSurface;
            case 9 -> color = palette.onError;
            case 10 -> color = palette.raisedSurface;
            default -> {
                DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1();
                return 0;
            }
        }
        if (alpha == null) {
            return color;
        }
        // Replace the alpha channel with the clamped alpha value
        return ((int) (ResultKt.coerceIn(alpha.floatValue(), 0.0f, 1.0f) * 255.0f + 0.5f)) << 24 | (color & 16777215);
    }
}
