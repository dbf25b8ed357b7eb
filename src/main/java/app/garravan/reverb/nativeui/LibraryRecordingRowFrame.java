/*
 * Immutable set of int colors for the background, border, disc and icon of one library recording
 * row, plus the alpha applied to the row's content.
 */
package app.garravan.reverb.nativeui;

public final class LibraryRecordingRowFrame {
    public final int background;
    public final int border;
    public final int disc;
    public final int icon;
    public final float contentAlpha;

    public LibraryRecordingRowFrame(int background, int border, int disc, int icon, float contentAlpha) {
        this.background = background;
        this.border = border;
        this.disc = disc;
        this.icon = icon;
        this.contentAlpha = contentAlpha;
    }

    /**
     * Float.compare treats NaN as equal to itself and 0.0f as different from -0.0f, which matches
     * Float.hashCode, so equal frames hash alike.
     */
    @Override public final boolean equals(Object other) {
        return this == other || other instanceof LibraryRecordingRowFrame that
                && background == that.background && border == that.border
                && disc == that.disc && icon == that.icon
                && Float.compare(contentAlpha, that.contentAlpha) == 0;
    }

    @Override public final int hashCode() {
        return 31 * (31 * (31 * (31 * Integer.hashCode(background) + border)
                + disc) + icon) + Float.hashCode(contentAlpha);
    }

    @Override public final String toString() {
        return "LibraryRecordingRowFrame(background=" + background + ", border=" + border + ", disc=" + disc
                + ", icon=" + icon + ", contentAlpha=" + contentAlpha + ")";
    }
}
