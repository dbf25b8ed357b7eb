/*
 * Resolves a file's FILE-kind path identity through a replaceable function value.
 */
package app.garravan.reverb

import java.io.File

internal val replayClaimedFileIdentity: (File) -> String? = { file ->
    resolvePathIdentity(
        file,
        PathIdentityKind.FILE,
    )
}
