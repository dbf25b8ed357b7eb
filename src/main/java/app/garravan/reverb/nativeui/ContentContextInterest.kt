/*
 * Wraps the drag node's interest check as a function from a pointer change to a Boolean.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.NativeDragPointerChange

internal class ContentContextInterest(
    private val dragNode: NativeActionSheetDragNode,
) : (NativeDragPointerChange) -> Boolean {
    override fun invoke(change: NativeDragPointerChange): Boolean {
        return dragNode.interested(change)
    }
}
