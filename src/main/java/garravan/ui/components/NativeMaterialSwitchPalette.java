/*
 * Immutable value holding the six resolved colour ints of a Material switch palette, with
 * field-by-field equality, a matching hash and a readable string form.
 */
package garravan.ui.components;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

/** Complete resolved Material switch palette. */
public final class NativeMaterialSwitchPalette {
    public final int surface;
    public final int onSurface;
    public final int primary;
    public final int onPrimary;
    public final int outline;
    public final int surfaceContainerHighest;

    public NativeMaterialSwitchPalette(
            int surface,
            int onSurface,
            int primary,
            int onPrimary,
            int outline,
            int surfaceContainerHighest) {
        this.surface = surface;
        this.onSurface = onSurface;
        this.primary = primary;
        this.onPrimary = onPrimary;
        this.outline = outline;
        this.surfaceContainerHighest = surfaceContainerHighest;
    }

    @Override
    public final boolean equals(Object o) {
        // Equal only to another palette whose six colour ints all match; comparison stops at the
        // first differing field, in declaration order.
        if (this == o) {
            return true;
        }
        if (!(o instanceof NativeMaterialSwitchPalette)) {
            return false;
        }
        NativeMaterialSwitchPalette palette = (NativeMaterialSwitchPalette) o;
        if (surface != palette.surface) {
            return false;
        }
        if (onSurface != palette.onSurface) {
            return false;
        }
        if (primary != palette.primary) {
            return false;
        }
        if (onPrimary != palette.onPrimary) {
            return false;
        }
        if (outline != palette.outline) {
            return false;
        }
        return surfaceContainerHighest == palette.surfaceContainerHighest;
    }

    @Override
    public final int hashCode() {
        // Starts from surface times 31, folds in the next four fields through the helper with
        // multiplier 31, then adds surfaceContainerHighest, so every field that equals compares
        // feeds the hash.
        int result = Integer.hashCode(surface) * 31;
        result = FileProvider$$ExternalSyntheticOutline0.m(onSurface, result, 31);
        result = FileProvider$$ExternalSyntheticOutline0.m(primary, result, 31);
        result = FileProvider$$ExternalSyntheticOutline0.m(onPrimary, result, 31);
        result = FileProvider$$ExternalSyntheticOutline0.m(outline, result, 31);
        return Integer.hashCode(surfaceContainerHighest) + result;
    }

    @Override
    public final String toString() {
        // Fields print in declaration order as name=value pairs; the tail uses
        // StringBuilder.append(int), so colour ints show in signed decimal, opaque white appearing
        // as -1.
        StringBuilder builder = FileProvider$$ExternalSyntheticOutline0.m("NativeMaterialSwitchPalette(surface=",
                surface, ", onSurface=", onSurface, ", primary=");
        FileProvider$$ExternalSyntheticOutline0.m(builder, primary, ", onPrimary=", onPrimary, ", outline=");
        return builder.append(outline).append(", surfaceContainerHighest=").append(surfaceContainerHighest)
                .append(")").toString();
    }
}
