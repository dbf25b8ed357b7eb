/*
 * Holds a capture save state, either Saving with a cancellable flag or Saved with four display
 * strings.
 */
package garravan.ui.reverb.home

internal sealed interface ReverbCaptureSaveStatus {
    data class Saving(val cancellable: Boolean) : ReverbCaptureSaveStatus
    data class Saved(
        val name: String,
        val duration: String,
        val size: String,
        val timestamp: String,
    ) : ReverbCaptureSaveStatus
}
