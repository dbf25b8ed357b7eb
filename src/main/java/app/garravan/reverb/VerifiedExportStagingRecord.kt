/*
 * Describes a staged export file by storage, size, SHA-256 hex digest and optional identifiers.
 */
package app.garravan.reverb

data class VerifiedExportStagingRecord(
    val storageType: RecordingStorageType, val id: String, val byteCount: Long,
    val sha256Hex: String, val fileKey: String?, val providerIdentity: String?,
    val finalDisplayName: String?, val jobId: String?
)
