/*
 * Turns a suspending boolean attempt into a result that records any ordinary exception as a
 * failure. It also provides a shared IO scope whose supervisor job keeps one child's failure from
 * cancelling the others.
 */
package app.garravan.reverb

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

internal suspend fun runDurableUiAttempt(block: suspend () -> Boolean): DurableUiAttemptResult = try {
    DurableUiAttemptResult(succeeded = block(), failure = null)
} catch (exception: CancellationException) {
    // Rethrown so that cancellation propagates instead of counting as a failed attempt.
    throw exception
} catch (exception: Exception) {
    DurableUiAttemptResult(succeeded = false, failure = exception)
}

internal suspend fun runDurableUiBooleanAttempt(block: suspend () -> Boolean): Boolean =
    runDurableUiAttempt(block).succeeded

internal val committedDurableUiScope: CoroutineScope =
    CoroutineScope(SupervisorJob() + Dispatchers.IO)
