/*
 * Turns the stored recording-incident history into display rows for an incident history view.
 * readHistory holds the store's lock while it runs the store's pending retries and recovery
 * passes, reads the history file, drops deleted entries and, when a refresh was pending for that
 * file, clears that flag and signals a history change. Outside the lock it maps each incident, in
 * reverse file order, to an IncidentPresentation. Each one carries date and time labels, a stop
 * summary, cause, runtime and age lines joined with " · ", and optional live-end data. The text
 * uses the default locale and system time zone, read once per call.
 */
package app.garravan.reverb

import android.app.ActivityManager.RunningAppProcessInfo
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.res.Resources
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import garravan.ui.reverb.formatReverbIncidentTime

/**
 * Builds the incident history presentation from the durable incident store, newest incident first.
 */
internal class StoredIncidentHistoryAccess(
        private val appContext: Context,
        private val resources: Resources = appContext.resources,
) {
    /**
     * Runs on Dispatchers.IO because the store work and the file read block. The result is built
     * fresh on each call, and nothing from an earlier call is kept in this class.
     */
    suspend fun readHistory(): IncidentHistoryPresentation = withContext(Dispatchers.IO) {
        // Filled only inside the lock and read only after the lock is released, so the formatting
        // work below never holds the store lock.
        val incidentsList = ArrayList<RecordingIncident>()
        // Locks on the RecordingIncidentStore object itself, so these steps are serialized with
        // any other code that synchronizes on the same object.
        synchronized(RecordingIncidentStore) {
            val applicationContext = appContext.applicationContext
            // The retry and recovery calls run before the history is read, so any incident they
            // write to the history file is already in this read.
            RecordingIncidentStore.retryPendingCaptureInterruptionRetries(applicationContext)
            RecordingIncidentStore.retryPendingServiceStopIncidentRetries(applicationContext)
            RecordingIncidentStore.recoverPriorSessionIfNeeded(applicationContext)
            RecordingIncidentStore.recoverUnexpectedProcessExitAndMarkCurrent(applicationContext)
            // Entries flagged as deleted stay in the file but are skipped here, so they never
            // reach the presentation.
            for (incident in RecordingIncidentStore.readHistory(RecordingIncidentStore.historyFile(applicationContext))) {
                if (!incident.deleted) incidentsList.add(incident)
            }
            // remove returns true only if the file was in the pending set, so one pending refresh
            // gives exactly one signal. The key is the absolute path of the base file, so whoever
            // adds to the set must use that same form or the entry never matches.
            if (
                    RecordingIncidentStore.historyPublication.refreshPending.remove(
                            RecordingIncidentStore.historyFile(applicationContext).baseFile.absoluteFile,
                    )
            ) {
                RecordingIncidentStore.signalHistoryChanged()
            }
        }
        // Locale and zone are captured once, so every row in one result is formatted the same way
        // even if the defaults change partway through.
        val locale = Locale.getDefault()
        // Twelve-hour time with seconds, so for example 15:04:05 formats as "3:04:05 PM" in an
        // English locale.
        val timeFormatter = DateTimeFormatter.ofPattern("h:mm:ss a", locale)
        val dateFormatter = DateTimeFormatter.ofPattern("EEE, d MMM yyyy", locale)
        val zone = ZoneId.systemDefault()
        // asReversed is a reversed view over the list, not a copy. Because the file order is
        // reversed, the last entry read comes first.
        val items =
                incidentsList.asReversed().map { incident ->
                    val occurred = Instant.ofEpochMilli(incident.occurredAtMillis).atZone(zone)
                    // This one string is reused for started, startLabel and the combined time
                    // label, so those three always agree.
                    val started = timeFormatter.format(occurred)
                    // An end is known only once recording resumed.
                    var process = ""
                    // Zero or a negative resume time gives null. That null later becomes "…" in
                    // durationLabel and in the combined time label.
                    val ended = incident.resumedAtMillis.takeIf { it > 0L }?.let { timeFormatter.format(Instant.ofEpochMilli(it).atZone(zone)) }
                    // Named arguments are evaluated in the order written, so runtime is computed,
                    // and process is set by its also block, before processLabel reads process.
                    IncidentPresentation(
                            incident = incident,
                            key =
                                durableRecordingIncidentIdentity(incident),
                            date =
                                dateFormatter.format(
                                    Instant.ofEpochMilli(incident.occurredAtMillis).atZone(zone),
                                ),
                            stopSummary =
                                    when (incident.kind) {
                                        // Only UNEXPECTED_SHUTDOWN gets a duration. Every other
                                        // kind falls to the else branch and shows only the time of
                                        // the error.
                                        RecordingIncidentKind.UNEXPECTED_SHUTDOWN -> {
                                            val stopText =
                                                    "Stopped at " +
                                                            timeFormatter.format(
                                                                Instant.ofEpochMilli(
                                                                    incident.occurredAtMillis,
                                                                )
                                                                    .atZone(zone),
                                                            )
                                            // Null when the incident has not resumed. A resume
                                            // stamp earlier than the occurrence is clamped to 0 ms
                                            // rather than going negative.
                                            val durationMillis =
                                                    incident.resumedAtMillis
                                                            .takeIf { it > 0L }
                                                            ?.let { resumed ->
                                                                (resumed -
                                                                                incident
                                                                                        .occurredAtMillis)
                                                                        .coerceAtLeast(0L)
                                                            }
                                            // Partial seconds round up, with at least one second shown.
                                            val durationText =
                                                    durationMillis?.let {
                                                        // Receives whole seconds. For example, 2500 ms gives
                                                        // 2 plus 1 for the remainder, so 3 s. Exactly 4000
                                                        // ms gives 4 s. A clamped 0 ms becomes 0, then is
                                                        // raised to 1 s.
                                                        RecorderPreferences.formatDurationInput(
                                                                it.div(1000L)
                                                                        .plus(
                                                                                if (it.rem(1000L) ==
                                                                                                0L
                                                                                ) {
                                                                                    // No remainder means the millisecond count is
                                                                                    // already whole seconds, so nothing is added.
                                                                                    0L
                                                                                } else {
                                                                                    // Any remainder from 1 to 999 ms counts as one more
                                                                                    // second.
                                                                                    1L
                                                                                },
                                                                        )
                                                                        .coerceAtLeast(1L),
                                                        )
                                                    }
                                                            ?: if (incident.resumedAtMillis == 0L) {
                                                                "…"
                                                            } else {
                                                                "?"
                                                            }
                                            "$stopText for $durationText"
                                        }
                                        else ->
                                                "Unexpected error at " +
                                                        timeFormatter.format(
                                                            Instant.ofEpochMilli(
                                                                    incident.occurredAtMillis,
                                                            )
                                                                    .atZone(zone),
                                                        )
                                    },
                            cause =
                                    buildList {
                                                // "App error" is added only for UNEXPECTED_ERROR. A
                                                // shutdown incident's cause starts with the exit
                                                // reason instead.
                                                if (
                                                        incident.kind ==
                                                                RecordingIncidentKind
                                                                        .UNEXPECTED_ERROR
                                                )
                                                        add("App error")
                                                // REASON_UNKNOWN adds no text at all. Any code that
                                                // is not listed is shown as "Process exit" followed
                                                // by its number, so a new reason still appears.
                                                val reason = incident.exitReason
                                                if (
                                                        reason !=
                                                                ApplicationExitInfo
                                                                        .REASON_UNKNOWN
                                                )
                                                        add(
                                                                when (reason) {
                                                                    ApplicationExitInfo.REASON_ANR ->
                                                                            "ANR"
                                                                    ApplicationExitInfo
                                                                            .REASON_CRASH_NATIVE ->
                                                                            "Native crash"
                                                                    ApplicationExitInfo
                                                                            .REASON_DEPENDENCY_DIED ->
                                                                            "Dependency died"
                                                                    ApplicationExitInfo
                                                                            .REASON_EXCESSIVE_RESOURCE_USAGE ->
                                                                            "Resource limit"
                                                                    ApplicationExitInfo
                                                                            .REASON_EXIT_SELF ->
                                                                            "Process exited"
                                                                    ApplicationExitInfo
                                                                            .REASON_FREEZER ->
                                                                            "Freezer"
                                                                    ApplicationExitInfo
                                                                            .REASON_INITIALIZATION_FAILURE ->
                                                                            "Initialization failure"
                                                                    ApplicationExitInfo
                                                                            .REASON_LOW_MEMORY ->
                                                                            "Low memory"
                                                                    ApplicationExitInfo
                                                                            .REASON_UNKNOWN ->
                                                                            "Unknown process exit"
                                                                    ApplicationExitInfo
                                                                            .REASON_PACKAGE_STATE_CHANGE ->
                                                                            "Package state change"
                                                                    ApplicationExitInfo
                                                                            .REASON_PACKAGE_UPDATED ->
                                                                            "Package updated"
                                                                    ApplicationExitInfo
                                                                            .REASON_PERMISSION_CHANGE ->
                                                                            "Permission change"
                                                                    ApplicationExitInfo
                                                                            .REASON_SIGNALED ->
                                                                            "Signaled"
                                                                    ApplicationExitInfo
                                                                            .REASON_USER_REQUESTED ->
                                                                            "User requested stop"
                                                                    ApplicationExitInfo
                                                                            .REASON_USER_STOPPED ->
                                                                            "User stopped"
                                                                    ApplicationExitInfo
                                                                            .REASON_CRASH -> "Crash"
                                                                    // These two reasons are matched by their raw numeric
                                                                    // value rather than by a named constant.
                                                                    17 ->
                                                                            "Memory limiter"
                                                                    18 ->
                                                                            "Anomaly"
                                                                    ApplicationExitInfo
                                                                            .REASON_OTHER ->
                                                                            "System stop"
                                                                    else -> "Process exit $reason"
                                                                },
                                                        )
                                                // Int.MIN_VALUE marks an incident with no exit
                                                // status, and in that case nothing is added.
                                                val status = incident.exitStatus
                                                if (
                                                        status !=
                                                                Int.MIN_VALUE
                                                )
                                                        add(
                                                                if (reason == ApplicationExitInfo.REASON_SIGNALED) {
                                                                    when (status) {
                                                                        1 ->
                                                                                "SIGHUP (1)"
                                                                        2 ->
                                                                                "SIGINT (2)"
                                                                        3 ->
                                                                                "SIGQUIT (3)"
                                                                        6 ->
                                                                                "SIGABRT (6)"
                                                                        9 ->
                                                                                "SIGKILL (9)"
                                                                        11 ->
                                                                                "SIGSEGV (11)"
                                                                        15 ->
                                                                                "SIGTERM (15)"
                                                                        else ->
                                                                                "signal $status"
                                                                    }
                                                                } else {
                                                                    "status $status"
                                                                },
                                                        )
                                                // A PID of zero or less is left out. For example,
                                                // UNEXPECTED_ERROR with REASON_CRASH, no status and
                                                // PID 1234 joins to "App error · Crash · PID 1234".
                                                if (incident.pid > 0) add("PID ${incident.pid}")
                                            }
                                            .joinToString(" · "),
                            runtime =
                                    buildList {
                                                // Int.MIN_VALUE again means no value was recorded,
                                                // so no importance label is added.
                                                val importance = incident.importance
                                                if (
                                                        importance !=
                                                                Int.MIN_VALUE
                                                )
                                                        // Known importance constants get short labels. Any
                                                        // other value is shown as "Importance" followed by
                                                        // its number.
                                                        add(
                                                                when (importance) {
                                                                    RunningAppProcessInfo
                                                                            .IMPORTANCE_FOREGROUND ->
                                                                            "Foreground"
                                                                    RunningAppProcessInfo
                                                                            .IMPORTANCE_FOREGROUND_SERVICE ->
                                                                            "Foreground service"
                                                                    RunningAppProcessInfo
                                                                            .IMPORTANCE_TOP_SLEEPING ->
                                                                            "Sleeping"
                                                                    RunningAppProcessInfo
                                                                            .IMPORTANCE_VISIBLE ->
                                                                            "Visible"
                                                                    RunningAppProcessInfo
                                                                            .IMPORTANCE_PERCEPTIBLE ->
                                                                            "Perceptible"
                                                                    RunningAppProcessInfo
                                                                            .IMPORTANCE_CANT_SAVE_STATE ->
                                                                            "Unsavable"
                                                                    RunningAppProcessInfo
                                                                            .IMPORTANCE_SERVICE ->
                                                                            "Service"
                                                                    RunningAppProcessInfo
                                                                            .IMPORTANCE_CACHED ->
                                                                            "Cached"
                                                                    RunningAppProcessInfo
                                                                            .IMPORTANCE_EMPTY -> "Empty"
                                                                    RunningAppProcessInfo
                                                                            .IMPORTANCE_GONE -> "Gone"
                                                                    else -> "Importance $importance"
                                                                },
                                                        )
                                                // The checks differ: an RSS of 0 is still shown, but
                                                // a PSS of 0 is left out, along with any negative
                                                // value of either.
                                                if (incident.rssKb >= 0L)
                                                        add("RSS ${IncidentsScreenKt.formatIncidentMemory(incident.rssKb)}")
                                                if (incident.pssKb > 0L)
                                                        add("PSS ${IncidentsScreenKt.formatIncidentMemory(incident.pssKb)}")
                                            }
                                            .joinToString(" · ").also { process = it },
                            age =
                                    buildList {
                                                // Process age is shown only when a start time was
                                                // recorded and is not later than the incident.
                                                // Integer division drops partial seconds, so 90500
                                                // ms gives 90 s.
                                                if (
                                                        incident.processStartedAtMillis > 0L &&
                                                                incident.occurredAtMillis >=
                                                                        incident.processStartedAtMillis
                                                )
                                                        add(
                                                                "process " +
                                                                        RecorderPreferences
                                                                                .formatDurationInput(
                                                                                        (
                                                                                                        incident
                                                                                                                .occurredAtMillis -
                                                                                                                incident
                                                                                                                        .processStartedAtMillis
                                                                                                ) / 1000L,
                                                                                ),
                                                        )
                                                // Capture age follows the same rule with the time
                                                // capture was armed. An armed time later than the
                                                // incident, or zero, leaves this entry out, and an
                                                // empty list joins to an empty string.
                                                if (
                                                        incident.captureArmedAtMillis > 0L &&
                                                                incident.occurredAtMillis >=
                                                                        incident.captureArmedAtMillis
                                                )
                                                        add(
                                                                "capture " +
                                                                        RecorderPreferences
                                                                                .formatDurationInput(
                                                                                        (
                                                                                                        incident
                                                                                                                .occurredAtMillis -
                                                                                                                incident
                                                                                                                        .captureArmedAtMillis
                                                                                                ) /
                                                                                                1000L,
                                                                                ),
                                                        )
                                            }
                                            .joinToString(" · "),
                            description = incident.description?.ifBlank { null },
                            started = started,
                            ended = ended,
                            epochDay = occurred.toLocalDate().toEpochDay(),
                            startLabel = started,
                            durationLabel = ended ?: "…",
                            timeLabel = formatReverbIncidentTime(resources, started, ended ?: "…"),
                            // The live card reads the process line under this name.
                            processLabel = process,
                            liveEnd = incident.ongoingPolicyDuration?.let { LiveIncidentEnd(it, "%s", locale, started, resources) },
                    )
                }
        // Items keep the reversed order produced above, and no further sorting or grouping happens
        // here.
        IncidentHistoryPresentation(items)
    }
}
