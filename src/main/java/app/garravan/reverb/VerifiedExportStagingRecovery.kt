/*
 * Pairs a stable output fingerprint with an optional final display name.
 */
package app.garravan.reverb

data class VerifiedExportStagingRecovery(
    val fingerprint: StableOutputFingerprint, val finalDisplayName: String?
)
