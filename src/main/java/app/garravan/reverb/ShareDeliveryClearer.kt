/*
 * Empties the controller's share delivery slot only if the slot still holds this exact delivery,
 * compared by identity, so a newer delivery is kept.
 */
package app.garravan.reverb

import kotlin.jvm.internal.Ref

private class ShareDeliveryClearer(
    private val controller: NativeLibraryController,
    private val delivery: Ref.ObjectRef<RecordingOpenResultDelivery?>,
) : () -> Unit {
    override fun invoke() {
        if (controller.shareDelivery[0] === delivery.element) {
            controller.shareDelivery[0] = null
        }
    }
}
