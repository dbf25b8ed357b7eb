/*
 * The fifteen roles of the Material type scale, in its order, each with its size, line height,
 * weight and tracking in sp.
 */
package garravan.ui.text

enum class NativeTypographyRole(val style: NativeTypographyMetrics) {
    DISPLAY_LARGE(materialTextStyle(57f, 64f, letterSpacingSp = -0.25f)),
    DISPLAY_MEDIUM(materialTextStyle(45f, 52f)),
    DISPLAY_SMALL(materialTextStyle(36f, 44f)),
    HEADLINE_LARGE(materialTextStyle(32f, 40f)),
    HEADLINE_MEDIUM(materialTextStyle(28f, 36f)),
    HEADLINE_SMALL(materialTextStyle(24f, 32f)),
    TITLE_LARGE(materialTextStyle(22f, 28f)),
    TITLE_MEDIUM(materialTextStyle(16f, 24f, 500, 0.15f)),
    TITLE_SMALL(materialTextStyle(14f, 20f, 500, 0.1f)),
    BODY_LARGE(materialTextStyle(16f, 24f, letterSpacingSp = 0.5f)),
    BODY_MEDIUM(materialTextStyle(14f, 20f, letterSpacingSp = 0.25f)),
    BODY_SMALL(materialTextStyle(12f, 16f, letterSpacingSp = 0.4f)),
    LABEL_LARGE(materialTextStyle(14f, 20f, 500, 0.1f)),
    LABEL_MEDIUM(materialTextStyle(12f, 16f, 500, 0.5f)),
    LABEL_SMALL(materialTextStyle(11f, 16f, 500, 0.5f)),
}
