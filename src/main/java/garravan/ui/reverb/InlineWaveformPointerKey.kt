/*
 * Value key whose equality compares recording revision, duration, prepared state and trim mode.
 */
package garravan.ui.reverb

data class InlineWaveformPointerKey(
    val recordingRevisionKey: String,
    val durationMillis: Int,
    val prepared: Boolean,
    val trimMode: Boolean
)
