/*
 * Holds the draft of a quick settings tile: a buffer slot, a seconds value and a busy flag, each
 * in an observable cell behind an internal property. wheelOwner gives out a revision that only
 * moves when the parent or edit revision changes. restoreDraft rebuilds a draft from a saved list,
 * or returns null.
 */
package app.garravan.reverb

import garravan.ui.runtime.IntCell
import garravan.ui.runtime.LongCell
import garravan.ui.runtime.mutableStateOf

class QuickSettingsTileEditorTarget {
    val bufferState = mutableStateOf(ReverbService.BufferSlot.LOOPING)
    internal var buffer: ReverbService.BufferSlot
        get() = bufferState.value
        set(value) { bufferState.value = value }
    val secondsCell = IntCell().apply { intValue = 120 }
    internal var seconds: Int
        get() = secondsCell.intValue
        set(value) { secondsCell.intValue = value }
    val busyState = mutableStateOf(false)
    internal var busy: Boolean
        get() = busyState.value
        set(value) { busyState.value = value }
    val editRevisionCell = LongCell().apply { longValue = 0L }
    // Changing the edit revision makes the next wheelOwner call return a new wheel revision.
    internal var editRevision: Long
        get() = editRevisionCell.longValue
        set(value) { editRevisionCell.longValue = value }
    private var lastWheelParentRevision = 0L
    private var lastWheelEditRevision = 0L
    /**
     * Forces the first call to bump even when both revisions are 0; so wheelOwner(0) returns 1, a
     * repeat returns 1, and wheelOwner(5) then returns 2.
     */
    private var wheelOwnerInitialized = false
    private var wheelRevision = 0L

    internal fun wheelOwner(parentRevision: Long): Long {
        val editRevision = editRevisionCell.longValue
        if (
            !wheelOwnerInitialized ||
            lastWheelParentRevision != parentRevision ||
            lastWheelEditRevision != editRevision
        ) {
            lastWheelParentRevision = parentRevision
            lastWheelEditRevision = editRevision
            wheelOwnerInitialized = true
            wheelRevision += 1L
        }
        return wheelRevision
    }

    companion object {
        /**
         * Any failed cast or require is caught by runCatching and yields null instead of throwing.
         */
        internal fun restoreDraft(parts: List<*>): QuickSettingsTileEditorTarget? = runCatching {
            require(parts.size == 4 && parts[0] == 1)
            val buffer = requireNotNull(ReverbService.BufferSlot.fromStorageCode(parts[1] as Int))
            val seconds = parts[2] as Int
            require(seconds in 1..86400)
            // Rejects seconds that quickTileRepresentableSeconds would change.
            require(quickTileRepresentableSeconds(seconds) == seconds)
            require(parts[3] == "")
            // The rebuilt draft keeps busy false and edit revision 0.
            QuickSettingsTileEditorTarget().apply {
                bufferState.value = buffer
                secondsCell.intValue = seconds
            }
        }.getOrNull()
    }
}
