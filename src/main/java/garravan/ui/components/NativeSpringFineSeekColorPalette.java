/*
 * A mutable holder for three colors, each an int paired with a long value.
 */
package garravan.ui.components;

public final class NativeSpringFineSeekColorPalette {
    public int primary;
    public long primaryLab;
    public int secondary;
    public long secondaryLab;
    public int tertiary;
    public long tertiaryLab;
}
