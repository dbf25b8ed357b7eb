/*
 * Sets up the process at startup with an uncaught-exception handler that records an incident
 * description before delegating, noise UI lifecycle callbacks registered at most once, an optional
 * display night observer, and two daemon background threads. One thread applies the launch theme
 * and recovers durable saves under the coordinator's locks. The other retries incident recovery
 * with growing delays. Startup and locale changes both refresh the quick save tile on the
 * single-threaded notification scope. The stored locales let later configuration changes skip
 * refreshes that would do nothing new.
 */
package app.garravan.reverb

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.LocaleList
import android.os.Looper
import android.service.quicksettings.TileService
import android.view.Display
import kotlin.system.exitProcess
import kotlinx.coroutines.launch
import garravan.ui.components.NativeDisplayNightObserver
import garravan.ui.graphics.NoiseUiLifecycle
import garravan.ui.graphics.NoiseUiLifecycleCallbacks

/** Installs process-wide crash handling and starts launch recovery. */
class ReverbApplication : Application() {

    var displayNightObserver: NativeDisplayNightObserver? = null
        private set
    private var notificationChannelLocales: LocaleList? = null

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val newLocales = resources.configuration.locales
        // Only a locale change triggers a refresh; other configuration changes return here.
        if (newLocales == notificationChannelLocales) return
        notificationChannelLocales = newLocales
        ReverbNotificationChannels.scope.launch {
            refreshQuickSaveTile(applicationContext)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Captured before replacement so the existing handler still runs after the incident is
        // recorded.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            // Capture armed by this process ends with it: the incident tells of it, and the marker is
            // retired, so the next start's recovery does not list this end again.
            val session = RecordingIncidentStore.sessionFile(applicationContext)
            val capture = runCatching {
                RecordingIncidentStore.readSession(session)?.takeIf { it.armed && RecordingIncidentStore.markerBelongsToCurrentProcess(it) }
            }.getOrNull()
            runCatching {
                RecordingIncidentStore.recordUnexpectedErrorDescription(
                    applicationContext,
                    unexpectedErrorIncidentDescription("Uncaught exception on ${thread.name}", error),
                    capture?.armedAtMillis ?: -1L,
                )
                capture?.let { RecordingIncidentStore.disarmInterruptedSession(session, it) }
            }
            previous?.uncaughtException(thread, error)
                ?: run {
                    android.os.Process.killProcess(android.os.Process.myPid())
                    exitProcess(10)
                }
        }

        val noiseEnabledFor: (Activity) -> Boolean = { true }
        // Fails fast off the main thread; the installed map below is read and written without a
        // lock.
        check(Looper.myLooper() == Looper.getMainLooper())
        // Registers the noise UI callbacks once per application.
        val installed = NoiseUiLifecycle.installed
        if (!installed.containsKey(this)) {
            val callbacks = NoiseUiLifecycleCallbacks({ activity -> noiseEnabledFor(activity) }, {})
            registerActivityLifecycleCallbacks(callbacks)
            registerComponentCallbacks(callbacks)
            installed[this] = Unit
        }
        // Night observation is optional; it stays unset when the display is unavailable.
        try {
            displayNightObserver =
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S_V2) null
                else {
                    // requireNotNull throws IllegalArgumentException and !! throws
                    // NullPointerException, both RuntimeExceptions, so a missing display leaves
                    // the observer null.
                    val display = requireNotNull(
                        getSystemService(DisplayManager::class.java)?.getDisplay(Display.DEFAULT_DISPLAY)
                    ) {
                        "Default display unavailable"
                    }
                    NativeDisplayNightObserver(createDisplayContext(display)!!)
                }
        } catch (e: RuntimeException) {
        }
        // Recorded before the first refresh so a configuration change with the same locales does
        // not repeat it.
        notificationChannelLocales = resources.configuration.locales
        ReverbNotificationChannels.scope.launch {
            refreshQuickSaveTile(applicationContext)
        }
        QuickSaveTileOptions.refresh(this)
        Thread({
            runCatching {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) runCatching {
                // Theme application is serialized with retention persistence through the shared
                // PcmNormalizer lock.
                synchronized(PcmNormalizer.retentionPersistenceLock) {
                    applyLaunchThemeMode(this, RecorderPreferences.getConfiguredThemeMode(this))
                }
            }
            runCatching {
                val coordinator = DurableSaveCoordinator.get(this)
                // The admission lock is taken before the journal lock; other code holding both
                // must use the same order to avoid deadlock.
                synchronized(coordinator.admissionRecoveryLock) {
                    synchronized(coordinator.journalLock) {
                        coordinator.recoverLocked(null, emptySet())
                    }
                }
            }
        }, "reverb-save-recovery").apply {
            isDaemon = true
            start()
        }
        Thread({
            runCatching {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
            }
            // A first attempt runs before the loop; a failure or a true result means sessions are
            // still pending.
            var pendingResult = runCatching {
                RecordingIncidentStore.recoverPriorSessionIfNeeded(this)
            }
            repeat(6) { attempt ->
                val snapshotPending = pendingResult.getOrNull() ?: true
                if (snapshotPending) {
                    pendingResult = runCatching {
                        // After a failure the full recovery is retried; after a true result only
                        // pending sessions are resolved, under the store's monitor.
                        if (pendingResult.isFailure) {
                            RecordingIncidentStore.recoverPriorSessionIfNeeded(this)
                        } else {
                            synchronized(RecordingIncidentStore) {
                                RecordingIncidentStore.resolvePendingSessions(applicationContext)
                            }
                        }
                    }
                }
                // A failure here also counts as still pending.
                val processExitPending = runCatching {
                    RecordingIncidentStore.recoverUnexpectedProcessExitAndMarkCurrent(this)
                }.getOrDefault(true)
                if (!processExitPending &&
                    !(pendingResult.getOrNull() ?: true)
                ) return@Thread
                if (attempt == 5) return@repeat
                // Delays double each time: 500, 1000, 2000, 4000 and 8000 ms, which is 15.5 s at
                // most, with no sleep after the sixth attempt.
                Thread.sleep(500L shl attempt)
            }
        }, "reverb-incident-recovery").apply {
            isDaemon = true
            start()
        }
    }
}

/**
 * Renames the app's existing notification channels for the current locale and asks each quick save
 * tile to rebind; channels that do not exist yet are left for ensure to create.
 */
private fun refreshQuickSaveTile(context: Context) {
    val manager = context.getSystemService(NotificationManager::class.java) ?: return
    for (channel in ReverbNotificationChannel.entries) {
        val existing = manager.getNotificationChannel(channel.id) ?: continue
        ReverbNotificationChannels.updateMetadata(context, manager, existing, channel, false)
    }
    for (slot in 0..7) {
        // A tile that is not added, or a host that refuses, simply stays as it is.
        runCatching { TileService.requestListeningState(context, ComponentName(context, quickSaveTileClass(slot))) }
    }
}
