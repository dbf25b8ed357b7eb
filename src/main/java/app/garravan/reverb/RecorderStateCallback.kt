/*
 * Applies one recorder state report to the owner. state() drops stale reports, then copies
 * durations, sizes and enable flags, reconciles the save status, picks the selected buffer and
 * publishes. It advances latestListeningCommandGeneration and sets hasRecorderSelectionBaseline
 * once in the shared bookkeeping.
 */
package app.garravan.reverb

/**
 * Applies a recorder snapshot only if the service connection still matches the request and the
 * listening command is not older than the latest one seen.
 */
internal class RecorderStateCallback(
    private val requestConnectionGeneration: Long,
    private val owner: NativeCaptureUiOwner,
) {

    @Suppress("LongParameterList")
    fun state(
        commandGeneration: Long,
        listening: Boolean,
        active: ReverbService.BufferSlot?,
        oneSeconds: Float,
        oneBytes: Long,
        loopSeconds: Float,
        loopBytes: Long,
        oneEnabled: Boolean,
        oneFull: Boolean,
        loopEnabled: Boolean,
        retentionMode: RetentionMode?,
        saving: Boolean,
    ) {
        // Equal generations pass, so a repeated report for the same command still applies. A
        // report from an older connection never does.
        if (requestConnectionGeneration != owner.serviceUiOwner.connectionGeneration ||
            commandGeneration < owner.bookkeeping.latestListeningCommandGeneration
        ) return
        owner.bookkeeping.latestListeningCommandGeneration = commandGeneration
        val previousListening = owner.isListening
        val previousActive = owner.activeBuffer
        owner.isListening = listening
        owner.activeBuffer = active
        owner.oneShotDurationSeconds = oneSeconds
        owner.oneShotPayloadBytes = oneBytes
        owner.loopingDurationSeconds = loopSeconds
        owner.loopingPayloadBytes = loopBytes
        // A null retention mode forces every enable flag false, and oneFull counts only when
        // one-shot is enabled.
        val hasMode = retentionMode != null
        val resolvedOneEnabled = hasMode && oneEnabled
        owner.oneShotEnabled = resolvedOneEnabled
        owner.oneShotFull = resolvedOneEnabled && oneFull
        owner.loopingEnabled = hasMode && loopEnabled
        owner.resolvedRetentionMode = retentionMode
        val saveReceiverIsLive = owner.bookkeeping.activeSaveReceiver != null
        // A saving report with no local status creates one. A finished save clears a Saving status
        // only once no save receiver is live; otherwise the status is kept.
        owner.saveStatus = when {
            saving && owner.saveStatus == null -> CaptureSaveStatus.Saving(true)
            !saving && !saveReceiverIsLive && owner.saveStatus is CaptureSaveStatus.Saving -> null
            else -> owner.saveStatus
        }
        owner.isSaving = saving || (saveReceiverIsLive && owner.saveStatus is CaptureSaveStatus.Saving)
        owner.serviceStateHydrated = true
        if (!owner.bookkeeping.hasRecorderSelectionBaseline) {
            // The first report picks the active slot if there is one. Otherwise looping off gives
            // ONE_SHOT, and looping on with one-shot off or full gives LOOPING.
            owner.selectedBuffer = active ?: when {
                !owner.loopingEnabled -> ReverbService.BufferSlot.ONE_SHOT
                !resolvedOneEnabled || oneFull -> ReverbService.BufferSlot.LOOPING
                else -> ReverbService.BufferSlot.ONE_SHOT
            }
            owner.bookkeeping.hasRecorderSelectionBaseline = true
        } else {
            // Later reports move the selection only when listening starts or switches slot.
            owner.selectedBuffer = if (listening && active != null && (!previousListening || previousActive != active)) active else owner.selectedBuffer
        }
        owner.publish()
    }
}
