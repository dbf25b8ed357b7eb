package app.garravan.reverb

/**
 * Identifying metadata for a document; size and modification time may be absent.
 */
internal data class DocumentIdentityMetadata(
    val documentId: String,
    val displayName: String,
    val mimeType: String,
    val sizeBytes: Long?,
    val modifiedMillis: Long?,
)
