/*
 * Presents one HomeClickable to native pointer hit-testing as a leaf layout with a single click
 * node and no children. It counts as placed only while attached and VISIBLE. It reports the view's
 * pixel size and a square 48 dp minimum target, and maps screen positions through the window
 * coordinates. Hits are tested against a rounded path built from the view's size and radius.
 */
package app.garravan.reverb.nativeui

import android.view.View
import garravan.ui.geometry.Offset
import garravan.ui.geometry.Size
import app.garravan.reverb.NativeClickPhaseNode
import garravan.ui.input.phase.NativeViewPointerHitLayout
import garravan.ui.input.phase.NativeWindowPointerCoordinates
import kotlin.math.min

internal class HomeClickableHitLayout(
    node: NativeClickPhaseNode,
    private val clickable: HomeClickable,
    private val coordinates: NativeWindowPointerCoordinates,
) : NativeViewPointerHitLayout {
    override val nodes = listOf(node)
    override val placed: Boolean
        get() = clickable.isAttachedToWindow && clickable.visibility == View.VISIBLE
    override val minimumTouchTarget: Size
        get() = Size(48f * clickable.currentEnvironment.textDensity.density, 48f * clickable.currentEnvironment.textDensity.density)
    override val childrenInHitOrder: List<NativeViewPointerHitLayout>
        get() = emptyList()
    override val size: Size
        get() = Size(clickable.width.toFloat(), clickable.height.toFloat())

    override fun screenToLocal(position: Offset): Offset =
        with(coordinates.coordinates(clickable)) { local(position) }

    override fun withinLayerBounds(position: Offset): Boolean {
        // With no radiusDp, the radius is half the shorter side in dp: a 100x40 px view at density
        // 2 gives 40/(2*2)=10 dp, the 20 px the outline uses.
        val path = reverbGroupGeometry(
            clickable.width.toFloat(),
            clickable.height.toFloat(),
            clickable.currentEnvironment.textDensity.density,
            clickable.radiusDp
                ?: (min(clickable.width, clickable.height) / (clickable.currentEnvironment.textDensity.density * 2f)),
        )
        return path.contains(position.x, position.y)
    }
}
