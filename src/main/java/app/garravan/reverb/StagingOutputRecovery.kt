/*
 * Pairs recovered staging metadata with a stable output fingerprint, which may be null.
 */
package app.garravan.reverb

internal data class StagingOutputRecovery(
    val metadata: StagingOutputMetadata,
    val fingerprint: StableOutputFingerprint?,
)
