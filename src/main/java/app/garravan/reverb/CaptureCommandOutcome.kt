/*
 * Pairs an optional result with an optional error message from a capture command.
 */
package app.garravan.reverb

data class CaptureCommandOutcome<T : Any>(
    val result: T?,
    val errorMessage: String?,
)
