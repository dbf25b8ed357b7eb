/*
 * Switches the owner's target to a newly picked buffer slot, only while the owner is enabled,
 * admission() is non-null and the target is idle; picking the current slot does nothing.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.NativeQuickTileInlineOwner
import app.garravan.reverb.ReverbService.BufferSlot

internal class QuickTileInlineViewBindSlot(
    private val inlineOwner: NativeQuickTileInlineOwner,
) : Function1<BufferSlot, Unit> {
    override fun invoke(slot: BufferSlot) {
        val pending = inlineOwner.admission()
        if (!inlineOwner.enabled || pending == null) return
        val target = inlineOwner.target
        if (target.busy) return
        if (target.buffer != slot) {
            target.buffer = slot
            target.editRevision++
            inlineOwner.shortened = null
            inlineOwner.message = null
            // Without ready capacity for the pending value, bumps retry and rebinds with the
            // current inputs.
            if (inlineOwner.capacityLoad.ready(pending) == null) {
                inlineOwner.retry++
                inlineOwner.bind(inlineOwner.inputs)
            }
            inlineOwner.changed()
        }
    }
}
