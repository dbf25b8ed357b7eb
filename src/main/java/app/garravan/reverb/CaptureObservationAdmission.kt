/*
 * Tracks capture observations under one lock: a set of pending entries, each holding a root file,
 * an incident and a duration, plus an inFlight count and an overflow flag. releaseSubmission
 * undoes one submission, and ongoingDuration looks up a duration that is still ongoing for a file
 * and incident.
 */
package app.garravan.reverb

import java.io.File
import kotlin.jvm.internal.Ref

class CaptureObservationAdmission {
    var inFlight = 0
    var overflowReported = false

    class Pending(
        val root: File,
        val incident: RecordingIncident,
        val duration: AutoStartPolicy?,
    )

    val lock = Any()
    val pending = linkedSetOf<Pending>()

    // Releases a submission at most once.
    fun releaseSubmission(
        released: Ref.BooleanRef,
        pendingObservation: Ref.ObjectRef<Pending?>,
    ) {
        synchronized(lock) {
            // The caller's released flag makes a second call for the same submission do nothing.
            if (!released.element) {
                released.element = true
                val observation = pendingObservation.element
                if (observation != null) {
                    pending.remove(observation)
                }
                // Each release lowers inFlight by one and clears overflowReported, so a later
                // overflow can be reported again.
                inFlight -= 1
                overflowReported = false
            }
        }
    }

    fun ongoingDuration(
        file: File,
        incident: RecordingIncident,
    ): AutoStartPolicy? =
        synchronized(lock) {
            pending
                .firstOrNull {
                    it.root == file &&
                        recordingIncidentReferenceMatches(it.incident, incident)
                }?.duration
                ?.takeIf { it.isOngoing }
        }
}
