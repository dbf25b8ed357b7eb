/*
 * Builds, gates and cancels the notice shown when recording resumes after a reboot, and hands the
 * lasting work to one shared BootResumeNoticeController. The first call to controller(context)
 * creates that controller under this object's lock and wires each of its callbacks to the
 * application context; every later call reuses it. Entry points such as discoverExistingNotice,
 * dismiss and captureFailed first flip an atomic flag or slot, so only one caller wins, and then
 * queue the rest on a single worker thread. Whether a notice can be delivered depends on three
 * things: the app-wide notification switch, the POST_NOTIFICATIONS permission on API 33 and above,
 * and the channel's importance.
 */
package app.garravan.reverb

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import garravan.ui.reverb.AboutRepositoryRowExternalSyntheticLambda1
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

internal object BootResumeNotification {
    const val CHANNEL_ID = "recording-resume"
    /**
     * Volatile, so lock-free readers such as captureFailed and needsCaptureProof see the instance
     * that controller() publishes; it stays null until that first call.
     */
    @JvmField @Volatile var controller: BootResumeNoticeController? = null
    /**
     * With zero core threads, at most one thread and an unbounded queue, tasks run one at a time
     * in the order they were submitted, and the idle thread ends after 10 seconds. It is a daemon
     * thread, so it never keeps the process alive.
     */
    @JvmField val worker = ThreadPoolExecutor(
        0,
        1,
        10L,
        TimeUnit.SECONDS,
        LinkedBlockingQueue(),
        ThreadFactory { Thread(it, "reverb-boot-resume-notice").apply { isDaemon = true } },
    )

    @JvmStatic
    fun bootNotice(context: Context, channelId: String, titleRes: Int, content: String): NotificationCompat.Builder {
        // FLAG_ACTIVITY_CLEAR_TOP with FLAG_ACTIVITY_SINGLE_TOP brings an existing MainActivity
        // back to the top and hands it this intent, instead of stacking a new copy.
        val activity = Intent(context, MainActivity::class.java).apply {
            action = "${context.packageName}.REVIEW_RECORDING_AFTER_BOOT"
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Every call uses request code 0 with FLAG_UPDATE_CURRENT, so they all share one
        // PendingIntent and each call replaces the extras of the last.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            activity,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The text argument is a string resource used as the title, while announcement fills both
        // the collapsed and the expanded body; setOnlyAlertOnce keeps reposts from sounding again.
        return NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification_recording)
            .setContentTitle(context.getString(titleRes))
            .setContentText(content)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content))
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOnlyAlertOnce(true)
    }

    @JvmStatic
    fun captureFailed(
        failure: BootResumeFailure,
        notification: String,
        fallback: Throwable,
        cleanup: Boolean,
    ): Boolean {
        // A false result means the failure was not taken: there is no controller or active resume,
        // the resume is stale, or its capture binding was not accepted.
        val current = controller ?: return false
        val recovery = BootAutomaticNotice.Failed(failure, notification, fallback, cleanup)
        val resume = current.activeResume.get() ?: return false
        if (!current.current(resume) || !resume.captureBindingAccepted) return false
        // The first outcome stored in terminal wins; if another thread already stored one, this
        // returns true without queuing, so a notice is applied once.
        while (!resume.terminal.compareAndSet(null, recovery)) {
            if (resume.terminal.get() != null) return true
        }
        current.enqueue { current.publishTerminal(resume, recovery) }
        return true
    }

    @JvmStatic
    fun deliveryAvailable(context: Context): Boolean {
        try {
            val channels = context.getSystemService(NotificationManager::class.java)
            if (channels == null || !appNotificationsAvailable(context, channels)) {
                return false
            }
            // A channel that has not been created yet counts as available; only a channel with
            // IMPORTANCE_NONE refuses delivery.
            val channelId = channels.getNotificationChannel(CHANNEL_ID) ?: return true
            return channelId.importance != NotificationManager.IMPORTANCE_NONE
        } catch (error: Exception) {
            // report drops a SecurityException without a record, but either way the notice is
            // treated as unavailable.
            report(context, error)
            return false
        }
    }

    @JvmStatic
    fun automaticDeliveryAvailable(context: Context): Boolean {
        val channels = context.getSystemService(NotificationManager::class.java)
        if (channels == null || !appNotificationsAvailable(context, channels)) return false
        // Same rule for the auto-start channel, but unlike deliveryAvailable, exceptions reach the
        // caller here.
        val automaticStart = channels.getNotificationChannel("recording-auto-start") ?: return true
        return automaticStart.importance != NotificationManager.IMPORTANCE_NONE
    }

    @JvmStatic
    val needsCaptureProof: Boolean
        get() {
            val current = controller ?: return false
            // Stays true only while the controller awaits capture proof and the notice has not
            // been dismissed.
            return current.awaitingCaptureProof && !current.dismissed.get()
        }

    fun controller(context: Context): BootResumeNoticeController = synchronized(this) {
        controller ?: run {
            // The controller captures the application context, never the calling service or
            // activity.
            val applicationContext = context.applicationContext
            val initialized = BootResumeNoticeController(
                enqueue = { worker.execute(it) },
                readEnabled = { AboutRepositoryRowExternalSyntheticLambda1(applicationContext, 5).invoke() as Boolean },
                deliveryAvailable = { deliveryAvailable(applicationContext) },
                post = { AboutRepositoryRowExternalSyntheticLambda1(applicationContext, 7).invoke() as Boolean },
                cancel = { AboutRepositoryRowExternalSyntheticLambda1(applicationContext, 8).invoke() },
                report = { report(applicationContext, it) },
                discover = { AboutRepositoryRowExternalSyntheticLambda1(applicationContext, 9).invoke() as BootResumeNotices },
                automaticDeliveryAvailable = { automaticDeliveryAvailable(applicationContext) },
                postAutomatic = { notice -> postAutomatic(applicationContext, notice) },
                cancelAutomatic = { AboutRepositoryRowExternalSyntheticLambda1(applicationContext, 1).invoke() },
                resume = { admit, events -> resumeRecordingAfterBoot(applicationContext, admit, events) },
            )
            controller = initialized
            initialized
        }
    }

    fun discoverExistingNotice(service: ReverbService) {
        val current = controller(service)
        // Only the caller that flips discoveryQueued from false to true queues discovery.
        if (!current.discoveryQueued.compareAndSet(false, true)) return
        current.enqueue(current::discoverOnWorker)
    }

    fun dismiss(service: ReverbService) {
        try {
            val current = controller(service)
            // Repeat dismissals return here, so cancellation runs once.
            if (!current.dismissed.compareAndSet(false, true)) {
                return
            }
            // The automatic resume is cancelled on the calling thread, before the cancel task
            // reaches the worker.
            current.cancelAutomaticResume()
            current.dismiss()
        } catch (error: Exception) {
            // Errors from creating or cancelling are recorded rather than thrown into the service.
            RecordingIncidentStore.recordUnexpectedErrorInBackground(
                service,
                "Cancel recording resume notification",
                error,
            )
        }
    }

    fun dismissAutomaticStatus(context: Context) {
        val current = controller(context)
        current.automaticStatusDismissed.set(true)
        // getAndSet(null) detaches the active resume, so only one caller closes its work.
        current.activeResume.getAndSet(null)?.let(current::closeResumeWork)
        current.dismissAutomaticStatus()
    }

    /**
     * Posts the automatic-resume notice on the auto-start channel: Trying under id 47, a failure
     * under id 48 (the two ids that cancelAutomatic removes). False when nothing was posted.
     */
    private fun postAutomatic(context: Context, notice: BootAutomaticNotice): Boolean {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return false
        val (id, content) = when (notice) {
            is BootAutomaticNotice.Trying -> 47 to context.getString(R.string.boot_resume_in_progress)
            is BootAutomaticNotice.Failed -> 48 to (notice.notification ?: context.getString(
                when (notice.reason) {
                    BootResumeFailure.MICROPHONE_PERMISSION -> R.string.onboarding_microphone_body
                    BootResumeFailure.OVERLAY_PERMISSION -> R.string.auto_start_permission_missing
                    BootResumeFailure.TIMEOUT -> R.string.boot_resume_timeout
                    else -> R.string.auto_start_save_failed
                },
            ))
        }
        ReverbNotificationChannels.ensure(context, ReverbNotificationChannel.AUTOMATIC_START)
        manager.notify(id, bootNotice(context, ReverbNotificationChannel.AUTOMATIC_START.id, R.string.boot_resume_title, content).build())
        return true
    }

    @JvmStatic
    fun reviewIntent(context: Context): Intent {
        // The default is the app-wide page, which the catch below also keeps.
        var action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
        try {
            val channels = context.getSystemService(NotificationManager::class.java)
            val enabled = channels != null && appNotificationsAvailable(context, channels)
            val channel = channels?.getNotificationChannel(CHANNEL_ID)
            val disabled = channel?.importance == NotificationManager.IMPORTANCE_NONE
            // Only a muted channel on otherwise enabled notifications opens the channel page.
            if (enabled && disabled) {
                action = Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
            }
        } catch (error: Exception) {
            report(context, error)
        }
        return Intent(action).apply {
            putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            // Only the channel page needs the channel id.
            if (action == Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS) {
                putExtra(Settings.EXTRA_CHANNEL_ID, CHANNEL_ID)
            }
        }
    }

    /**
     * Below API 33 only the app-wide switch counts; from 33 on, the POST_NOTIFICATIONS grant is
     * needed too.
     */
    @JvmStatic
    fun appNotificationsAvailable(context: Context, channels: NotificationManager): Boolean =
        channels.areNotificationsEnabled() && (Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED)

    @JvmStatic
    fun report(context: Context, error: Exception) {
        // A SecurityException is dropped without a record.
        if (error is SecurityException) {
            return
        }
        RecordingIncidentStore.recordUnexpectedErrorInBackground(
            context,
            "Recording resume notification",
            error,
        )
    }
}
