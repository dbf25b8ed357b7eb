/*
 * Pairs a stable output fingerprint with an optional reusable payload revision.
 */
package app.garravan.reverb

internal data class ProviderOutputVerification(
    val fingerprint: StableOutputFingerprint,
    val reusableRevision: ProviderPayloadRevision?,
)
