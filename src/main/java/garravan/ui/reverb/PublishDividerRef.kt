/*
 * One zero-argument function object standing in for several bound method references; kind alone
 * chooses what invoke does: 10 dispatches an interop node's empty cancel, 11 tints an incident
 * status icon, 16 to 18 run a range
 * timeline gesture's normalFinish, 19 disposes an about content view and 20 reads its exterior
 * bottom paint space. R names the result type its users expect.
 */
package garravan.ui.reverb

import garravan.ui.input.phase.NativeAndroidInteropNode
import kotlin.jvm.internal.FunctionReferenceImpl

class PublishDividerRef<R>(
    arity: Int,
    target: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    @JvmField val kind: Byte,
) : FunctionReferenceImpl(arity, target, owner, name, signature, flags), () -> Any? {
    override fun invoke(): Any? = when (kind.toInt()) {
        10 -> (receiver as NativeAndroidInteropNode).dispatchEmptyCancel()
        11 -> (receiver as IncidentStatusIcon).applyColor()
        16, 17, 18 -> (receiver as `NativeRangeTimelineInput$Gesture`).normalFinish()
        19 -> (receiver as ReverbAboutContentView).dispose()
        20 -> (receiver as ReverbAboutContentView).exteriorBottomPaintSpace()
        else -> throw IllegalArgumentException("PublishDividerRef kind $kind")
    }
}
