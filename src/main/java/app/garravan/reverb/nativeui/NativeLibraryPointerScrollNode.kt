/*
 * Wraps a scroll drag node so events reach it only while the edge-dismiss gesture does not reserve
 * scroll; the view and cancel calls always pass straight through to the wrapped node.
 */
package app.garravan.reverb.nativeui

import android.view.View
import app.garravan.reverb.NativeDragPointerEvent
import app.garravan.reverb.NativePointerPass
import garravan.ui.input.phase.NativeViewPhasePointerNode

internal class NativeLibraryPointerScrollNode(
    private val node: NativeViewPhasePointerNode,
    private val binding: NativeLibraryPointerBinding
) : NativeViewPhasePointerNode {
    override val view: View
        get() = node.view

    override fun dispatch(event: NativeDragPointerEvent, pass: NativePointerPass) {
        if (!binding.edge.reservesScroll) node.dispatch(event, pass)
    }

    override fun cancel() = node.cancel()
}
