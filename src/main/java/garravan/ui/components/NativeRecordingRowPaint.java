/*
 * Immutable value holding what a recording row is drawn with: four colour ints and an alpha for
 * its content. Two paints are equal only when all five fields match, and hashCode and toString
 * read the same fields in declaration order.
 */
package garravan.ui.components;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

/**
 * Colours and content alpha used to draw a recording row.
 */
public final class NativeRecordingRowPaint {
    /**
     * Colour ints for the row fill, outline, icon disc and icon, as chosen by
     * NativeRecordingRowStyle.target.
     */
    public final int background;
    public final int border;
    public final int disc;
    public final int icon;
    /**
     * Alpha for the row content; target always passes 1f.
     */
    public final float contentAlpha;

    public NativeRecordingRowPaint(int background, int border, int disc, int icon,
                                   float contentAlpha) {
        this.background = background;
        this.border = border;
        this.disc = disc;
        this.icon = icon;
        this.contentAlpha = contentAlpha;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NativeRecordingRowPaint)) {
            return false;
        }
        NativeRecordingRowPaint paint = (NativeRecordingRowPaint) o;
        if (background != paint.background) {
            return false;
        }
        if (border != paint.border) {
            return false;
        }
        if (disc != paint.disc) {
            return false;
        }
        if (icon != paint.icon) {
            return false;
        }
        // Float.compare, unlike ==, treats NaN as equal to itself and 0.0 as different from -0.0.
        // This matches Float.hashCode, so equal paints always hash alike.
        return Float.compare(contentAlpha, paint.contentAlpha) == 0;
    }

    @Override
    public final int hashCode() {
        // The hash starts from background and folds the remaining fields in declaration order.
        int hash = Integer.hashCode(background) * 31;
        hash = FileProvider$$ExternalSyntheticOutline0.m(border, hash, 31);
        hash = FileProvider$$ExternalSyntheticOutline0.m(disc, hash, 31);
        hash = FileProvider$$ExternalSyntheticOutline0.m(icon, hash, 31);
        return Float.hashCode(contentAlpha) + hash;
    }

    @Override
    public final String toString() {
        StringBuilder builder = FileProvider$$ExternalSyntheticOutline0.m("NativeRecordingRowPaint(background=",
                background, ", border=", border, ", disc=");
        FileProvider$$ExternalSyntheticOutline0.m(builder, disc, ", icon=", icon, ", contentAlpha=");
        return builder.append(contentAlpha).append(")").toString();
    }
}
