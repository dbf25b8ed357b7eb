/*
 * Exposes stable-fingerprint reading of a file as a replaceable function value.
 */
package app.garravan.reverb

import java.io.File

internal val pendingFileDeletionMoveTargetIsCurrentFingerprint: (File) -> StableOutputFingerprint? = { file ->
    readStableFileOutputFingerprint(
        file,
    )
}
