/*
 * Passes a NativeDragPointerChange to the receiver's interested method and returns the result; a
 * receiver that is not a NativeVerticalPhaseBinding makes the cast throw.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.NativeDragPointerChange
import garravan.ui.scroll.NativeVerticalPhaseBinding
import kotlin.jvm.internal.FunctionReferenceImpl

internal class RepositoryNodeInterest(
    arity: Int,
    receiver: Any?,
    owner: Class<*>?,
    name: String,
    signature: String,
    flags: Int,
) : FunctionReferenceImpl(
    arity,
    receiver,
    owner,
    name, signature,
    flags,
),
    (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? =
        ((receiver as NativeVerticalPhaseBinding).interested(p1 as NativeDragPointerChange))
}
