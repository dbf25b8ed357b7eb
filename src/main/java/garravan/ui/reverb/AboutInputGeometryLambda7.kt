/*
 * Reads y from the low 32 bits and x from the high 32 bits of the packed offset. For kind 0, a
 * negative y asks canScrollVertically(1) and any other y asks (-1). The bounds test is half-open,
 * so a point at x equal to width is outside.
 */
package garravan.ui.reverb

import garravan.ui.geometry.Offset
import garravan.ui.scroll.NativeVerticalViewport

// kind 0: whether the viewport can scroll against the vertical drag; otherwise: whether the point lies inside it.
class AboutInputGeometryLambda7(private val viewport: NativeVerticalViewport, private val kind: Byte) : (Offset) -> Any? {
    override fun invoke(it: Offset): Any? {
        val packedValue = it.packedValue
        return when (kind.toInt()) {
            0 -> viewport.canScrollVertically(if (Float.fromBits((packedValue and 0xffffffffL).toInt()) < 0f) 1 else -1)
            else -> {
                val x = Float.fromBits((packedValue shr 32).toInt())
                val y = Float.fromBits((packedValue and 0xffffffffL).toInt())
                x >= 0f && x < viewport.width && y >= 0f && y < viewport.height
            }
        }
    }

}
