/*
 * Identifies a provider recording by storage type, encoded id, size and revision token.
 */
package app.garravan.reverb

internal data class ProviderRecordingIdentity(
    val storageType: RecordingStorageType,
    val encodedId: String,
    val sizeBytes: Long,
    val revisionToken: Long,
)
