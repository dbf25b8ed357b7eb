/*
 * Wraps AtomicFile.finishWrite as a function that takes the stream, so the commit step can be
 * passed around.
 */
package app.garravan.reverb

import android.util.AtomicFile
import java.io.FileOutputStream

private class FinishWriteReference(private val file: AtomicFile) : (FileOutputStream) -> Unit {
    override fun invoke(output: FileOutputStream) {
        file.finishWrite(output)
    }
}
