/*
 * Immutable value holding a provider recording's storage type, id, expected identity, MIME type,
 * name and size.
 */
package app.garravan.reverb

data class VerifiedProviderRequest(
    val storageType: RecordingStorageType,
    val sourceId: String,
    val expectedIdentity: String,
    val mimeType: String?,
    val displayName: String,
    val sizeBytes: Long
)
