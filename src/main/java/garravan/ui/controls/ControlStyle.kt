/*
 * Turns a palette into control ink. It reads the display density and computes the selected ink
 * once. It then builds three foreground state lists, which foregroundStates returns when a caller
 * asks for matching colors with the default disabled color; any other combination gets a new list.
 * The disabled color is blended from surface and muted one ARGB channel at a time on every call.
 * dp scales a value by the density captured at construction.
 */
package garravan.ui.controls

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import kotlin.math.roundToInt
import garravan.ui.graphics.Matrix

/**
 * Control colors and dimensions derived from a [ControlPalette] and the display density.
 *
 * @property palette colors the controls are painted from.
 * @property density display density for native control dimensions.
 * @property selectedInk readable foreground for selected fills.
 */
class ControlStyle(
    context: Context,
    val palette: ControlPalette,
) {
    /**
     * Read once at construction, so dp keeps this value even if the context's display metrics
     * change later.
     */
    val density: Float = context.resources.displayMetrics.density
    /**
     * This must stay above the three state lists: Kotlin runs property initializers in source
     * order, and those lists would read zero for the pressed ink if this came after them.
     */
    val selectedInk: Int = selectionForeground(palette.selection, palette.surface, palette.onAccent, palette.content)

    val contentColors: ColorStateList =
        Matrix.makeForeground(palette.content, selectedInk, disabledForeground())

    val accentColors: ColorStateList =
        Matrix.makeForeground(palette.accent, selectedInk, disabledForeground())

    /**
     * Filled controls pass onAccent for both the default and the pressed slot, so their ink stays
     * the same when selected.
     */
    val filledColors: ColorStateList =
        Matrix.makeForeground(palette.onAccent, palette.onAccent, disabledForeground())

    /**
     * Resolves a foreground state list, reusing the cached lists when the colors match them.
     *
     * @param enabled foreground used in the default state.
     * @param pressed foreground used in the selected state.
     * @param disabled foreground used in the disabled state.
     * @return color state list for the given foregrounds.
     */
    fun foregroundStates(enabled: Int, pressed: Int, disabled: Int = disabledForeground()): ColorStateList {
        // A custom disabled color always builds a new list, because all three cached lists were
        // built with the default disabled color.
        if (disabled != disabledForeground()) {
            return Matrix.makeForeground(enabled, pressed, disabled)
        }
        return when {
            // For example, foregroundStates(palette.content, selectedInk) returns the same
            // contentColors instance on every call.
            enabled == palette.content && pressed == selectedInk -> contentColors
            enabled == palette.accent && pressed == selectedInk -> accentColors
            enabled == palette.onAccent && pressed == palette.onAccent -> filledColors
            else -> Matrix.makeForeground(enabled, pressed, disabled)
        }
    }

    /** Disabled glyph color, blended channel by channel between the palette's surface and muted colors. */
    fun disabledForeground(): Int =
        Color.argb(
            Matrix.blendChannel(palette.surface, palette.muted, 24),
            Matrix.blendChannel(palette.surface, palette.muted, 16),
            Matrix.blendChannel(palette.surface, palette.muted, 8),
            Matrix.blendChannel(palette.surface, palette.muted, 0),
        )

    /**
     * Converts density-independent measurements to physical pixels using the display density.
     *
     * @param value measurement in density-independent pixels.
     * @return rounded physical pixels.
     */
    fun dp(value: Int): Int = (value * density).roundToInt()

    companion object {
        @JvmField
        val DISABLED: IntArray = intArrayOf(-android.R.attr.state_enabled)

        @JvmField
        val SELECTED: IntArray = intArrayOf(android.R.attr.state_selected)

        @JvmField
        val DEFAULT: IntArray = IntArray(0)
    }
}

/**
 * The ink for content on a selection fill laid over surface: preferred when it reaches 4.5:1
 * against the composited fill, else fallback, which is kept as it is only when it is readable
 * too; otherwise black or white, whichever contrasts more.
 */
fun selectionForeground(selection: Int, surface: Int, preferred: Int, fallback: Int): Int {
    val fill = androidx.core.graphics.ColorUtils.compositeColors(selection, surface or -0x1000000)
    val ink = if (androidx.core.graphics.ColorUtils.calculateContrast(preferred, fill) >= 4.5) preferred else fallback
    return Matrix.textSurfaceForeground(ink, Matrix.textSurfaceRange(fill))
}
