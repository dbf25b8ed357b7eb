/*
 * Copies the large-label paragraph style and widens its letter spacing slightly.
 */
package app.garravan.reverb.nativeui

import garravan.ui.text.TextStyle
import garravan.ui.unit.sp

val libraryHeaderTextStyle: TextStyle = ReverbParagraphStyles.get(ReverbTextRole.LABEL_LARGE).copy(
    letterSpacing = 0.04.sp,
)
