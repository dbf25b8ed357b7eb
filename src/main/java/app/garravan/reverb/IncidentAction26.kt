/*
 * A single-argument function whose behaviour depends on classId. With 0, captured is a Context,
 * and the function replays a PendingProcessIncidentRetry against the armed session stored in the
 * session file, appending the incident and retiring that session. With any other value, captured
 * is a ReverbHomeBodyOwner, and the function opens buffer settings for the given slot. Storage
 * problems are thrown as IOException.
 */
package app.garravan.reverb

import android.content.Context
import app.garravan.reverb.nativeui.ReverbHomeBodyOwner
import java.io.IOException

internal class IncidentAction26(
    private val captured: Any,
    private val classId: Byte,
) : (Any?) -> Any? {
    @Throws(Exception::class)
    override fun invoke(value: Any?): Any {
        when (classId.toInt()) {
            0 -> {
                val context = captured as Context
                val retry = value as PendingProcessIncidentRetry
                var incident = retry.incident
                val sessionFile = RecordingIncidentStore.sessionFile(context)
                val matchingMarker = RecordingIncidentStore.readSession(sessionFile)
                // A null session read is accepted only when the backing file is confirmed missing.
                // PRESENT and UNAVAILABLE both throw, so an incident is not filed against a
                // session that could not be read.
                if (matchingMarker == null) {
                    when (PcmNormalizer.atomicFileRegularBackingState(sessionFile.baseFile)) {
                        StoragePathState.PRESENT -> {
                            throw IOException("Unable to resolve armed session for pending capture interruption")
                        }

                        StoragePathState.MISSING -> {
                            return run {
                                // The file's absence must be confirmed durably before the incident
                                // is appended. A retry that carries no incident appends nothing
                                // here.
                                sessionFile.baseFile.requireDurableIncidentAtomicAbsence {
                                    "Unable to confirm missing armed session for pending capture interruption"
                                }
                                incident?.let { RecordingIncidentStore.appendIncident(context, it, false) }
                                Unit
                            }
                        }

                        StoragePathState.UNAVAILABLE -> {
                            throw IOException("Unable to resolve armed session for pending capture interruption")
                        }
                    }
                }
                // A mismatch means the stored session belongs to another process run. The retry's
                // own incident is still appended, but the session is left armed.
                val matches = matches(matchingMarker, retry)
                if (incident == null) {
                    if (!matches) return Unit
                    // When the retry has no incident, one is built from the marker only if the
                    // session matches. Otherwise the function does nothing.
                    incident = RecordingIncidentStore.incidentWithoutExitEvidence(
                        matchingMarker = matchingMarker,
                        occurredAtMillis = retry.occurredAtMillis,
                        description = retry.description,
                    )
                }
                RecordingIncidentStore.appendIncident(context, incident, false)
                // The session is disarmed only on a match. If disarming returns false, an
                // IOException is thrown even though the incident was already appended.
                if (!matches || RecordingIncidentStore.disarmInterruptedSession(sessionFile, matchingMarker)) return Unit
                throw IOException("Unable to retire session after pending capture interruption")
            }

            else -> {
                val owner = captured as ReverbHomeBodyOwner
                val targetSlot = value as ReverbService.BufferSlot
                owner.actions.openBufferSettings(targetSlot)
                return Unit
            }
        }
    }

    /** The armed session is the one the retry was queued for: same pid and process start. */
    private fun matches(marker: ActiveRecordingSessionMarker, retry: PendingProcessIncidentRetry): Boolean =
        marker.pid == retry.expectedPid &&
            marker.processStartElapsedRealtimeMillis == retry.expectedProcessStartElapsedRealtimeMillis
}
