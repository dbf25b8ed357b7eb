package app.garravan.reverb

/** A pending recording deletion, with optional storage claim and move target details. */
data class PendingDeletionIntent(
    val id: String,
    val byteCount: Long,
    val sha256Hex: String,
    val assetDeleted: Boolean,
    val storageType: RecordingStorageType? = null,
    val claimToken: String? = null,
    val fileIdentity: String? = null,
    val moveTargetStorageType: RecordingStorageType? = null,
    val moveTargetId: String? = null,
    val moveTargetIdentity: String? = null
)
