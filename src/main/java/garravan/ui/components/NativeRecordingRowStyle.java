/*
 * Chooses the colours of a recording row from a colour scheme and whether the row is selected. A
 * group surface recipe supplies the unselected fill and border.
 */
package garravan.ui.components;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

public final class NativeRecordingRowStyle {
    public final NativeGroupSurfaceRecipe surface =
            new NativeGroupSurfaceRecipe(16f, NativeGroupFill.FIELD, true, null);

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof NativeRecordingRowStyle) {
            NativeRecordingRowStyle style = (NativeRecordingRowStyle) o;
            // Only the surface decides equality, because the three alpha comparisons are literals
            // against themselves.
            return surface.equals(style.surface) && Float.compare(0.56F, 0.56F) == 0
                    && Float.compare(0.48F, 0.48F) == 0 && Float.compare(0.18F, 0.18F) == 0;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int m = FileProvider$$ExternalSyntheticOutline0.m(0.48F,
                FileProvider$$ExternalSyntheticOutline0.m(0.56F, surface.hashCode() * 31, 31), 31);
        return Float.hashCode(0.18F) + m;
    }

    public final NativeRecordingRowPaint target(NativeColorScheme scheme, boolean selected) {
        int primary = scheme.primary;
        // Selected rows use the fill, border and disc alphas 0.56, 0.48 and 0.18.
        int background = selected
                ? NativeChoicesKt.srgbColorWithAlpha(0.56F, scheme.primaryContainer)
                : surface.fillColor(scheme);
        // A selected row gets a primary border only when the surface is outlined; otherwise it
        // keeps the surface's own border colour.
        int border = selected && surface.getOutlined()
                ? NativeChoicesKt.srgbColorWithAlpha(0.48F, primary)
                : surface.borderColor(scheme);
        // The disc behind the icon is primary at 0.18 alpha when selected and surfaceContainerHigh
        // otherwise.
        int disc = selected
                ? NativeChoicesKt.srgbColorWithAlpha(0.18F, primary)
                : scheme.surfaceContainerHigh;
        int icon = selected ? primary : scheme.onSurface;
        // Content alpha is always 1f, so selection changes colours but never fades the content.
        return new NativeRecordingRowPaint(background, border, disc, icon, 1f);
    }

    @Override
    public final String toString() {
        return "NativeRecordingRowStyle(surface=" + surface
                + ", selectedFillAlpha=0.56, selectedBorderAlpha=0.48, selectedDiscAlpha=0.18)";
    }
}
