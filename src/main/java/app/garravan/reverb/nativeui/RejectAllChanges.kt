/*
 * A pointer-change predicate that returns false for every NativeDragPointerChange.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.NativeDragPointerChange

internal class RejectAllChanges : (NativeDragPointerChange) -> Boolean {
    override fun invoke(change: NativeDragPointerChange): Boolean = false
}
