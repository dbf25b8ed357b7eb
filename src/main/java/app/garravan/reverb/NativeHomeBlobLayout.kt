/*
 * Presents a ReverbHomeBlobControl view as a leaf in the pointer hit-testing tree, owning one
 * click node and no children. Placement, size and window-to-local mapping are read from the live
 * view each time they are asked for, so they follow later layout changes. The minimum touch target
 * is a square whose side comes from the supplied lambda on every read, and every point counts as
 * inside the layer bounds.
 */
package app.garravan.reverb

import android.view.View

import app.garravan.reverb.nativeui.ReverbHomeBlobControl

import garravan.ui.geometry.Offset
import garravan.ui.geometry.Size
import garravan.ui.input.phase.NativeViewPointerHitLayout
import garravan.ui.input.phase.NativeWindowPointerCoordinates

class NativeHomeBlobLayout(
    node: NativeClickPhaseNode,
    private val blob: ReverbHomeBlobControl,
    private val minimumTarget: () -> Float,
    private val coordinates: NativeWindowPointerCoordinates,
) : NativeViewPointerHitLayout {
    override val nodes = listOf(node)
    override val childrenInHitOrder: List<NativeViewPointerHitLayout> = emptyList()
    override val minimumTouchTarget: Size
        get() {
            val value = minimumTarget()
            return Size(value, value)
        }
    override val placed: Boolean
        get() = blob.isAttachedToWindow && blob.visibility == View.VISIBLE
    override val size: Size
        get() {
            val w = blob.width.toFloat()
            val h = blob.height.toFloat()
            return Size(w, h)
        }

    override fun screenToLocal(point: Offset): Offset =
        coordinates.coordinates(blob).local(point)

    override fun withinLayerBounds(point: Offset): Boolean = true
}
