/*
 * One row of the recording catalog: where a saved recording lives (storageType with id and
 * directoryId), how it is shown (displayName, times, size, codec summary), the identity that
 * proves the stored object is still the one catalogued, and a cached waveform with the revision
 * it was drawn from. The columns match RecordingCatalogSql.projection.
 */
package app.garravan.reverb

data class RecordingEntity(
    val id: String,
    val displayName: String,
    val mimeType: String,
    val startedAtMillis: Long,
    val durationMillis: Long,
    val sizeBytes: Long,
    val codecSummary: String,
    val storageType: RecordingStorageType,
    val directoryId: String,
    val fileIdentity: String,
    val waveformData: String = "",
    val waveformRevision: String = "",
    val createdAtMillis: Long = startedAtMillis,
    val lastSeenAtMillis: Long = createdAtMillis,
    val missingSinceMillis: Long? = null,
)

/**
 * Builds the catalog row for a published output, dated now. The identity is fileIdentity when
 * given, otherwise the identity the target was published under.
 */
fun buildRecordingEntity(
    context: android.content.Context,
    outputTarget: RecordingOutputTarget,
    durationMillis: Long,
    codecSummary: String,
    fileSizeBytes: Long,
    fileIdentity: String? = null,
): RecordingEntity {
    val now = System.currentTimeMillis()
    return RecordingEntity(
        id = outputTarget.id,
        displayName = outputTarget.displayName,
        mimeType = outputTarget.mimeType,
        startedAtMillis = now,
        durationMillis = durationMillis,
        sizeBytes = fileSizeBytes,
        codecSummary = codecSummary,
        storageType = outputTarget.storageType,
        directoryId = outputTarget.directoryId,
        fileIdentity = fileIdentity ?: outputTarget.publishedIdentity,
        createdAtMillis = now,
        lastSeenAtMillis = now,
    )
}
