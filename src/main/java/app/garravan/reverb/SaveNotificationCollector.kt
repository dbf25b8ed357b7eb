/*
 * Applies each combined snapshot of jobs and readiness to the system's notification list. A job
 * that is terminally retired and not failed counts as retirable and is left out; every other job
 * is pending, keyed by id. Stale notifications are cancelled first. After that, changed states are
 * posted under the tag prefix plus job id with id 44, but only if notifications, the save channel
 * and the runtime permission all allow it. Every exit path ends in retireLegacySaveProgress, and
 * failures other than cancellation are swallowed.
 */
package app.garravan.reverb

import android.Manifest
import app.garravan.reverb.DurableSaveNotificationsKt.DURABLE_SAVE_CHANNEL
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import java.util.LinkedHashMap
import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

class SaveNotificationCollector(
        private val app: Context,
        private val retirements: RecordingReadCleanup,
        private val rendered: LinkedHashMap<String, RenderedSaveNotification>,
        private val manager: NotificationManager,
        private val canRetireUnpresented: (String) -> Boolean,
    ) : FlowCollector<Pair<List<PendingSave>, DurableSaveJobs.Readiness>> {
        override suspend fun emit(
            jobs: Pair<List<PendingSave>, DurableSaveJobs.Readiness>
        ) {
          try {
            val (pendingJobs, readiness) = jobs
            ReverbNotificationChannels.ensure(app, ReverbNotificationChannel.SAVE_RESULTS)
            // Failed jobs stay in the pending set even when retired, so their error remains
            // visible.
            val pending =
                pendingJobs
                    .filterNot { it.terminallyRetired && it.phase != SavePhase.FAILED }
                    .associateBy { it.id }
            val retirableRetiredIds =
                pendingJobs
                    .filter { it.terminallyRetired && it.phase != SavePhase.FAILED }
                    .map { it.id }
                    .toSet()
            // Cancels notifications of retired or no longer pending jobs.
            retirements.cancelMissing(
                current = retirableRetiredIds,
                retained = pending.keys,
                pending = rendered.keys,
                handle = { staleId ->
                    manager.cancel(
                        "reverb-save-job:" + staleId,
                        44,
                    )
                },
            )
            // A missing id only means the job is gone once the job set is loaded; before that,
            // posted notifications and rendered entries are kept.
            if (readiness.loaded) {
                // Once the job set is loaded, cancel posted save-job notifications
                // whose job is gone, where retiring them is allowed.
                manager.activeNotifications.forEach { active ->
                    val vaultLossOrphan =
                        active.tag
                            ?.takeIf {
                                active.id == 44 &&
                                    it.startsWith("reverb-save-job:")
                            }
                            ?.removePrefix("reverb-save-job:")
                            ?.takeUnless(pending::containsKey)
                    if (vaultLossOrphan != null && canRetireUnpresented(vaultLossOrphan)) {
                        manager.cancel(active.tag, 44)
                    }
                }
                // Forgets jobs that have left, so a job id that comes back later is posted again.
                rendered.keys.retainAll(pending.keys)
            }
            // The cancel steps above have already run; these checks only stop new posts.
            if (!manager.areNotificationsEnabled()) {
                ReverbNotificationChannels.retireLegacySaveProgress(manager)
                return
            }
            // A missing channel is treated the same as one the user has turned off.
            if (manager.getNotificationChannel(DURABLE_SAVE_CHANNEL)?.let {
                    it.importance != NotificationManagerCompat.IMPORTANCE_NONE
                } != true
            ) {
                ReverbNotificationChannels.retireLegacySaveProgress(manager)
                return
            }
            if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(
                        app,
                        Manifest.permission.POST_NOTIFICATIONS,
                    ) != PackageManager.PERMISSION_GRANTED
            ) {
                ReverbNotificationChannels.retireLegacySaveProgress(manager)
                return
            }
            pending.forEach { (id, job) ->
                val state =
                    RenderedSaveNotification(
                        name = job.displayName,
                        phase = job.phase,
                        percent = job.progress?.takeIf { it.isFinite() }
                            ?.coerceIn(0f, 0.99f)
                            ?.times(100)
                            ?.toInt(),
                        error = job.error,
                    )
                // Posting only on a change keeps repeated emissions from renotifying jobs whose
                // state has not changed.
                if (rendered[id] != state) {
                    manager.notify(
                        "reverb-save-job:" + id,
                        44,
                        DurableSaveNotifications.buildNotification(app, job, state),
                    )
                    rendered[id] = state
                }
            }
            ReverbNotificationChannels.retireLegacySaveProgress(manager)
          } catch (e: Exception) {
            // Rethrowing cancellation lets the collecting coroutine stop when its scope is
            // cancelled.
            if (e is CancellationException) throw e
            // Notification updates are best-effort.
          }
        }
    }
