/*
 * Builds staging output metadata from parsed name parts, reading the recording name from the name
 * field directly or confirming a candidate child name against a stored hash.
 */
package app.garravan.reverb

import java.security.MessageDigest

internal data class StagingOutputNameParts(
    val kind: StagingOutputKind,
    val sessionId: String,
    val nameField: String,
) {
    fun metadata(childName: String?): StagingOutputMetadata? {
        // A "~" name field holds the SHA-256 hex of the recording name instead of the encoded name.
        val recordingName = if (nameField.startsWith("~")) {
            // A hash can't be reversed, so the child name is used only if it is a direct-child
            // recording name whose UTF-8 SHA-256 hex matches the field.
            childName
                ?.takeIf(::isDirectChildRecordingName)
                ?.takeIf {
                    val digest = MessageDigest.getInstance("SHA-256").digest(it.toByteArray(Charsets.UTF_8))
                    nameField == "~${digest.toHexString()}"
                }
        } else {
            decodeRecordingBasename(nameField)
        } ?: return null
        return StagingOutputMetadata(kind, sessionId, recordingName)
    }
}
