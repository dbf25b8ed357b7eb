/*
 * Exposes the durable-directory check for the AtomicFile's base file as a no-argument function.
 */
package app.garravan.reverb

import android.util.AtomicFile

private class ConfirmDirectoryDurable(
    private val file: AtomicFile,
) : () -> Any? {
    override fun invoke(): Any? = file.baseFile.confirmFileDirectoryStateDurable()
}
