/*
 * Routes a buffer tap: if a bound service lacks ready stores or a retention mode, the buffer is
 * activated directly; otherwise, including with no service, settings open.
 */
package app.garravan.reverb

class NativeCaptureUiOwnerBufferTapCallback(
    private val owner: NativeCaptureUiOwner
) : (ReverbService.BufferSlot) -> Unit {
    override fun invoke(slot: ReverbService.BufferSlot) {
        if (owner.service?.run { !captureStoresReady || configuredRetentionMode == null } == true) {
            owner.activateBuffer(slot)
        } else {
            owner.callbacks.onOpenBufferSettings(slot)
        }
    }
}
