/*
 * Marks the incident history as loading, then keeps retrying the incident load until it succeeds.
 * Waits between tries back off exponentially.
 */
package app.garravan.reverb

import java.time.ZoneId
import kotlinx.coroutines.delay

internal suspend fun retryIncidentLoads(
    gate: RenameUiCallbackGate,
    onStateChanged: (IncidentHistoryUiState) -> Unit,
    observed: Pair<Long, ZoneId>,
) {
    val zone = observed.second
    val rebound = (gate.onHiddenTerminal as IncidentHistoryUiState).copy(
        status = IncidentHistoryLoadStatus.LOADING,
    )
    // Listeners are notified only when the status actually changes.
    if (gate.onHiddenTerminal != rebound) {
        gate.onHiddenTerminal = rebound
        onStateChanged(rebound)
    }
    var delayMs = 500L
    while (true) {
        if (gate.loadIncidents(zone, onStateChanged)) return
        delay(delayMs)
        // Touches the durable UI retry scope before backing off.
        committedDurableUiScope
        // Waits grow 500, 1000, 2000 and so on up to 16000 milliseconds, then stay at 30000.
        delayMs = (delayMs * 2).coerceAtMost(30_000L)
    }
}
