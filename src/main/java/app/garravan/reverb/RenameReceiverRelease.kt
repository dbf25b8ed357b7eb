/*
 * Empties the shared receiver slot, casting the receiver as a rename receiver for operation 0 and
 * as an inline trim receiver otherwise.
 */
package app.garravan.reverb

import java.util.concurrent.atomic.AtomicReference

private class RenameReceiverRelease(
    private val activeReceiver: AtomicReference<Any?>,
    private val operation: Int,
) : (Any?) -> Unit {
    override fun invoke(releasedReceiver: Any?) {
        when (operation) {
            0 -> {
                // Retries only while the slot still holds this receiver, so a newer receiver
                // stored meanwhile stays in place.
                while (
                    !activeReceiver.compareAndSet(releasedReceiver as RenameResultReceiver, null) &&
                    activeReceiver.get() === releasedReceiver
                ) Unit
            }
            else -> {
                while (
                    !activeReceiver.compareAndSet(releasedReceiver as InlineTrimResultReceiver, null) &&
                    activeReceiver.get() === releasedReceiver
                ) Unit
            }
        }
    }
}
