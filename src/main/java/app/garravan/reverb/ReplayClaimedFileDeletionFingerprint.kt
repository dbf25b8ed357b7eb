/*
 * Reads a file's stable fingerprint only when the deletion claim passes the pinned-descriptor
 * authority check; otherwise it yields null.
 */
package app.garravan.reverb

import java.io.File

internal val replayClaimedFileDeletionFingerprint: (File, String) -> StableOutputFingerprint? = { file, deletionClaim ->
    if (deletionClaimIdentityHasPinnedDescriptorAuthority(deletionClaim)) {
        readStableFileOutputFingerprint(
            file,
        )
    } else {
        null
    }
}
