/*
 * Returns a file's path identity, resolved with PathIdentityKind.FILE.
 */
package app.garravan.reverb

import java.io.File

object DurablePcmPinsVerifyFileIdentity : (File) -> String {
    override fun invoke(file: File): String = resolvePathIdentity(file, PathIdentityKind.FILE).orEmpty()
}
