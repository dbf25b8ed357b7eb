/*
 * The rounded rectangle a grouped surface is drawn and hit-tested with, all in pixels: its size,
 * its corner radius (at most half the shorter side) and the width of its outline stroke.
 */
package garravan.ui.geometry

import kotlin.math.max
import kotlin.math.min

class RoundedGroupGeometry(
    @JvmField val width: Float,
    @JvmField val height: Float,
    @JvmField val radius: Float,
    @JvmField val strokeWidth: Float,
) {
    /** A stroke as wide as half the shorter side covers the whole shape, so it is drawn as a fill. */
    @JvmField
    val fillBorder: Boolean = strokeWidth > 0f && strokeWidth * 2f >= min(width, height)

    /** The radius of a stroke centred on the bounds inset by half the stroke. */
    @JvmField
    val strokeRadius: Float = max(0f, radius - strokeWidth / 2f)

    /**
     * True inside the rounded shape; a finger is also accepted anywhere in the box grown on each
     * side to minimumTouchWidthPx.
     */
    fun acceptsPointer(x: Float, y: Float, finger: Boolean, minimumTouchWidthPx: Float): Boolean {
        if (x >= 0f && y >= 0f && x <= width && y <= height) {
            val cx = x.coerceIn(radius, max(radius, width - radius))
            val cy = y.coerceIn(radius, max(radius, height - radius))
            if ((x - cx) * (x - cx) + (y - cy) * (y - cy) <= radius * radius) return true
        }
        if (!finger) return false
        val slopX = max(0f, minimumTouchWidthPx - width) * 0.5f
        val slopY = max(0f, minimumTouchWidthPx - height) * 0.5f
        return x >= -slopX && x <= width + slopX && y >= -slopY && y <= height + slopY
    }
}
