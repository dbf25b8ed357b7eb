/*
 * Data class grouping four function references, with generated equals and copy.
 */
package app.garravan.reverb

internal data class Callbacks(
    val isSaveFeedbackVisible: () -> Boolean,
    val onRecordingSaved: () -> Unit,
    val onOpenLibrary: () -> Unit,
    val onOpenBufferSettings: (ReverbService.BufferSlot) -> Unit,
)
