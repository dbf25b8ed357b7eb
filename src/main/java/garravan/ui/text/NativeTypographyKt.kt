/*
 * Defines the base style that roles and defaultTextStyle build on, with line height centered and
 * untrimmed, and a helper that packs size, line height, weight (default 400) and tracking into
 * metrics.
 */
@file:JvmName("NativeTypographyKt")

package garravan.ui.text

import garravan.ui.text.style.LineHeightStyle

val inheritedTextStyle: TextStyle = TextStyle.Default.copy(
    platformStyle = PlatformTextStyle(),
    lineHeightStyle = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.None
    )
)

fun materialTextStyle(
    fontSizeSp: Float,
    lineHeightSp: Float,
    fontWeight: Int = 400,
    letterSpacingSp: Float = 0f
): NativeTypographyMetrics = NativeTypographyMetrics(
    fontSizeSp,
    lineHeightSp,
    fontWeight,
    letterSpacingSp,
    0
)
