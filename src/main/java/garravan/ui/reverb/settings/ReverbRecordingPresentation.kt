/*
 * Holds a recording title and an optional compression warning.
 */
package garravan.ui.reverb.settings

internal data class ReverbRecordingPresentation(
    val title: String,
    val compressionWarning: String?,
)
