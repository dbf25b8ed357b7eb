/*
 * Holds an immutable snapshot of what the home body shows: metrics, enablement and retention
 * controllers for each buffer, plus flags for service connection, listening and saving. The owner
 * reads saving to block buffer switches and to abort drags when it changes.
 */
package garravan.ui.reverb.home

import app.garravan.reverb.AudioBlobController
import app.garravan.reverb.RetentionMode
import app.garravan.reverb.ReverbService

data class ReverbHomeBodyState(
  val activeBuffer: ReverbService.BufferSlot?,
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
  val visualizerVisible: Boolean,
  val skipSilenceEnabled: Boolean,
  val serviceBindingRejected: Boolean,
)
