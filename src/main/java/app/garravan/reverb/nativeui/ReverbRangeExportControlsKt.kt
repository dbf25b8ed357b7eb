/*
 * Defines the buffer label style by taking the small-label role style and making it semibold.
 */
@file:JvmName("ReverbRangeExportControlsKt")

package app.garravan.reverb.nativeui

import garravan.ui.text.TextStyle
import garravan.ui.text.font.FontWeight

val rangeBufferLabelStyle: TextStyle =
    ReverbParagraphStyles.get(ReverbTextRole.LABEL_SMALL).copy(fontWeight = FontWeight.SemiBold)
