package app.garravan.reverb

import java.util.concurrent.atomic.AtomicReference

private class ReceiverReleaser(
    private val reference: AtomicReference<InlineTrimResultReceiver?>,
) : (InlineTrimResultReceiver) -> Unit {
    override fun invoke(receiver: InlineTrimResultReceiver) {
        // Clears the reference only if it still holds this receiver; a newer receiver put in its
        // place is left alone.
        while (!reference.compareAndSet(receiver, null) && reference.get() === receiver) {
            // Retry only while this closure's receiver is still current.
        }
    }
}
