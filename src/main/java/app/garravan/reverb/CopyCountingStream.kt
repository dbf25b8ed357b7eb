/*
 * Forwards every write to the sheet's dialog stream and adds the written bytes to a counter shared
 * with the caller. After each write it reports the running count against the expected byte total.
 */
package app.garravan.reverb

import java.io.FileOutputStream
import java.io.OutputStream

import kotlin.jvm.internal.Ref

import garravan.ui.reverb.ReverbTextSheet

class CopyCountingStream(
            private val writer: ReverbTextSheet,
            private val copied: Ref.LongRef,
            private val progress: (Long, Long) -> Unit,
            private val expected: StableOutputFingerprint
        ) : OutputStream() {
            override fun write(value: Int) {
                (writer.dialog as FileOutputStream).write(value)
                copied.element++
                progress(copied.element, expected.digest.byteCount)
            }

            override fun write(buffer: ByteArray, offset: Int, byteCount: Int) {
                (writer.dialog as FileOutputStream).write(buffer, offset, byteCount)
                // Adds byteCount, not the buffer length; writing 4096 bytes at offset 100 adds
                // 4096.
                copied.element += byteCount
                progress(copied.element, expected.digest.byteCount)
            }
        }
