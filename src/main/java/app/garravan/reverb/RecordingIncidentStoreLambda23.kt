/*
 * Maps a pending previous-process exit to an unexpected-error incident built from the matched exit
 * record.
 */
package app.garravan.reverb

import android.content.Context

/** Builds an incident from the recorded exit of a previous app process, if one can be found. */
internal fun appProcessExitIncident(context: Context): (PendingAppProcessExit) -> RecordingIncident? = { pendingExit ->
    val marker = pendingExit.marker
    val exit =
        if (marker.pid > 0 && marker.processStartedAtMillis > 0L) {
            // An exception from the match is swallowed, so that pending exit yields no incident.
            try {
                RecordingIncidentStore.describeMatchingExit(context, marker, pendingExit)
            } catch (e: Exception) {
                null
            }
        } else {
            // Without a positive pid and start time there is nothing to match against, so no
            // lookup runs.
            null
        }
    exit?.let {
        // A blank or missing exit description falls back to a fixed text; a longer one is trimmed
        // and then cut to 384 characters.
        RecordingIncident(
            occurredAtMillis = it.timestamp,
            kind = RecordingIncidentKind.UNEXPECTED_ERROR,
            exitReason = it.reason,
            exitStatus = it.status,
            pid = it.pid,
            importance = it.importance,
            pssKb = it.pss,
            rssKb = it.rss,
            processStartedAtMillis = marker.processStartedAtMillis,
            description =
                it.description
                    ?.trim()
                    ?.takeIf(String::isNotEmpty)
                    ?.take(384)
                    ?: "Previous app process ended unexpectedly",
        )
    }
}
