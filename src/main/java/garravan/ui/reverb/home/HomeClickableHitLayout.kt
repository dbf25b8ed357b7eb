/*
 * Describes one HomeClickable as a leaf of a pointer hit-test tree: it has a single node and no
 * children, and it counts as placed only while attached and visible. Sizes and points are packed
 * into a Long as two float bit patterns, with x or width in the high 32 bits and y or height in
 * the low 32 bits. A screen point is mapped into the view's local space, then tested against the
 * same rounded shape the view uses.
 */
package garravan.ui.reverb.home

import android.view.View

import garravan.ui.input.phase.NativeClickPhaseNode
import garravan.ui.input.phase.NativeViewPointerHitLayout
import garravan.ui.input.phase.NativeWindowPointerCoordinates
import garravan.ui.graphics.Matrix
import garravan.ui.geometry.Size

internal class HomeClickableHitLayout(
    node: NativeClickPhaseNode,
    private val clickable: HomeClickable,
    private val coordinates: NativeWindowPointerCoordinates,
) : NativeViewPointerHitLayout {
    override val nodes: List<NativeClickPhaseNode> = listOf(node)
    override val childrenInHitOrder: List<NativeViewPointerHitLayout> = emptyList()
    override val placed: Boolean
        get() = clickable.isAttachedToWindow && clickable.visibility == View.VISIBLE
    override val size: Size
        get() {
            val width = clickable.width.toFloat()
            val height = clickable.height.toFloat()
            // Width in the high 32 bits, height in the low 32 bits.
            return Size((width.toRawBits().toLong() shl 32) or (height.toRawBits().toLong() and 0xffffffffL))
        }

    override val minimumTouchTarget: Size
        get() {
            // A square of 48 dp; at density 3, that is 144f for both width and height.
            val width = 48f * clickable.currentEnvironment.theme.density.density
            val height = 48f * clickable.currentEnvironment.theme.density.density
            return Size((width.toRawBits().toLong() shl 32) or (height.toRawBits().toLong() and 0xffffffffL))
        }

    override fun screenToLocal_hQBYu9c(screenPoint: Long): Long =
        coordinates.coordinates(clickable).local_hQBYu9c(screenPoint)

    override fun withinLayerBounds_szfHCVE(localPoint: Long): Boolean {
        // Unpacks the high and low halves back into floats, mirroring the packing used by size.
        val x = Float.fromBits((localPoint shr 32).toInt())
        val y = Float.fromBits((localPoint and 0xffffffffL).toInt())
        // Uses the same half-shorter-side fallback radius as HomeClickable's admitDown, so hit
        // testing and touch admission agree on the shape.
        return Matrix.roundedGroupContains(
            width = clickable.width.toFloat(),
            height = clickable.height.toFloat(),
            density = clickable.density,
            radiusDp = clickable.cornerRadiusDp
                ?: (minOf(clickable.width, clickable.height).toFloat() / (clickable.density * 2f)),
            x = x,
            y = y,
        )
    }
}
