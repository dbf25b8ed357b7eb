/*
 * A single-argument function whose behaviour depends on classId. With 0, captured is a Context,
 * and the function turns a PendingRecordingSession into an UNEXPECTED_SHUTDOWN RecordingIncident
 * built from the earliest matching system process-exit record, or returns null when no such record
 * exists. With any other value, captured is a ReverbHomeBodyOwner, and the function starts a full
 * export of the given buffer slot.
 */
package app.garravan.reverb

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import app.garravan.reverb.nativeui.ReverbHomeBodyOwner

internal class IncidentAction27(
    private val captured: Any,
    private val classId: Byte,
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        when (classId.toInt()) {
            0 -> {
                val context = captured as Context
                val session = value as PendingRecordingSession
                val marker = session.marker
                // historicalProcessExitReasons requires API 30. A non-positive endedByMillis gives
                // no upper bound, so the lookup is skipped.
                val exit = if (Build.VERSION.SDK_INT < 30 || session.endedByMillis <= 0L) {
                    null
                } else {
                    context.getSystemService(ActivityManager::class.java)?.let { activityManager ->
                        runCatching {
                            activityManager.historicalProcessExitReasons(
                                context.packageName,
                                marker.pid,
                                0,
                            ).asSequence()
                                .filter {
                                    // Only exits of this pid are kept, within the inclusive window
                                    // from arming time to endedByMillis.
                                    it.pid == marker.pid &&
                                        session.endedByMillis > 0L &&
                                        it.timestamp >= marker.armedAtMillis &&
                                        it.timestamp <= session.endedByMillis
                                }
                                .minByOrNull(ApplicationExitInfo::getTimestamp)
                        }.getOrNull()
                    }
                }
                return exit?.let {
                    // The process start is estimated by subtracting the elapsed time between
                    // process start and arming from the wall-clock arming time. For example,
                    // armedElapsed 50,000 and processStartElapsed 20,000 give a duration of
                    // 30,000. With armedAtMillis of 1,000,000, processStartedAtMillis is 970,000.
                    // A negative duration, or one that would push the start below zero, gives -1.
                    val processDurationMillis =
                        marker.armedElapsedRealtimeMillis - marker.processStartElapsedRealtimeMillis
                    val processStartedAtMillis =
                        if (processDurationMillis < 0L ||
                            processDurationMillis > marker.armedAtMillis
                        ) {
                            -1L
                        } else {
                            marker.armedAtMillis - processDurationMillis
                        }
                    // The description is trimmed, a blank value becomes null, and the text is
                    // capped at 384 characters.
                    val description = it.description
                        ?.trim()
                        ?.takeIf(String::isNotEmpty)
                        ?.take(384)
                    RecordingIncident(
                        occurredAtMillis = it.timestamp,
                        resumedAtMillis = session.resumedAtMillis,
                        kind = RecordingIncidentKind.UNEXPECTED_SHUTDOWN,
                        exitReason = it.reason,
                        exitStatus = it.status,
                        pid = it.pid,
                        importance = it.importance,
                        pssKb = it.pss,
                        rssKb = it.rss,
                        processStartedAtMillis = processStartedAtMillis,
                        captureArmedAtMillis = marker.armedAtMillis,
                        description = description,
                    )
                }
            }

            else -> {
                val owner = captured as ReverbHomeBodyOwner
                val targetSlot = value as ReverbService.BufferSlot
                owner.actions.exportFull(targetSlot)
                return Unit
            }
        }
    }
}
