/*
 * Holds what a recording tile displays as an immutable data class, so two snapshots are equal
 * exactly when every field matches; the secondary constructor fills the listening-related fields
 * with fixed defaults.
 */
package app.garravan.reverb

data class RecordingTileSnapshot(
    val listening: Boolean,
    val activeBuffer: ReverbService.BufferSlot?,
    val oneShotEnabled: Boolean,
    val oneShotFull: Boolean,
    val loopingEnabled: Boolean,
    val oneShotSeconds: Float,
    val loopingSeconds: Float,
    val commandGeneration: Long,
    val captureGenerationPending: Boolean,
    val durationCountersKnown: Boolean,
) {
    /**
     * Builds an idle snapshot: listening is false, no capture generation is pending, and
     * commandGeneration is Long.MIN_VALUE, the smallest possible Long.
     */
    constructor(
        activeBuffer: ReverbService.BufferSlot?,
        oneShotEnabled: Boolean,
        oneShotFull: Boolean,
        loopingEnabled: Boolean,
        oneShotSeconds: Float,
        loopingSeconds: Float,
        durationCountersKnown: Boolean,
    ) : this(
        listening = false,
        activeBuffer = activeBuffer,
        oneShotEnabled = oneShotEnabled,
        oneShotFull = oneShotFull,
        loopingEnabled = loopingEnabled,
        oneShotSeconds = oneShotSeconds,
        loopingSeconds = loopingSeconds,
        commandGeneration = Long.MIN_VALUE,
        captureGenerationPending = false,
        durationCountersKnown = durationCountersKnown,
    )
}
