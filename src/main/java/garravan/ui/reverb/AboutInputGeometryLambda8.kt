/*
 * Treats a pointer change as interested when the vertical scroll binding or the modal drag node
 * wants it; every kind does the same, and the node is asked only if the binding declines.
 */
package garravan.ui.reverb

import garravan.ui.common.NativeModalDragNode
import app.garravan.reverb.NativeDragPointerChange
import garravan.ui.scroll.NativeVerticalPhaseBinding

class AboutInputGeometryLambda8(
    private val binding: NativeVerticalPhaseBinding,
    private val node: NativeModalDragNode,
    private val kind: Byte,
) : (NativeDragPointerChange) -> Any? {
    override fun invoke(it: NativeDragPointerChange): Any? {
        return when (kind.toInt()) {
            0 -> binding.interested(it) || node.interested(it)
            else -> binding.interested(it) || node.interested(it)
        }
    }

}
