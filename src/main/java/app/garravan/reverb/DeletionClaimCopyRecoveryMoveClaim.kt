package app.garravan.reverb

import java.io.File

/**
 * Move step used for claim recovery; it refuses to overwrite existing files.
 */
internal val moveClaimForRecoveryMover: (File, File) -> Unit = ::moveFileWithoutOverwrite
