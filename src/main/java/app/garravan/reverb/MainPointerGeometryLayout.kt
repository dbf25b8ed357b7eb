/*
 * Presents the processor's owner view as a pointer hit layout. It reports the owner's size packed
 * into one Long and counts as placed only while mSpanFactory is set and the owner is attached. It
 * maps screen points through the window coordinates of mMetadataRepo and lists child hit layouts
 * for the known views. It has no nodes of its own and accepts every point.
 */
package app.garravan.reverb

import garravan.ui.common.SlotHolder3

import garravan.ui.input.phase.NativeViewPhasePointerNode
import garravan.ui.input.phase.NativeViewPointerHitLayout
import garravan.ui.input.phase.NativeWindowPointerCoordinates

internal class MainPointerGeometryLayout(private val processor: SlotHolder3) : NativeViewPointerHitLayout {
    override fun getSize_RTNFnO0(): Long {
        if (processor.mSpanFactory == null) return 0L
        val width = processor.owner.width.toFloat()
        val height = processor.owner.height.toFloat()
        // Width in the high 32 bits, height in the low 32 bits.
        return (width.toRawBits().toLong() shl 32) or (height.toRawBits().toLong() and 0xffffffffL)
    }

    override val nodes: List<NativeViewPhasePointerNode> get() = emptyList()

    override fun getMinimumTouchTarget_RTNFnO0(): Long = 0L

    override val placed: Boolean get() = processor.mSpanFactory != null && processor.owner.isAttachedToWindow

    override fun withinLayerBounds_szfHCVE(point: Long): Boolean = true

    override fun screenToLocal_hQBYu9c(screenPoint: Long): Long =
        (processor.mMetadataRepo as NativeWindowPointerCoordinates).coordinates(processor.owner).local_hQBYu9c(screenPoint)

    override val childrenInHitOrder: List<NativeViewPointerHitLayout> get() = processor.owner.run {
        val screenFeedback = feedback
        // The list is reversed so the view last in inputOrder is hit-tested first; unlisted views
        // and views without a layout are dropped.
        inputOrder.asReversed().mapNotNull { view ->
            when (view) {
                home -> homePointer.run { refresh(); layoutFor(home) }
                settings -> settingsPointer?.layout
                libraryLayer -> libraryPointer?.layout
                incidents -> incidentsPointer.layout
                screenFeedback -> screenFeedback.run {
                    // The feedback coordinates are rebased on the window's screen position before
                    // its hit layout is returned.
                    coordinates.beginFromParent(
                        (processor.owner.pointer.mMetadataRepo as NativeWindowPointerCoordinates).windowPositionInScreen
                    )
                    hitLayout
                }
                // Each toolbar view gets one shell layout, created on first use and reused
                // afterwards.
                libraryToolbar -> shellLayouts.getOrPut(view) { NativeMainScreenView.ShellLayout(this, view) }
                else -> null
            }
        }
    }
}
