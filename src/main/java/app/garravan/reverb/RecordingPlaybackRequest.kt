/*
 * Identifies a requested recording by id, storage type and file identity; a blank identity never
 * matches, and FILE storage compares identities through fileIdentityMatches instead of equality.
 */
package app.garravan.reverb

data class RecordingPlaybackRequest(val token: String, val recordingId: String, val storageType: RecordingStorageType, val fileIdentity: String) {
    fun matches(entity: RecordingEntity): Boolean {
        val entityFileIdentity = entity.fileIdentity
        return entity.id == recordingId && entity.storageType == storageType && fileIdentity.isNotBlank() &&
            if (storageType == RecordingStorageType.FILE) fileIdentityMatches(fileIdentity, entityFileIdentity)
            else fileIdentity == entityFileIdentity
    }
}
