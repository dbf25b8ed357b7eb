/*
 * Mutable holder for three colour ints, each paired with a long Lab field.
 */
package app.garravan.reverb.nativeui;

public final class FineSeekColorPalette {
    public int primary;
    public int secondary;
    public int tertiary;
    public long primaryLab;
    public long secondaryLab;
    public long tertiaryLab;
}
