/*
 * Keeps one incident-history UI state and pushes each change to a single observer. observeHistory
 * sends the current state first. It then reacts to every RecordingIncidentStore.historyRevision
 * emission by marking the state LOADING and calling loadIncidents until a read succeeds.
 * loadIncidents reads through access and replaces the state with a READY history. On failure it
 * keeps the old history and marks it UNAVAILABLE.
 */
package app.garravan.reverb

import android.content.Context
import android.content.res.Resources
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

class IncidentHistoryController(
    context: Context,
    resources: Resources = context.resources,
) {
    private val access =
        StoredIncidentHistoryAccess(
            context.applicationContext,
            resources,
        )

    private val waitBeforeRetry: suspend (Long) -> Unit =
        { delay(it) }

    private var observing = false
    private var state = IncidentHistoryUiState()
    /** The last state handed to observers; a renderer is filled from it on connect. */
    val uiState: IncidentHistoryUiState get() = state
    /** Set by the screen owner while its lifecycle is resumed. */
    val visible = kotlinx.coroutines.flow.MutableStateFlow(false)

    suspend fun observeHistory(
        onStateChanged: (IncidentHistoryUiState) -> Unit,
    ) {
        // A second observer attached while one is active throws IllegalStateException; the finally
        // block clears the flag, so observing again after the first call ends is allowed.
        check(!observing) {
            "Incident history already has an observer"
        }

        observing = true

        try {
            // A new observer gets the current state at once, before any revision arrives.
            onStateChanged(state)

            // collectLatest cancels the running block, including a pending retry wait, when a
            // newer revision arrives, so only the latest revision is loaded.
            RecordingIncidentStore
                .historyRevision
                .collectLatest {
                    val loading = state.copy(status = IncidentHistoryLoadStatus.LOADING)

                    if (state != loading) {
                        state = loading
                        onStateChanged(loading)
                    }

                    // Waits run 500, 1000, 2000, 4000, 8000, 16000 ms, then 32000 is capped to
                    // 30000 and stays there.
                    var delayMilliseconds = 500L
                    while (!loadIncidents(onStateChanged)) {
                        // A failed read keeps the last incident list and only marks it
                        // unavailable; retries back off exponentially up to 30 seconds.
                        waitBeforeRetry(delayMilliseconds)
                        delayMilliseconds = (delayMilliseconds * 2).coerceAtMost(30_000L)
                    }
                }
        } finally {
            observing = false
        }
    }

    suspend fun loadIncidents(
        onStateChanged: (IncidentHistoryUiState) -> Unit,
    ): Boolean =
        try {
            val history = access.readHistory()

            val next =
                IncidentHistoryUiState(
                    history = history,
                    status = IncidentHistoryLoadStatus.READY,
                )

            // Data-class equality compares history and status, so an unchanged read sends no
            // duplicate notification.
            if (state != next) {
                state = next
                onStateChanged(next)
            }

            true
        } catch (cancellation: CancellationException) {
            // Rethrown so cancellation from collectLatest or the caller's scope is not treated as
            // a failed read and retried.
            throw cancellation
        } catch (error: Exception) {
            val next = state.copy(status = IncidentHistoryLoadStatus.UNAVAILABLE)

            if (state != next) {
                state = next
                onStateChanged(next)
            }

            false
        }
}
