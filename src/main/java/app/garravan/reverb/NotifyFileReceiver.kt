/*
 * The app-level receiver of save outcomes and of file-copy journal changes. A ready recording is
 * announced with the "recording saved" notification (id 43, tagged by the recording), and a
 * failure with a "Save failed" one (id 44, as a failed save job), or either with in-app feedback
 * when notifications can't be shown.
 * For journaled file copies it records each phase change, and hands an interrupted copy that
 * must be kept over to recovery.
 */
package app.garravan.reverb

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.util.UUID

class NotifyFileReceiver(context: Context) : ReverbService.AudioFileReceiver {
    val appContext: Context = context.applicationContext

    override fun fileReady(entity: RecordingEntity) = fileReady(entity, null)

    /** Posts the "recording saved" notice; note (a quick save that came out shorter) becomes its text. */
    internal fun fileReady(entity: RecordingEntity, note: String?) {
        // The same recording always gets the same tag, so a repeat replaces the notice.
        val tag = UUID.nameUUIDFromBytes(entity.id.toByteArray(Charsets.UTF_8)).toString()
        if (!notify("recording-saved:$tag", 43) { buildCaptureNotification(appContext, entity, note) }) {
            AppFeedbackCenter.post(note ?: entity.displayName, FeedbackTone.SUCCESS)
        }
    }

    /** Posts the notification where notifications are allowed and its channel is open; false otherwise. */
    private fun notify(tag: String, id: Int, notification: () -> Notification): Boolean =
        runCatching {
            val permitted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                appContext.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
            val manager = NotificationManagerCompat.from(appContext)
            ReverbNotificationChannels.ensure(appContext, ReverbNotificationChannel.SAVE_RESULTS)
            val channelOpen = appContext.getSystemService(NotificationManager::class.java)
                ?.getNotificationChannel(ReverbNotificationChannel.SAVE_RESULTS.id)
                ?.let { it.importance != NotificationManager.IMPORTANCE_NONE } == true
            if (permitted && manager.areNotificationsEnabled() && channelOpen) {
                manager.notify(tag, id, notification())
                true
            } else {
                false
            }
        }.getOrDefault(false)

    override fun fileFailed(message: String, error: Throwable?) = fileFailed(message, error, null)

    /** Posts the "Save failed" notice; that of save job jobId is the job's own, which goes when the job is retried or finished. */
    internal fun fileFailed(message: String, error: Throwable?, jobId: String?) {
        val text = actionableErrorMessage(appContext, message, error)
        val failed = {
            NotificationCompat.Builder(appContext, ReverbNotificationChannel.SAVE_RESULTS.id)
                .setSmallIcon(R.drawable.ic_notification_recording)
                .setContentTitle(appContext.getString(R.string.save_job_failed))
                .setContentText(text)
                .setAutoCancel(true)
                .build()
        }
        if (!notify(jobId?.let { "reverb-save-job:$it" } ?: "save-failed", 44, failed)) AppFeedbackCenter.post(text, FeedbackTone.ERROR)
    }

    override fun fileCancelled() = Unit

    /** Records a journal change from previous to next; null on either side adds or removes. */
    internal fun replace(previous: FileCopyPublication?, next: FileCopyPublication?): Boolean =
        FileCopyPublications.replace(appContext, previous, next)

    /** Drops the record of a copy whose partial target is kept, and lets recovery report it. */
    internal fun preserveIncomplete(
        publication: FileCopyPublication,
        fingerprint: StableOutputFingerprint,
        error: FileCopyRecoveryRequired,
    ): Boolean = FileCopyPublications.replaceRecovery(appContext, publication, error)
}

/** The "recording saved" notice: names the recording and opens it in the Library when tapped. */
internal fun buildCaptureNotification(context: Context, entity: RecordingEntity, note: String? = null): Notification =
    NotificationCompat.Builder(context, ReverbNotificationChannel.SAVE_RESULTS.id)
        .setSmallIcon(R.drawable.ic_notification_recording)
        .setContentTitle(entity.displayName)
        .setContentText(note)
        .setContentIntent(
            PendingIntent.getActivity(
                context, 0, intentFor(context, entity),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            ),
        )
        .setAutoCancel(true)
        .build()
