/*
 * Runs the four cleanup phases in a fixed order, letting each run even if an earlier one throws,
 * then reports the first failure once.
 */
package app.garravan.reverb

internal fun runTerminalStoreCleanup(
    releaseSource: () -> Unit = {},
    cancelPublishWorkers: () -> Unit = {},
    joinRetiredStoreWorkers: () -> Unit = {},
    closeDatabase: () -> Unit = {},
    onFailure: (Throwable) -> Unit,
) {
    var failure: Throwable? = null
    fun runPhase(phase: () -> Unit) {
        try {
            phase()
        } catch (t: Throwable) {
            // The identity check avoids self-suppression, which addSuppressed rejects.
            if (failure == null) failure = t else if (failure !== t) failure!!.addSuppressed(t)
        }
    }

    runPhase(releaseSource)
    runPhase(cancelPublishWorkers)
    runPhase(joinRetiredStoreWorkers)
    runPhase(closeDatabase)
    failure?.let(onFailure)
}
