/*
 * Runs save once and always passes its result, or any thrown Exception, to onTerminal.
 */
package app.garravan.reverb

internal suspend fun runCommittedInlineTrim(
    save: suspend () -> RecordingEntity,
    onTerminal: (Result<RecordingEntity?>) -> Unit
) {
    val result = try {
        Result.success(save())
    } catch (error: Exception) {
        Result.failure(error)
    }
    onTerminal(result)
}
