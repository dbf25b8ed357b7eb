/*
 * Tests whether an ApplicationExitInfo belongs to a pending target. Kind 0 treats the target as a
 * PendingRecordingSession and any other kind as a PendingAppProcessExit. Both require a matching
 * pid and an exit timestamp inside a window.
 */
package app.garravan.reverb

import android.app.ApplicationExitInfo

internal class RecordingIncidentStoreLambda22(private val target: Any?, private val kind: Byte) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any {
        val exit = p1 as ApplicationExitInfo
        val exitPid = exit.pid
        val exitTimestamp = exit.timestamp
        return when (kind.toInt()) {
            // A session matches only once endedByMillis is positive. For example, with
            // armedAtMillis 1000 and endedByMillis 5000, an exit from the same pid at 3000
            // matches.
            0 -> {
                val pending = target as PendingRecordingSession
                pending.marker.pid == exitPid &&
                    pending.endedByMillis > 0L &&
                    exitTimestamp >= pending.marker.armedAtMillis &&
                    exitTimestamp <= pending.endedByMillis
            }
            else -> {
                val pendingExit = target as PendingAppProcessExit
                exitPid == pendingExit.marker.pid &&
                    exitTimestamp >= pendingExit.marker.processStartedAtMillis &&
                    exitTimestamp <= pendingExit.endedByMillis
            }
        }
    }
}
