/*
 * Immutable value bundling five menu colour ints and a grain intensity, with equality, hash and
 * string form over all six fields.
 */
package garravan.ui.components;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

/** Colours and grain intensity of a native menu. */
public final class NativeMenuColors {
    public final int raised;
    public final int surfaceContainerHigh;
    public final int ink;
    public final int muted;
    public final int primary;
    public final float grainIntensity;

    /**
     * grainIntensity is stored as given; no range is enforced.
     */
    public NativeMenuColors(
            int raised,
            int surfaceContainerHigh,
            int ink,
            int muted,
            int primary,
            float grainIntensity) {
        this.raised = raised;
        this.surfaceContainerHigh = surfaceContainerHigh;
        this.ink = ink;
        this.muted = muted;
        this.primary = primary;
        this.grainIntensity = grainIntensity;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NativeMenuColors)) {
            return false;
        }
        NativeMenuColors colors = (NativeMenuColors) o;
        if (raised != colors.raised) {
            return false;
        }
        if (surfaceContainerHigh != colors.surfaceContainerHigh) {
            return false;
        }
        if (ink != colors.ink) {
            return false;
        }
        if (muted != colors.muted) {
            return false;
        }
        if (primary != colors.primary) {
            return false;
        }
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, matching
        // Float.hashCode below, so equal instances hash alike.
        return Float.compare(grainIntensity, colors.grainIntensity) == 0;
    }

    @Override
    public final int hashCode() {
        // Starts from raised times 31, folds the next four colours with multiplier 31, then adds
        // the grain's Float.hashCode, so every compared field contributes.
        int result = Integer.hashCode(raised) * 31;
        result = FileProvider$$ExternalSyntheticOutline0.m(surfaceContainerHigh, result, 31);
        result = FileProvider$$ExternalSyntheticOutline0.m(ink, result, 31);
        result = FileProvider$$ExternalSyntheticOutline0.m(muted, result, 31);
        result = FileProvider$$ExternalSyntheticOutline0.m(primary, result, 31);
        return Float.hashCode(grainIntensity) + result;
    }

    @Override
    public final String toString() {
        // Colours print in signed decimal through the helper and StringBuilder, and grainIntensity
        // as a float such as 0.5.
        StringBuilder builder = FileProvider$$ExternalSyntheticOutline0.m("NativeMenuColors(raised=", raised,
                ", surfaceContainerHigh=", surfaceContainerHigh, ", ink=");
        FileProvider$$ExternalSyntheticOutline0.m(builder, ink, ", muted=", muted, ", primary=");
        return builder.append(primary).append(", grainIntensity=").append(grainIntensity).append(")").toString();
    }
}
