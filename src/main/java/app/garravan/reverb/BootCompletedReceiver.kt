/*
 * Starts the boot-resume flow after a restart. On BOOT_COMPLETED, when capture was running before
 * it, it posts the boot reminder, or with auto-start on asks the boot notice controller for an
 * automatic resume, whose resume step is resumeRecordingAfterBoot: a
 * BootResumeRetry that runs while the capture intent survived the reboot and the permissions
 * hold. Each attempt queues a BootResumeLaunch as the pending launch and posts it to
 * BootResumeActivity's launch handler, which opens that short-lived window to bind ReverbService
 * and confirm capture; the window cancels the session once capture is confirmed.
 */
package app.garravan.reverb

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.SystemClock
import androidx.activity.ComponentActivityExternalSyntheticLambda11
import androidx.core.content.ContextCompat
import garravan.ui.reverb.AboutRepositoryRowExternalSyntheticLambda1
import java.io.Closeable
import java.util.UUID

class BootCompletedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val preferences = RecorderPreferences.getRecorderPreferences(context)
        // Only capture that was running before the restart is resumed: on its own with auto-start
        // on, else the reminder offers it.
        if (!RecorderPreferences.readDurableCaptureIntentPreferences(preferences).enabled) return
        if (preferences.safeBoolean(PrefKey.AUTO_START_AFTER_RESTART, false)) {
            BootResumeNotification.controller(context).startResume()
        } else {
            AboutRepositoryRowExternalSyntheticLambda1(context.applicationContext, 7).invoke()
        }
    }
}

/** The controller's resume step; the returned retry is closed when the attempt ends. */
internal fun resumeRecordingAfterBoot(context: Context, admit: () -> Boolean, events: BootResumeEvents): Closeable {
    val appContext = context.applicationContext
    val handler = BootResumeActivity.launchHandler
    val retry = BootResumeRetry(
        enqueue = { handler.post(Runnable(it)) },
        schedule = { delayMillis, block ->
            val runnable = Runnable(block)
            handler.postDelayed(runnable, delayMillis)
            Closeable { handler.removeCallbacks(runnable) }
        },
        watchWindow = { changed -> watchBootResumeWindow(appContext, changed) },
        windowReady = { !BootResumeActivity.startedMains.refreshVisibility() && appContext.unlockedInteractive() },
        allowed = admit,
        durableIntentEnabled = {
            RecorderPreferences.readDurableCaptureIntentPreferences(RecorderPreferences.getRecorderPreferences(appContext)).enabled
        },
        launch = { deadline, current, close ->
            val now = SystemClock.elapsedRealtime()
            val launch = BootResumeLaunch(
                UUID.randomUUID().toString(), now, current, BootResumeActivity.startedMains.visibilityRevision,
                (deadline - now).coerceAtLeast(0L), close, events.captureBindingAccepted,
            )
            // The newest attempt replaces any launch that no window has taken over yet.
            BootResumeActivity.launchOwner.impl.set(launch)
            handler.post(ComponentActivityExternalSyntheticLambda11(launch, appContext, 1))
        },
        report = { BootResumeNotification.report(appContext, it) },
        permissionFailure = {
            when {
                ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED -> BootResumeFailure.MICROPHONE_PERMISSION
                !overlayAvailable(appContext) -> BootResumeFailure.OVERLAY_PERMISSION
                else -> null
            }
        },
        attempting = { events.attempting.invoke(it) },
        ended = { events.ended.invoke(it) },
        nowMillis = SystemClock::elapsedRealtime,
    )
    retry.start()
    return retry
}

/** Reports the screen turning off (unavailable) and the user unlocking it (available again). */
private fun watchBootResumeWindow(context: Context, changed: (Boolean) -> Unit): Closeable {
    val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            changed(intent.action == Intent.ACTION_SCREEN_OFF)
        }
    }
    val filter = IntentFilter(Intent.ACTION_USER_PRESENT).apply { addAction(Intent.ACTION_SCREEN_OFF) }
    ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    return Closeable { runCatching { context.unregisterReceiver(receiver) } }
}
