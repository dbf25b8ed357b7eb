/*
 * Drag-pointer predicate that rejects every change by always returning false.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.NativeDragPointerChange

private class HomeClickableDragPointerFilter : (NativeDragPointerChange) -> Boolean {
    override fun invoke(change: NativeDragPointerChange): Boolean = false
}
