/*
 * Closes the RandomAccessFile; any IOException from close reaches the caller.
 */
package app.garravan.reverb

import java.io.RandomAccessFile

object DurablePcmPinsVerifyClose : (RandomAccessFile) -> Unit {
    override fun invoke(file: RandomAccessFile) {
        file.close()
    }
}
