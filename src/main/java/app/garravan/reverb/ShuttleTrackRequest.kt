/*
 * Carries the sample rate, plus an optional output flag and audio session id.
 */
package app.garravan.reverb

data class ShuttleTrackRequest(
    val sampleRate: Int,
    val useLibraryOutput: Boolean = false,
    val audioSessionId: Int? = null,
)
