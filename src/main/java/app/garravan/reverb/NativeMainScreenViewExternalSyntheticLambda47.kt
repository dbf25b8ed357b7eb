/*
 * Selector 0 leaves the library and opens settings on a screen that is not closed. Any other
 * selector releases the held resource in the way its type requires and returns Unit, or returns
 * null when no branch matches the type.
 */
package app.garravan.reverb

import android.content.res.TypedArray
import android.media.MediaMetadataRetriever
import androidx.core.view.`DifferentialMotionFlingController$$ExternalSyntheticLambda0`
import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

class NativeMainScreenViewExternalSyntheticLambda47(
    val t: AutoCloseable,
    val id: Byte,
) : Function0<Any?> {
    override operator fun invoke(): Any? {
        when (id.toInt()) {
            0 -> {
                val screen = t as NativeMainScreenView
                if (!screen.closed) {
                    screen.navigation.showLibrary = false
                    screen.navigation.showSettings = true
                    // The buffer target code is reset to -1 each time settings are opened from
                    // here, so an earlier target is overwritten.
                    screen.navigation.settingsBufferTargetCode = -1
                    screen.requestRender()
                }
            }
            else -> {
                var interrupted = false
                when (val closeable = t) {
                    is AutoCloseable -> closeable.close()
                    is ExecutorService -> if (closeable !== ForkJoinPool.commonPool()) {
                        // An executor that has already terminated is left alone.
                        var terminated = closeable.isTerminated
                        if (!terminated) {
                            closeable.shutdown()
                            // Wait for termination; on the first interrupt force a shutdown and restore the flag later.
                            while (!terminated) {
                                try {
                                    // Waits in one-day slices; a false result simply loops again
                                    // until the executor terminates.
                                    terminated = closeable.awaitTermination(1, TimeUnit.DAYS)
                                } catch (_: InterruptedException) {
                                    // Only the first interrupt forces shutdownNow; later
                                    // interrupts are swallowed and the wait continues.
                                    if (!interrupted) {
                                        closeable.shutdownNow()
                                        interrupted = true
                                    }
                                }
                            }
                            // Catching InterruptedException cleared the thread's interrupt flag,
                            // so it is set again here and callers still see the interrupt.
                            if (interrupted) java.lang.Thread.currentThread().interrupt()
                        }
                    }
                    is TypedArray -> closeable.recycle()
                    is MediaMetadataRetriever -> closeable.release()
                    else -> {
                        // For any unmatched type, m$2 is called and null is returned instead of
                        // Unit.
                        `DifferentialMotionFlingController$$ExternalSyntheticLambda0`.`m$2`()
                        return null
                    }
                }
                return kotlin.Unit
            }
        }
        return kotlin.Unit
    }
}
