/*
 * NativeTypographyMetrics uses DEFAULT when defaults-mask bit 4 is set, else SANS_SERIF.
 */
package garravan.ui.text;

public enum NativeTypographyFontFamily {
    DEFAULT,
    SANS_SERIF,
}
