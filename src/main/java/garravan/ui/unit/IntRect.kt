/*
 * Whole-pixel rectangles and the unit package's free functions. Java callers reach the functions
 * through the class IntRectKt: rounding a Rect to whole pixels, packing a TextUnit from a value and
 * a unit type, a float lerp, and the Density of a Context. IntRectKt is a multifile class, so other
 * files of this package can add functions to it under the same JvmName.
 */
@file:JvmName("IntRectKt")
@file:JvmMultifileClass

package garravan.ui.unit

import android.content.Context
import kotlin.math.roundToInt
import garravan.ui.geometry.Rect

class IntRect(
    @JvmField val left: Int,
    @JvmField val top: Int,
    @JvmField val right: Int,
    @JvmField val bottom: Int,
) {
    override fun equals(other: Any?): Boolean =
        other is IntRect && other.left == left && other.top == top && other.right == right && other.bottom == bottom
    override fun hashCode(): Int = ((left * 31 + top) * 31 + right) * 31 + bottom
    override fun toString(): String = "IntRect($left, $top, $right, $bottom)"
}

/** Each edge rounded to the nearest whole pixel. */
fun Rect.roundToIntRect(): IntRect =
    IntRect(left.roundToInt(), top.roundToInt(), right.roundToInt(), bottom.roundToInt())

/** A TextUnit of [value] in the unit whose type bits are [unitType] (0x1_0000_0000 for sp). */
fun pack(value: Float, unitType: Long): TextUnit = TextUnit(unitType or (value.toRawBits().toLong() and 0xffffffffL))

/** The value [fraction] of the way from [start] to [stop]. */
fun lerp(start: Float, stop: Float, fraction: Float): Float = (1 - fraction) * start + fraction * stop

/** The display density and font scale of [context]. */
fun Density(context: Context): DensityWithConverter {
    val fontScale = context.resources.configuration.fontScale
    return DensityWithConverter(context.resources.displayMetrics.density, fontScale, fontScaleConverter(fontScale))
}
