/*
 * Holds the root of a pointer hit layout spanning sheets, whose children in hit order are whatever
 * `sheets` holds. The root layout reports the attached state and size of `root`, has no nodes of
 * its own, no minimum touch target, and accepts every position as inside its bounds. Coordinate
 * conversion goes through `geometry` against `root`, so `root` must be set before any conversion.
 * `close` cancels pointer input on the root, then clears every hit list and the root.
 */
package app.garravan.reverb.nativeui

import garravan.ui.input.phase.NativeViewPhasePointerNode

import garravan.ui.input.phase.NativeViewPointerHitLayout
import garravan.ui.input.phase.NativeWindowPointerCoordinates
import garravan.ui.geometry.Offset
import garravan.ui.geometry.Size

class SheetPointerOwner(val density: Float) : AutoCloseable {
    var root: SheetRoot? = null
    /**
     * `checkNotNull` throws `IllegalStateException` if a conversion runs while `root` is null.
     */
    val geometry = NativeWindowPointerCoordinates { checkNotNull(root) }
    var sheets: List<NativeViewPointerHitLayout> = emptyList()
    var contentHits: List<NativeViewPointerHitLayout> = emptyList()
    var fixedContentHits: List<NativeViewPointerHitLayout> = emptyList()
    var combinedContentHits: List<NativeViewPointerHitLayout> = emptyList()
    val layout = object : NativeViewPointerHitLayout {
        override val placed: Boolean get() = root?.isAttachedToWindow == true
        // With no root the layout reports unplaced and a 0 by 0 size.
        override val size: Size get() = Size(root?.width?.toFloat() ?: 0f, root?.height?.toFloat() ?: 0f)
        override val childrenInHitOrder: List<NativeViewPointerHitLayout> get() = sheets
        override val nodes: List<NativeViewPhasePointerNode> get() = emptyList()
        override val minimumTouchTarget: Size get() = Size(0f, 0f)
        override fun screenToLocal(position: Offset): Offset =
            geometry.coordinates(checkNotNull(root)).local(position)

        override fun withinLayerBounds(position: Offset): Boolean = true
    }

    override fun close() {
        root?.cancelPointerInput()
        sheets = emptyList()
        contentHits = emptyList()
        fixedContentHits = emptyList()
        combinedContentHits = emptyList()
        root = null
    }
}
