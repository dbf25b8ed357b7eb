/*
 * Gathers into one value the buffer metrics, the flags, the retention mode and the controllers for
 * the reverb home body, each paired as a one-shot and a looping entry.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.AudioBlobController
import garravan.ui.reverb.home.ReverbHomeBufferMetrics
import app.garravan.reverb.RetentionMode
import app.garravan.reverb.ReverbService.BufferSlot

/**
 * Being a data class, it compares by field values, and copy gives a new instance with chosen
 * fields changed. Only activeBuffer and retentionMode may be null.
 */
data class ReverbHomeBodyState(
    val activeBuffer: BufferSlot?,
    val oneShotMetrics: ReverbHomeBufferMetrics,
    val loopingMetrics: ReverbHomeBufferMetrics,
    val oneShotEnabled: Boolean,
    val oneShotFull: Boolean,
    val loopingEnabled: Boolean,
    val retentionMode: RetentionMode?,
    val listening: Boolean,
    val saving: Boolean,
    val serviceConnected: Boolean,
    val serviceStateHydrated: Boolean,
    val preparingRange: Boolean,
    val oneShotController: AudioBlobController,
    val loopingController: AudioBlobController,
    val visualizerVisible: Boolean
)
