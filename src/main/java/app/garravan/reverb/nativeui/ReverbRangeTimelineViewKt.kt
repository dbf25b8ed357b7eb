/*
 * Defines two monospace text styles for the range timeline: labels based on the small-label role,
 * and bubble text based on the medium-label role.
 */
@file:JvmName("ReverbRangeTimelineViewKt")

package app.garravan.reverb.nativeui

import garravan.ui.text.PlatformTextStyle
import garravan.ui.text.TextStyle
import garravan.ui.text.font.FontFamily
import garravan.ui.text.font.FontWeight
import garravan.ui.unit.sp

val rangeTimelineLabelStyle: TextStyle =
    ReverbParagraphStyles.get(ReverbTextRole.LABEL_SMALL).copy(fontFamily = FontFamily.Monospace)

/**
 * Fixed 11 sp size and 13 sp line height, semibold, with a default platform style.
 */
val rangeBubbleTextStyle: TextStyle = ReverbParagraphStyles.get(ReverbTextRole.LABEL_MEDIUM).copy(
    fontSize = 11.sp,
    fontWeight = FontWeight.SemiBold,
    fontFamily = FontFamily.Monospace,
    lineHeight = 13.sp,
    platformStyle = PlatformTextStyle(),
)
