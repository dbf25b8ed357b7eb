/*
 * Maps each button color role to one color of a NativeButtonPalette and can override that color's
 * alpha channel. The role's ordinal picks the palette field. TRANSPARENT keeps 0. A non-null alpha
 * replaces only the top byte.
 */
package garravan.ui.components;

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

    public final int resolve(NativeButtonPalette palette, Float alpha) {
        // Dereferences palette so that a null palette fails here, before any field is read.
        palette.getClass();
        int color = 0;
        switch (ordinal()) {
            case 0 -> {
            }
            case 1 -> color = palette.getAccent();
            case 2 -> color = palette.getOnAccent();
            case 3 -> color = palette.getContent();
            case 4 -> color = palette.getMuted();
            case 5 -> color = palette.getQuietSurface();
            case 6 -> color = palette.getTonalSurface();
            case 7 -> color = palette.getOnTonal();
            case 8 -> color = palette.getErrorSurface();
            case 9 -> color = palette.getOnError();
            case 10 -> color = palette.getRaisedSurface();
            default -> throw new kotlin.NoWhenBranchMatchedException();
        }
        if (alpha == null) {
            return color;
        }
        // Replace the alpha channel with the clamped alpha value
        return ((int) (kotlin.ranges.RangesKt.coerceIn(alpha.floatValue(), 0.0f, 1.0f) * 255.0f + 0.5f)) << 24 | (color & 16777215);
    }
}
