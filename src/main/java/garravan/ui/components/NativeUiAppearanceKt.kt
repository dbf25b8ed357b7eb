/*
 * Builds section-title styles by overriding size, weight and line height (19sp, medium, 26sp) on
 * the default text style.
 */
@file:JvmName("NativeUiAppearanceKt")

package garravan.ui.components

import garravan.ui.text.NativeTypography
import garravan.ui.text.TextStyle
import garravan.ui.text.font.FontWeight
import garravan.ui.unit.sp

private val sectionTitleDefault = NativeTypography.Default.sectionTitleStyle()

fun NativeTypography.sectionTitleStyle(): TextStyle =
  defaultTextStyle.copy(
    fontSize = 19.sp,
    fontWeight = FontWeight.Medium,
    lineHeight = 26.sp,
  )
