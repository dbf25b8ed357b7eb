/*
 * Function object that forwards each buffer slot it receives to the owner's activateBuffer.
 */
package app.garravan.reverb

internal class ActivateBufferAction(
    private val receiver: NativeCaptureUiOwner,
) : (ReverbService.BufferSlot) -> Unit {

    override fun invoke(slot: ReverbService.BufferSlot) {
        receiver.activateBuffer(slot)
    }
}
