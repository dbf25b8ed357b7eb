/*
 * Switches a chip's text styling between its normal and selected text styles, and skips the work
 * when nothing relevant has changed. The view's typeface, letter spacing, line spacing and font
 * padding are read once, when the object is constructed. So the object must be created before any
 * style is applied to the view, because these captured values restore the view when no text style
 * is set. Each call to apply compares its inputs with the last ones it stored in the mutable
 * fields.
 */
package garravan.ui.components

import android.util.TypedValue
import garravan.ui.unit.Density
import garravan.ui.unit.sp

class ChoiceTypography(
    val view: NativeChip,
    val style: NativeChoiceStyle,
) {
    val typeface = view.typeface
    val letterSpacing = view.letterSpacing
    val lineExtra = view.lineSpacingExtra
    val lineMultiplier = view.lineSpacingMultiplier
    val fontPadding = view.includeFontPadding
    var applied: NativeTextStyle? = null
    var initialized = false
    var density = Float.NaN
    var scaledDensity = Float.NaN
    var fontScale = Float.NaN
    var textScaleX = Float.NaN

    fun apply(checked: Boolean) {
        // When checked is true and there is no selectedTextStyle, this falls back to textStyle.
        val next = if (checked) style.selectedTextStyle ?: style.textStyle else style.textStyle
        val metrics = view.resources.displayMetrics
        val nextFontScale = view.resources.configuration.fontScale
        if (initialized &&
            applied == next &&
            density == metrics.density &&
            scaledDensity == metrics.scaledDensity &&
            fontScale == nextFontScale &&
            textScaleX == view.textScaleX
        ) {
            return
        }
        initialized = true
        applied = next
        density = metrics.density
        scaledDensity = metrics.scaledDensity
        fontScale = nextFontScale
        textScaleX = view.textScaleX
        if (next != null) {
            NativeControlsKt.componentTypography(view, next)
            return
        }
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, with(Density(view.context)) { style.textSizeSp.sp.toPx() })
        view.typeface = typeface
        view.letterSpacing = letterSpacing
        view.includeFontPadding = fontPadding
        view.setLineSpacing(lineExtra, lineMultiplier)
        applyComponentLineHeight(view, null, null)
    }
}
