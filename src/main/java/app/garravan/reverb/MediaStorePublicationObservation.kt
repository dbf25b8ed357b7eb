/*
 * The same name and nullable pending flag, plus a fingerprint of the output.
 */
package app.garravan.reverb

internal data class MediaStorePublicationObservation(
    val displayName: String,
    val pending: Boolean?,
    val fingerprint: StableOutputFingerprint,
)
