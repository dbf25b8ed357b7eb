/*
 * Runs a suspending boolean operation in committedDurableUiScope and passes its result to the
 * given callback when it finishes.
 */
package app.garravan.reverb

import kotlinx.coroutines.launch

/** Launches one durable UI boolean attempt in the committed durable UI scope and delivers its result. */
internal object SubmitCommittedDurableUiBooleanAttemptRef : (suspend () -> Boolean, (Boolean) -> Unit) -> Unit {
    override fun invoke(
        operation: suspend () -> Boolean,
        deliverNow: (Boolean) -> Unit,
    ) {
        // invoke returns at once; if operation throws, deliverNow is never called.
        committedDurableUiScope.launch {
            deliverNow(operation())
        }
    }
}
