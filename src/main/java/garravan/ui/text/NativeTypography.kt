/*
 * Builds one TextStyle per NativeTypographyRole from that role's metrics and stores it in an array
 * indexed by ordinal. From these it derives a default style and a button label style by merging
 * role styles onto inheritedTextStyle. get reads the array by ordinal, and Default is built once
 * when the companion is first used.
 */
package garravan.ui.text

import garravan.ui.text.font.FontFamily
import garravan.ui.text.font.FontWeight
import garravan.ui.unit.TextUnit
import garravan.ui.unit.sp

class NativeTypography {
    /**
     * Ordinals 0 to 5, 8, 13 and 14 copy inheritedTextStyle with sans-serif and full metrics. The
     * rest start from a bare TextStyle with no family and drop tracking except for LABEL_LARGE.
     * Any ordinal past 14 throws, so a new role must join one list.
     */
    val roles: Array<TextStyle> = Array(NativeTypographyRole.entries.size) { index ->
        val role = NativeTypographyRole.entries[index]
        val metrics = role.style
        val tracking = metrics.letterSpacingSp
        val lineHeight = metrics.lineHeightSp
        val fontSize = metrics.fontSizeSp
        val fontWeight = metrics.fontWeight
        // Roles are grouped by their NativeTypographyRole ordinal
        when (role.ordinal) {
            0, 1, 2, 3, 4, 5, 8, 13, 14 -> inheritedTextStyle.copy(
                fontFamily = FontFamily.SansSerif,
                fontWeight = FontWeight(fontWeight.toInt()),
                fontSize = fontSize.sp,
                lineHeight = lineHeight.sp,
                letterSpacing = tracking.sp
            )

            6, 7, 9, 10, 11, 12 -> TextStyle(
                fontSize = fontSize.sp,
                lineHeight = lineHeight.sp,
                letterSpacing = if (role == NativeTypographyRole.LABEL_LARGE) {
                    tracking.sp
                } else {
                    TextUnit.Unspecified
                },
                fontWeight = FontWeight(fontWeight.toInt())
            )

            else -> throw NoWhenBranchMatchedException()
        }
    }
    /**
     * This must come after roles because get reads that array, and declaring it earlier would read
     * an uninitialized field.
     */
    val defaultTextStyle: TextStyle = inheritedTextStyle.merge(get(NativeTypographyRole.BODY_LARGE))
    val buttonLabelStyle: TextStyle = defaultTextStyle.merge(get(NativeTypographyRole.LABEL_LARGE))

    operator fun get(role: NativeTypographyRole): TextStyle = roles[role.ordinal]

    companion object {
        val Default: NativeTypography = NativeTypography()
    }
}
