/*
 * Persists a capture input observation for an incident and, in some cases, an auto-start handoff
 * afterwards. The first persist step always stores the incident through record. A second step runs
 * only when a policy exists and is ongoing. That step calls completeOpenAutoStartHandoff with the
 * history end time computed from the policy. Both steps hand their failures to reportFailure.
 */
package app.garravan.reverb

import android.content.Context
import kotlin.jvm.internal.Ref

internal class RecordingIncidentStore {
    internal data class CaptureQueueRevision(
        val base: File,
        val directoryIdentity: String,
        val descriptorIdentity: String,
    )

    internal data class CaptureResume(
        val targets: CaptureResumeTargets,
        val resumedAtMillis: Long,
    )

    suspend fun recordCaptureInputObservation(
        incident: RecordingIncident,
        policy: AutoStartPolicy?,
        reportFailure: (Throwable, String) -> Unit,
        appContext: Context,
    ) {
        /**
         * With no policy, or with an ongoing one, the incident is stored unchanged. Otherwise a
         * copy is stored whose history is closed at the policy's end time, computed from
         * occurredAtMillis.
         */
        val openIncident = if (policy == null || policy.isOngoing) {
            incident
        } else {
            incident.copy(
                historyEndAtMillis = policy.historyEndAtMillis(incident.occurredAtMillis),
            )
        }
        val openRetained = Ref.BooleanRef()
        persistCaptureInputObservation(
            persist = { observations ->
                record(appContext, openIncident, observations, onPublicationStarted = { openRetained.element = true })
            },
            onRetained = { _, _ -> },
            reportFailure = reportFailure,
        )
        /**
         * The identity check holds only when no copy was made, meaning the policy is ongoing. So
         * the handoff runs only for ongoing policies, and only after the first persist step.
         */
        if (policy != null && openIncident === incident) {
            val nextHistoryEndAtMillis = policy.historyEndAtMillis(incident.occurredAtMillis)
            persistCaptureInputObservation(
                persist = { observations ->
                    completeOpenAutoStartHandoff(
                        appContext = appContext,
                        incident = incident,
                        nextHistoryEndAtMillis = nextHistoryEndAtMillis,
                        captureInputObservations = observations,
                    )
                },
                onRetained = { _, _ -> },
                reportFailure = reportFailure,
            )
        }
    }

}
