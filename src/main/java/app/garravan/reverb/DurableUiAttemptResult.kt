/*
 * Outcome of one attempt: whether it succeeded, and any exception behind a failure.
 */
package app.garravan.reverb

data class DurableUiAttemptResult(
        val succeeded: Boolean,
        val failure: Exception?,
    )
