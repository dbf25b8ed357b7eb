/*
 * Dismisses the clear-buffer prompt by clearing the owner's pending buffer and republishing the UI
 * state, without contacting the service or touching any running clear.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.NativeCaptureUiOwner
import kotlin.jvm.internal.FunctionReferenceImpl

class ClearBufferDismissAction(
    receiver: NativeCaptureUiOwner
) : () -> Any?, FunctionReferenceImpl(0, receiver, NativeCaptureUiOwner::class.java, "dismissClearBuffer", "dismissClearBuffer()V", 0) {
    override fun invoke() {
        val owner = receiver as NativeCaptureUiOwner
        owner.pendingClearBuffer = null
        owner.publish()
    }

}
