/*
 * Holds a staging WAV's duration in milliseconds and the digest of its copy.
 */
package app.garravan.reverb

data class RecoverableStagingWav(
    val durationMillis: Long,
    val digest: CopyDigest
)
