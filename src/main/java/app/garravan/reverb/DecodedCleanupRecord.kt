package app.garravan.reverb

/**
 * Decoded record naming one stored item and its expected size and hash.
 */
internal data class DecodedCleanupRecord(
    val storageType: RecordingStorageType,
    val id: String,
    val byteCount: Long,
    val sha256Hex: String,
    val fileKey: String?,
    val providerIdentity: String?,
)
