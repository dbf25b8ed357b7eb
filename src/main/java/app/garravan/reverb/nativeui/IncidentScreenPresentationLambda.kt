/*
 * Turns an untyped callback value into an incident history action, chosen by classId. A classId of
 * 0 hides one incident, 1 deletes one incident, and any other value deletes every incident in a
 * list. The result is always Unit, and a value of the wrong type fails at its cast.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import app.garravan.reverb.IncidentHistoryLoadStatus
import app.garravan.reverb.IncidentHistoryUiState
import app.garravan.reverb.IncidentPresentation
import app.garravan.reverb.RecordingIncidentStore
import app.garravan.reverb.RenameUiCallbackGate
import app.garravan.reverb.StateSlots
import kotlinx.coroutines.launch

internal class IncidentScreenPresentationLambda(
    private val gate: RenameUiCallbackGate,
    private val classId: Byte,
) : (Any?) -> Any {
    override fun invoke(value: Any?): Any {
        when (classId.toInt()) {
            0 -> {
                value as IncidentPresentation
                value.incident.let { incident ->
                    // Only mutate history once it has finished loading.
                    if ((gate.onHiddenTerminal as IncidentHistoryUiState).status == IncidentHistoryLoadStatus.READY) {
                        // Resolved before the launch, so the coroutine captures only the
                        // application context and not the registry.
                        val applicationContext =
                            ((gate.onRenamed as StateSlots).impl as Context).applicationContext
                        // The hide runs asynchronously on historyMutationScope, so invoke returns
                        // before the incident is hidden.
                        RecordingIncidentStore.historyMutationScope.launch {
                            RecordingIncidentStore.hideIncident(applicationContext, incident)
                        }
                    }
                }
            }
            1 -> {
                value as IncidentPresentation
                gate.deleteOccurrences(listOf(value.incident))
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                gate.deleteOccurrences((value as List<IncidentPresentation>).map { it.incident })
            }
        }
        return Unit
    }
}
