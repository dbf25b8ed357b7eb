/*
 * Turns a clear request for a slot into a pending clear on the owner, ignoring it while
 * unhydrated, saving or already clearing.
 */
package app.garravan.reverb

internal class ClearBufferAction(
    private val receiver: NativeCaptureUiOwner,
) : (ReverbService.BufferSlot) -> Unit {

    override fun invoke(slot: ReverbService.BufferSlot) {
        if (receiver.service == null ||
            !receiver.serviceStateHydrated ||
            receiver.isSaving ||
            receiver.activeClearOperationId != null
        ) {
            return
        }
        // This only records the slot and publishes, so no clear starts here.
        receiver.pendingClearBuffer = slot
        receiver.publish()
    }
}
