/*
 * Styles and builds settings section titles, and places a child view so that it mirrors under
 * right-to-left layout. A title is created as a body-large paragraph and then restyled with
 * `settingsSectionTitleStyle`, which is 19 sp medium with 26 sp line height.
 */
package app.garravan.reverb.nativeui

import garravan.ui.text.view.ParagraphView

import android.content.Context
import android.view.View
import android.view.ViewGroup
import garravan.ui.text.font.FontWeight
import garravan.ui.unit.sp

val settingsSectionTitleStyle = inheritedButtonBase.copy(
    fontSize = 19.sp,
    fontWeight = FontWeight.Medium,
    lineHeight = 26.sp,
)

/**
 * Applies the title style and colour to a paragraph, so it can also restyle an existing view.
 */
internal fun bindSectionTitle(view: ParagraphView, environment: ReverbViewEnvironment) {
    view.setTypography(settingsSectionTitleStyle, environment.textDensity, environment.sharedFontResolver)
    view.setTextColor(environment.palette.onSurface)
}

internal fun settingsSectionTitle(context: Context, text: Int, environment: ReverbViewEnvironment) =
    environment.paragraph(context, context.getString(text), ReverbTextRole.BODY_LARGE, environment.palette.onSurface).apply {
        bindSectionTitle(this, environment)
    }

internal fun ViewGroup.placeLogical(view: View, left: Int, top: Int) {
    // In RTL, `left` is measured from the right edge: with width 400, left 16 and measured width
    // 100, start is 284, which leaves 16 px between the child and the parent's right edge.
    val start = if (layoutDirection == View.LAYOUT_DIRECTION_RTL) width - left - view.measuredWidth else left
    view.layout(start, top, start + view.measuredWidth, top + view.measuredHeight)
}
