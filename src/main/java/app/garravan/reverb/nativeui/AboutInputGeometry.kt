/*
 * Describes the About screen to pointer hit testing as a tree of NativeViewPointerHitLayout nodes.
 * rootHit stands for root, has no pointer nodes of its own and exposes surfaces as its children.
 * Hit wraps any other view with its nodes, children and a clip test. root must be assigned before
 * size, screenToLocal or coordinates are used, though placed checks initialization first. close
 * shuts the binding and empties surfaces.
 */
package app.garravan.reverb.nativeui

import garravan.ui.input.phase.NativeViewPhasePointerNode

import android.view.View
import garravan.ui.scroll.NativeVerticalPhaseBinding
import garravan.ui.input.phase.NativeViewPointerHitLayout
import garravan.ui.input.phase.NativeWindowPointerCoordinates
import garravan.ui.geometry.Offset
import garravan.ui.geometry.Size

internal class AboutInputGeometry(val density: Float) : AutoCloseable {
    lateinit var root: ReverbAboutContentView
    val hasRoot: Boolean
        get() = ::root.isInitialized
    /**
     * Children of rootHit in hit order; replaced as a whole and emptied on close.
     */
    var surfaces: List<NativeViewPointerHitLayout> = emptyList()
    val coordinates = NativeWindowPointerCoordinates { root }
    var binding: NativeVerticalPhaseBinding? = null
    val rootHit = object : NativeViewPointerHitLayout {
        override val nodes: List<NativeViewPhasePointerNode>
            get() = emptyList()

        override val childrenInHitOrder: List<NativeViewPointerHitLayout>
            get() = surfaces

        override val size: Size
            get() = Size(root.width.toFloat(), root.height.toFloat())

        override val minimumTouchTarget: Size
            get() = Size(0f, 0f)

        override val placed: Boolean
            get() = this@AboutInputGeometry::root.isInitialized && root.isAttachedToWindow && root.isLaidOut

        override fun screenToLocal(position: Offset): Offset =
            coordinates.coordinates(root).local(position)

        // The root accepts every local position; only Hit nodes apply a clip.
        override fun withinLayerBounds(local: Offset): Boolean = true
    }

    inner class Hit(
        val view: View,
        override val nodes: List<NativeViewPhasePointerNode>,
        override val childrenInHitOrder: List<NativeViewPointerHitLayout>,
        val clip: (Offset) -> Boolean,
    ) : NativeViewPointerHitLayout {
        override val size: Size
            get() = Size(view.width.toFloat(), view.height.toFloat())

        /**
         * Minimum touch target is 48 times density per side, e.g. 96x96px at density 2.
         */
        override val minimumTouchTarget: Size
            get() = Size(density * 48f, density * 48f)

        /**
         * A view counts as placed only while attached, laid out and VISIBLE, so INVISIBLE or GONE
         * views drop out.
         */
        override val placed: Boolean
            get() = view.isAttachedToWindow && view.isLaidOut && view.visibility == View.VISIBLE

        override fun screenToLocal(position: Offset): Offset =
            coordinates.coordinates(view).local(position)

        override fun withinLayerBounds(local: Offset): Boolean = clip(local)
    }

    override fun close() {
        binding?.close()
        binding = null
        surfaces = emptyList()
    }
}
