/*
 * Holds seven text styles, each a copy of a NativeTypography style with a few properties changed.
 * The secondary constructor builds all seven from one typography, so they follow its role sizes
 * and weights.
 */
package garravan.ui.text

import garravan.ui.text.font.FontFamily
import garravan.ui.text.font.FontWeight
import garravan.ui.unit.sp

data class NativeReadoutTypography(
    val retentionLabel: TextStyle,
    val retentionEstimate: TextStyle,
    val libraryHeader: TextStyle,
    val playerTimestamp: TextStyle,
    val timelineTimestamp: TextStyle,
    val timelineBubble: TextStyle,
    val rangeBufferLabel: TextStyle
) {
    /**
     * The two retention styles copy defaultTextStyle with a new size and a 20 sp line, and the
     * rest start from a role. For example, libraryHeader is LABEL_LARGE with 0.04 sp tracking, and
     * timelineBubble turns LABEL_MEDIUM into 11 sp SemiBold monospace on a 13 sp line with a fresh
     * PlatformTextStyle.
     */
    constructor(typography: NativeTypography) : this(
        retentionLabel = typography.defaultTextStyle.copy(
            fontSize = 14.sp,
            lineHeight = 20.sp
        ),
        retentionEstimate = typography.defaultTextStyle.copy(
            fontSize = 13.sp,
            lineHeight = 20.sp
        ),
        libraryHeader = typography.get(NativeTypographyRole.LABEL_LARGE).copy(
            letterSpacing = 0.04f.sp
        ),
        playerTimestamp = typography.get(NativeTypographyRole.BODY_SMALL)
            .copy(fontFamily = FontFamily.Monospace),
        timelineTimestamp = typography.get(NativeTypographyRole.LABEL_SMALL)
            .copy(fontFamily = FontFamily.Monospace),
        timelineBubble = typography.get(NativeTypographyRole.LABEL_MEDIUM).copy(
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace,
            lineHeight = 13.sp,
            platformStyle = PlatformTextStyle()
        ),
        rangeBufferLabel = typography.get(NativeTypographyRole.LABEL_SMALL)
            .copy(fontWeight = FontWeight.SemiBold)
    )
}
