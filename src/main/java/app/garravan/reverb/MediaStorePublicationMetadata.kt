/*
 * Holds a publication's display name and a pending flag, which is null when unknown.
 */
package app.garravan.reverb

internal data class MediaStorePublicationMetadata(
    val displayName: String,
    val pending: Boolean?,
)
