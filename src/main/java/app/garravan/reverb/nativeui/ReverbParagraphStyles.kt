/*
 * Builds one text style per text role once, on first use of the object, and serves them by the
 * role's ordinal. The init block walks the role entries in order and turns each spec's size, line
 * height, weight and spacing into style units. It sorts the roles into two groups: one copies a
 * shared base with centred line height and a sans-serif family, the other starts from a plain
 * style. get then returns the stored entry without building anything.
 */
package app.garravan.reverb.nativeui

import garravan.ui.text.PlatformTextStyle
import garravan.ui.text.TextStyle
import garravan.ui.text.font.FontFamily
import garravan.ui.text.font.FontWeight
import garravan.ui.text.style.LineHeightStyle
import garravan.ui.unit.TextUnit
import garravan.ui.unit.sp

internal object ReverbParagraphStyles {
    // One style per text role, indexed by the role's ordinal.
    val values: Array<TextStyle>

    /**
     * Must stay above the init block, because property initializers and init blocks run in textual
     * order and the array below copies this value.
     */
    val inheritedBase = TextStyle.Default.copy(
        platformStyle = PlatformTextStyle(),
        lineHeightStyle = LineHeightStyle(
            alignment = LineHeightStyle.Alignment.Center,
            trim = LineHeightStyle.Trim.None
        ),
    )

    init {
        val roles = ReverbTextRole.entries
        // Index i holds the style for the role at ordinal i, which is what get relies on.
        values = Array(roles.size) { index ->
            val role = roles[index]
            val spec = role.style
            val fontSize = spec.fontSizeSp.sp
            val lineHeight = spec.lineHeightSp.sp
            // The when has no else branch, so a role added to the enum will not compile until it
            // is put in one of these two groups.
            when (role) {
                // These build on the shared base with a sans-serif family.
                ReverbTextRole.DISPLAY_MEDIUM,
                ReverbTextRole.HEADLINE_MEDIUM,
                ReverbTextRole.HEADLINE_SMALL,
                ReverbTextRole.TITLE_LARGE,
                ReverbTextRole.TITLE_MEDIUM,
                ReverbTextRole.TITLE_SMALL,
                ReverbTextRole.BODY_LARGE,
                ReverbTextRole.SUPPORTING,
                ReverbTextRole.TOOL_TITLE,
                ReverbTextRole.SETTINGS_TITLE -> inheritedBase.copy(
                    fontSize = fontSize,
                    fontWeight = FontWeight(spec.fontWeight.toInt()),
                    fontFamily = FontFamily.SansSerif,
                    letterSpacing = spec.letterSpacingSp.sp,
                    lineHeight = lineHeight,
                )

                // These start from a plain style; only LABEL_LARGE keeps its letter spacing.
                ReverbTextRole.LABEL_LARGE,
                ReverbTextRole.LABEL_MEDIUM,
                ReverbTextRole.LABEL_SMALL,
                ReverbTextRole.BODY_MEDIUM,
                ReverbTextRole.BODY_SMALL,
                ReverbTextRole.NUMERIC -> TextStyle(
                    fontSize = fontSize,
                    fontWeight = FontWeight(spec.fontWeight.toInt()),
                    letterSpacing = if (role == ReverbTextRole.LABEL_LARGE) spec.letterSpacingSp.sp else TextUnit.Unspecified,
                    lineHeight = lineHeight,
                )
            }
        }
    }

    /**
     * Plain array lookup; the array was sized from the same entries list, so every role has a
     * slot.
     */
    operator fun get(role: ReverbTextRole): TextStyle = values[role.ordinal]
}
