/*
 * Text styles for the retention value label and its estimate line.
 */
package app.garravan.reverb.nativeui

import garravan.ui.unit.sp

val retentionValueLabelStyle = inheritedButtonBase.copy(
    fontSize = 14.sp,
    lineHeight = 20.sp,
)

val retentionValueEstimateStyle = inheritedButtonBase.copy(
    fontSize = 13.sp,
    lineHeight = 20.sp,
)
