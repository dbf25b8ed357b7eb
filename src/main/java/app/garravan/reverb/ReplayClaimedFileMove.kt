/*
 * Moves source to target via the no-overwrite move, as a function value.
 */
package app.garravan.reverb

import java.io.File

internal val replayClaimedFileMove: (File, File) -> Unit = { source, target ->
    moveFileWithoutOverwrite(
        source,
        target,
    )
}
