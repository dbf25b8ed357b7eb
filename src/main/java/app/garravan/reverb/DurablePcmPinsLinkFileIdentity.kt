/*
 * Maps a file to its path identity, resolved as a plain file.
 */
package app.garravan.reverb

import java.io.File

object DurablePcmPinsLinkFileIdentity : (File) -> String {
    override fun invoke(file: File): String = resolvePathIdentity(file, PathIdentityKind.FILE).orEmpty()
}
