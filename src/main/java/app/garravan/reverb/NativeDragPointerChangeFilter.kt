/*
 * A pointer-change predicate that rejects every change by always returning false.
 */
package app.garravan.reverb

import kotlin.jvm.functions.Function1

class NativeDragPointerChangeFilter : Function1<NativeDragPointerChange, Boolean> {
    override fun invoke(p1: NativeDragPointerChange): Boolean {
        return false
    }
}
