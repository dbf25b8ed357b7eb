/*
 * Clears the active save receiver only when the finishing receiver is the registered one, compared
 * by identity, so a newer receiver stays in place.
 */
package app.garravan.reverb

class NativeCaptureUiOwnerReceiverCallback(
    private val bookkeeping: NativeCaptureUiOwner.Bookkeeping
) : (SaveResultReceiver) -> Unit {
    override fun invoke(receiver: SaveResultReceiver) {
        if (bookkeeping.activeSaveReceiver === receiver) bookkeeping.activeSaveReceiver = null
    }
}
