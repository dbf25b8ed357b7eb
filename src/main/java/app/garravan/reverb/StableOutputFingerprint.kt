/*
 * Groups a copy digest with an optional file key and provider identity into one value, which is
 * compared field by field as a data class.
 */
package app.garravan.reverb

data class StableOutputFingerprint(
    val digest: CopyDigest,
    val fileKey: String?,
    val providerIdentity: String? = null,
)
