/*
 * Asks the service to cancel the clear operation this UI currently tracks. If the service accepts,
 * it marks the status as cancellation-requested and republishes the UI state.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.NativeCaptureUiOwner
import kotlin.jvm.internal.FunctionReferenceImpl

class ClearBufferCancellationAction(
    receiver: NativeCaptureUiOwner
) : () -> Any?, FunctionReferenceImpl(0, receiver, NativeCaptureUiOwner::class.java, "requestClearCancellation", "requestClearCancellation()V", 0) {
    override fun invoke() {
        val owner = receiver as NativeCaptureUiOwner
        val status = owner.bufferClearStatus ?: return
        val operationId = owner.activeClearOperationId
        // A missing tracked id, or a status that belongs to a different operation, ends the call,
        // so only the operation this UI started is cancelled.
        if (operationId == null || status.operationId != operationId) return
        if (owner.service?.requestBufferClearCancellation(operationId, false, true) == true) {
            owner.bufferClearStatus = status.copy(cancellationRequested = true)
            owner.publish()
        }
    }

}
