/*
 * Reports a saved recording and notes when the clip is shorter than the length requested. Saves
 * without a shortfall, and all failures, go to the wrapped NotifyFileReceiver. For a shortened
 * save, a background coroutine re-posts the capture notification with the note, or posts the note
 * as in-app feedback when notifications can't be shown.
 */
package app.garravan.reverb

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import java.util.UUID
import kotlinx.coroutines.launch

internal class QuickSaveFileReceiver(
    context: Context,
    private val requestedSeconds: Int,
) : ReverbService.AudioFileReceiver {
    private val appContext = context.applicationContext
    private val delegate = NotifyFileReceiver(appContext)

    override fun fileReady(entity: RecordingEntity) {
        // Tell the user when the saved clip is shorter than the requested length.
        val durationMillis = entity.durationMillis
        // The note applies only for a request of 1 second to 24 hours and a non-negative duration;
        // for example, 30 seconds requested and 29,998 ms saved leaves a 2 ms gap, which is over
        // the 1 ms tolerance.
        val disclosure =
            if (
                requestedSeconds in 1..86400 &&
                durationMillis >= 0L &&
                requestedSeconds * 1000L - durationMillis > 1L
            ) {
                // The saved length is given in fractional seconds and the requested length in
                // whole seconds.
                appContext.getString(
                    R.string.quick_save_shortened,
                    formatRangeTimeInput(durationMillis / 1000.0),
                    RecorderPreferences.formatDurationInput(
                        requestedSeconds.toFloat().toInt().coerceAtLeast(0),
                    ),
                )
            } else {
                null
            }
        if (disclosure == null) {
            delegate.fileReady(entity)
            return
        }

        // fileReady returns at once and the notification work runs later in quickSaveResultScope.
        quickSaveResultScope.launch {
            try {
                val notificationManager = NotificationManagerCompat(appContext)
                val canPostNotifications =
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                        ActivityCompat.checkSelfPermission(
                            appContext,
                            Manifest.permission.POST_NOTIFICATIONS,
                        ) == PackageManager.PERMISSION_GRANTED
                val capturingNotification = buildCaptureNotification(appContext, entity)
                // The channel must exist and must not be blocked; a missing manager or channel
                // counts as unavailable.
                val channelAvailable = appContext.getSystemService(NotificationManager::class.java)
                    ?.getNotificationChannel("ReverbRecorderChannel")
                    ?.let { it.importance != NotificationManager.IMPORTANCE_NONE } == true
                if (
                    canPostNotifications &&
                    notificationManager.areNotificationsEnabled() &&
                    channelAvailable
                ) {
                    // Keeps the capture notification's settings but swaps in the note, with the
                    // file name in the expanded text.
                    val notification = Notification.Builder
                        .recoverBuilder(appContext, capturingNotification)
                        .setContentText(disclosure)
                        .setStyle(
                            Notification.BigTextStyle()
                                .bigText("$disclosure\n${entity.displayName}"),
                        )
                        .build()
                    // A name-based UUID of the recording id gives a stable tag, so a repeat for
                    // the same recording replaces its notification instead of adding one.
                    val tagId = UUID.nameUUIDFromBytes(entity.id.toByteArray(Charsets.UTF_8)).toString()
                    NotificationManagerCompat(appContext).notify(
                        "recording-saved:$tagId",
                        43,
                        notification,
                    )
                    return@launch
                }
            } catch (_: Exception) {
                // Notification delivery is best-effort; fall back to in-app feedback.
            }
            // Reached when notifications are blocked or posting threw.
            AppFeedbackCenter.post(disclosure, FeedbackTone.SUCCESS)
        }
    }

    override fun fileFailed(message: String, error: Throwable?) =
        delegate.fileFailed(message, error)

    override fun fileCancelled() = Unit
}
