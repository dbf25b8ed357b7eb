/*
 * Picks a feedback layout's container fill and content color from a color scheme by tone, and
 * carries a fixed card geometry that appears only in equality, hashing and text form. bind first
 * applies the scheme's surface preset to the layout, chooses the fill for the tone, applies it
 * through setPalette, then returns the color the caller should use for content drawn on that fill.
 */
package garravan.ui.components;

import kotlin.NoWhenBranchMatchedException;

/**
 * Feedback-card geometry and theme-derived container colors.
 *
 * The geometry is fixed: corner radius 18dp, tonal elevation 2dp, content start 16dp, content end
 * 8dp, vertical inset 8dp and action gap 8dp.
 */
public final class NativeFeedbackSurfaceStyle {

    /** Applies the tone's container fill to the layout and returns the matching content color. */
    public static int bind(
        NativeGroupLayout target,
        NativeColorScheme scheme,
        NativeFeedbackTone tone
    ) {
        target.setSurfacePreset$app(scheme.surfacePreset);
        int fill;
        // Tones pair up as ERROR with errorContainer and onErrorContainer, SUCCESS with
        // primaryContainer and onPrimaryContainer, and INFO with surfaceContainerHigh and
        // onSurface. The second switch must stay in step with this one. A null tone throws
        // NullPointerException here, before any palette is set.
        switch (tone) {
            case ERROR:
                fill = scheme.errorContainer;
                break;
            case SUCCESS:
                fill = scheme.primaryContainer;
                break;
            case INFO:
                fill = scheme.surfaceContainerHigh;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        target.setPalette(fill, 0);
        switch (tone) {
            case ERROR:
                return scheme.onErrorContainer;
            case SUCCESS:
                return scheme.onPrimaryContainer;
            case INFO:
                return scheme.onSurface;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    /** All instances share the same constant geometry. */
    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        return other instanceof NativeFeedbackSurfaceStyle;
    }

    @Override
    public final int hashCode() {
        // Hashes the six geometry constants in the class doc's order, so every instance hashes the
        // same, which matches equals treating all instances as equal.
        int result = Float.hashCode(18.0F);
        result = 31 * result + Float.hashCode(2.0F);
        result = 31 * result + Float.hashCode(16.0F);
        result = 31 * result + Float.hashCode(8.0F);
        result = 31 * result + Float.hashCode(8.0F);
        result = 31 * result + Float.hashCode(8.0F);
        return result;
    }

    @Override
    public final String toString() {
        return "NativeFeedbackSurfaceStyle(cornerRadiusDp=18.0, tonalElevationDp=2.0, contentStartDp=16.0, contentEndDp=8.0, contentVerticalInsetDp=8.0, actionGapDp=8.0)";
    }
}
