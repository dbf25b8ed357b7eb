/*
 * Renders pending durable save jobs as one notification per job. The first DurableSaveCoordinator
 * launches observe, a single collection, on the IO scope here. That collection combines the job list with its readiness state and
 * hands each pair to SaveNotificationCollector. The collector cancels stale entries and calls
 * buildNotification only for jobs whose rendered state changed. The rendered map and the
 * retirement helper are created once here and shared with that collector.
 */
package app.garravan.reverb

import android.app.Notification
import app.garravan.reverb.DurableSaveNotificationsKt.DURABLE_SAVE_CHANNEL
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.combine

/**
 * Posts one notification per pending durable save job on the save channel and
 * cancels the notifications of jobs that are no longer pending.
 */
object DurableSaveNotifications {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Set, under this object's monitor, by the first DurableSaveCoordinator, which launches observe
     * on scope; later coordinators leave it.
     */
    var started = false

    /**
     * Collects the job list with its readiness for as long as the caller's coroutine runs. A posted
     * notification whose job is gone is retired only while isPending says its journal entry is gone
     * too.
     */
    suspend fun observe(context: Context, isPending: (String) -> Boolean) {
        val app = context.applicationContext
        val retirements = RecordingReadCleanup(13.toByte())
        // Holds the last state posted for each job id, in insertion order; the collector compares
        // against it to skip unchanged jobs, and trims it once jobs are loaded.
        val rendered = LinkedHashMap<String, RenderedSaveNotification>()
        val manager = requireNotNull(app.getSystemService(NotificationManager::class.java))
        val canRetireUnpresented = { id: String -> !isPending(id) }
        // combine emits again whenever either flow changes, so a readiness change reruns the
        // sweep even when the job list is unchanged.
        combine(DurableSaveJobs.state, DurableSaveJobs.readiness) { jobs, readiness ->
            Pair(jobs, readiness)
        }
            .collect(
                SaveNotificationCollector(
                    app,
                    retirements,
                    rendered,
                    manager,
                    canRetireUnpresented,
                )
            )
    }

    fun buildNotification(
        context: Context,
        job: PendingSave,
        notification: RenderedSaveNotification,
    ): Notification {
        val progress = notification.percent
        val phase = job.phase
        val name = job.displayName
        val failed = phase == SavePhase.FAILED
        val open =
            Intent(context, MainActivity::class.java).apply {
                // A per-job action makes each Intent differ under filter equality, so the shared
                // request code 0 still yields a separate PendingIntent for each job.
                action = "${context.packageName}.SAVE_JOB.${job.id}"
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
        val openPending =
            PendingIntent.getActivity(
                context,
                0,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        val title =
            context.getString(
                when (phase) {
                    SavePhase.QUEUED -> R.string.save_job_queued
                    SavePhase.SAVING -> R.string.saving
                    SavePhase.RECOVERING -> R.string.save_job_recovering
                    SavePhase.FAILED -> R.string.save_job_failed
                }
            )
        // A failed job shows its reported error detail, limited by the 512 argument, and falls
        // back to the title; any other job shows its name, with the percent when one is known.
        val text =
            if (failed) {
                safeReportedErrorDetail(512, job.error) ?: title
            } else if (progress != null) {
                context.getString(R.string.save_job_progress, name, progress) ?: name
            } else {
                name
            }
        val attributed =
            NotificationCompat.Builder(context, DURABLE_SAVE_CHANNEL).apply {
                setSmallIcon(R.drawable.ic_notification_recording)
                setContentTitle(title)
                setContentText(text)
                // For a failed job the content text is the error, so the expanded view puts the
                // job name above it.
                setStyle(
                    NotificationCompat.BigTextStyle().bigText(
                        if (failed) "$name\n$text" else text
                    )
                )
                setContentIntent(openPending)
                setCategory(NotificationCompat.CATEGORY_PROGRESS)
                setPriority(NotificationCompat.PRIORITY_LOW)
                setSilent(true)
                setOnlyAlertOnce(true)
                // Failed notifications can be dismissed and clear when tapped; all others stay
                // ongoing.
                setOngoing(!failed)
                setAutoCancel(failed)
                if (!failed) {
                    // A null percent gives an indeterminate bar, for example setProgress(100, 0,
                    // true).
                    setProgress(100, progress ?: 0, progress == null)
                }
            }.build()
        return attributed
    }
}
