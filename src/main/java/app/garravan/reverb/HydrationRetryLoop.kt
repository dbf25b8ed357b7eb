/*
 * Retries hydration until the draft no longer needs it, and backs off between failed attempts that
 * saw no new edit.
 */
package app.garravan.reverb

import kotlinx.coroutines.delay

private class HydrationRetryLoop(private val owner: NativeSettingsOwner) {
    suspend fun run() {
            var announcedPersistenceFailure = false
            var delayMillis = 500L
            val draft = owner.draft
            while (draft.needsHydration) {
                val revision = draft.state.editRevision
                if (runDurableUiBooleanAttempt(HydrationAttempt(owner)::run)) return
                // If no edit landed during the attempt, the loop shows the failure and waits. If
                // the revision moved, it retries at once with the delay reset.
                if (draft.state.editRevision == revision) {
                    if (!announcedPersistenceFailure) {
                        announcedPersistenceFailure = true
                        owner.feedback(R.string.recorder_state_persist_failed)
                    }
                    delay(delayMillis)
                    // Doubles up to a 30 s cap: 500, 1000, 2000, 4000, 8000, 16000, then 30000 ms
                    // from then on.
                    delayMillis = minOf(delayMillis * 2, 30_000L)
                } else {
                    delayMillis = 500L
                }
            }
    }
}
