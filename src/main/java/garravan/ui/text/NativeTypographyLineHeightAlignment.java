/*
 * NativeEditableLineHeightSpan maps Alignment.Center to CENTER and every other alignment to
 * PROPORTIONAL.
 */
package garravan.ui.text;

public enum NativeTypographyLineHeightAlignment {
    PROPORTIONAL,
    CENTER,
}
