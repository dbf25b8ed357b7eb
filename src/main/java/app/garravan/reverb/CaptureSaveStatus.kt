/*
 * What Home shows about the latest save from a buffer: Saving while a save runs (cancellable
 * while it can still be cancelled), or Saved with the recording it produced.
 */
package app.garravan.reverb

sealed class CaptureSaveStatus {
    data class Saving(@JvmField val cancellable: Boolean) : CaptureSaveStatus()

    data class Saved(@JvmField val recording: RecordingEntity) : CaptureSaveStatus()
}
