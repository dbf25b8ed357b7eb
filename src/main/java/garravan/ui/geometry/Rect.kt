/*
 * A rectangle in pixels by its four edges, left and top inclusive, right and bottom exclusive.
 * Moving and clipping return new rectangles.
 */
package garravan.ui.geometry

import kotlin.math.max
import kotlin.math.min

data class Rect(
    @JvmField val left: Float,
    @JvmField val top: Float,
    @JvmField val right: Float,
    @JvmField val bottom: Float,
) {
    val width: Float get() = right - left
    val height: Float get() = bottom - top
    val center: Offset get() = Offset(left + width / 2f, top + height / 2f)

    /** True when the rectangle covers no area. */
    val isEmpty: Boolean get() = left >= right || top >= bottom

    fun translate(offset: Offset): Rect = translate(offset.x, offset.y)

    fun translate(translateX: Float, translateY: Float): Rect =
        Rect(left + translateX, top + translateY, right + translateX, bottom + translateY)

    /** The same move as [translate] for a Java caller holding the offset as a packed long. */
    fun translate_szfHCVE(offset: Long): Rect = translate(Offset(offset))

    /** The overlap of the two rectangles; empty (possibly inverted) when they do not meet. */
    fun intersect(other: Rect): Rect =
        Rect(max(left, other.left), max(top, other.top), min(right, other.right), min(bottom, other.bottom))

    companion object {
        @JvmField val Zero = Rect(0f, 0f, 0f, 0f)
    }
}
