/*
 * Prepares the resource the callable waits for, on another thread. Unless the export is already
 * retired, it calls start and produce and stores the result under the shared lock. Any exception
 * is recorded as preparationFailure for the callable to rethrow.
 */
package app.garravan.reverb

import java.io.Closeable
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

internal class BufferedExportRunnable(
    private val lock: Any,
    private val start: () -> Unit,
    private val produce: () -> Closeable?,
    private val onReleaseFailure: (Exception) -> Unit,
    private val ready: CountDownLatch,
    private val retired: Ref.BooleanRef,
    private val prepared: Ref.ObjectRef<Closeable?>,
    private val preparationFailure: Ref.ObjectRef<Exception?>,
) : Runnable {
    override fun run() {
        // Checks the flag first, so no work is done after the export has been retired.
        val wasRetired = synchronized(lock) { retired.element }
        if (!wasRetired) {
            try {
                start()
                val exported = produce()
                val stored =
                    synchronized(lock) {
                        if (!retired.element) {
                            prepared.element = exported
                            true
                        } else {
                            false
                        }
                    }
                // Nobody will claim the resource once retired, so release it here.
                if (!stored && exported != null) {
                    try {
                        exported.close()
                    } catch (e: Exception) {
                        runCatching { onReleaseFailure(e) }
                    }
                }
                // The latch is counted down on both the success and the failure path, so the
                // callable's await returns once preparation has finished.
                ready.countDown()
            } catch (e: Exception) {
                synchronized(lock) {
                    if (!retired.element) {
                        preparationFailure.element = e
                    }
                }
                ready.countDown()
            }
        }
    }
}
