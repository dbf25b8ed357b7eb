/*
 * Records an error as the preparation failure unless the export is already retired, then counts
 * down ready so the callable waiting on it wakes and rethrows the error.
 */
package app.garravan.reverb

import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

internal class BufferedExportFailure(
    private val lock: Any,
    private val ready: CountDownLatch,
    private val retired: Ref.BooleanRef,
    private val preparationFailure: Ref.ObjectRef<Exception?>,
) : (Exception) -> Unit {
    override fun invoke(error: Exception) {
        synchronized(lock) {
            if (!retired.element) {
                preparationFailure.element = error
            }
        }
        ready.countDown()
    }
}
