/*
 * The app's text roles: the Material type scale roles that the screens use, plus four of its own
 * (supporting text, tool and settings titles, numeric readouts), each with its size, line height,
 * weight and tracking in sp. ReverbParagraphStyles turns each into a TextStyle by ordinal.
 */
package app.garravan.reverb.nativeui

enum class ReverbTextRole(val style: ReverbTextStyle) {
    DISPLAY_MEDIUM(materialTextStyle(45f, 52f)),
    HEADLINE_MEDIUM(materialTextStyle(28f, 36f)),
    HEADLINE_SMALL(materialTextStyle(24f, 32f)),
    TITLE_LARGE(materialTextStyle(22f, 28f)),
    TITLE_MEDIUM(materialTextStyle(16f, 24f, 500, 0.15f)),
    TITLE_SMALL(materialTextStyle(14f, 20f, 500, 0.1f)),
    BODY_LARGE(materialTextStyle(16f, 24f, letterSpacingEm = 0.5f)),
    BODY_MEDIUM(materialTextStyle(14f, 20f, letterSpacingEm = 0.25f)),
    BODY_SMALL(materialTextStyle(12f, 16f, letterSpacingEm = 0.4f)),
    LABEL_LARGE(materialTextStyle(14f, 20f, 500, 0.1f)),
    LABEL_MEDIUM(materialTextStyle(12f, 16f, 500, 0.5f)),
    LABEL_SMALL(materialTextStyle(11f, 16f, 500, 0.5f)),
    SUPPORTING(materialTextStyle(14f, 20f, letterSpacingEm = 0.25f)),
    TOOL_TITLE(materialTextStyle(22f, 28f)),
    SETTINGS_TITLE(materialTextStyle(22f, 28f)),
    NUMERIC(materialTextStyle(14f, 20f, 500)),
}
