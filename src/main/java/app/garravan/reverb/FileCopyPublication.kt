/*
 * Records one file copy's source, target and content digest, and checks files against them.
 * matchesSource tests a source path and fingerprint. matchesTarget tests a target fingerprint once
 * the copy is VERIFIED. Both rebuild the expected fingerprint from the stored byte count and hex
 * hash.
 */
package app.garravan.reverb

import java.io.File

data class FileCopyPublication(
    val token: String,
    val purpose: FileCopyPurpose,
    val sourceId: String,
    val requestedName: String,
    val targetId: String,
    val sourceIdentity: String,
    val byteCount: Long,
    val sha256Hex: String,
    val phase: FileCopyPhase,
    val createdIdentity: String,
    val targetIdentity: String
) {
    var recoveryIncidentOwner: FileCopyRecoveryIncidentOwner? = null

    fun matchesSource(file: File, fingerprint: StableOutputFingerprint) =
        sourceId == file.absolutePath &&
            sourceIdentity == fingerprint.fileKey &&
            sourceFingerprint().digest.copyDigestMatches(fingerprint.digest)

    fun matchesTarget(fingerprint: StableOutputFingerprint): Boolean {
        // Before VERIFIED, or with a blank target identity, no fingerprint matches.
        if (
            phase < FileCopyPhase.VERIFIED ||
            targetIdentity.isBlank()
        ) {
            return false
        }
        return stableOutputFingerprintMatches(
            streamType = RecordingStorageType.FILE,
            expected = sourceFingerprint().copy(fileKey = targetIdentity),
            actual = fingerprint
        )
    }

    fun sourceFingerprint() = StableOutputFingerprint(
        digest = CopyDigest(byteCount, sha256Hex.hexToByteArray()),
        fileKey = sourceIdentity
    )
}
