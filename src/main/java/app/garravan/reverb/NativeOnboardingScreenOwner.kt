/*
 * Keeps the first-run onboarding screen's state in one place. It turns the permission checks,
 * saved instance flags and the settings draft into immutable snapshots and pushes them to
 * publishTarget. Lifecycle events re-read the granted permissions. Page and action callbacks edit
 * the draft or start permission requests, which run in order: microphone, then legacy storage,
 * then notifications. After onboarding, the same owner decides when to show the restart access
 * invitation, loading its dismissal once from disk. Work runs in a scope tied to the activity's
 * lifecycle job, and close() stops all publishing.
 */
package app.garravan.reverb

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import java.util.concurrent.atomic.AtomicBoolean
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import app.garravan.reverb.nativeui.OnboardingPageActions
import app.garravan.reverb.nativeui.OnboardingPageContentState
import app.garravan.reverb.nativeui.SettingsSilenceState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import garravan.ui.reverb.onboarding.OnboardingPermission
import garravan.ui.reverb.onboarding.OnboardingPermissionStatus

/** Owns the native onboarding screen state, its permission requests and the restart access invitation. */
class NativeOnboardingScreenOwner(
    val activity: MainActivity,
    savedInstanceState: Bundle?,
    val launchers: NativeOnboardingPermissionLaunchers,
    var publishTarget: ((NativeOnboardingScreenSnapshot) -> Unit)?
) : AutoCloseable {
    val appContext = activity.applicationContext
    /**
     * A SupervisorJob whose parent is the lifecycle job: destroying the activity still cancels
     * these coroutines, one failing child does not cancel its siblings, and scope.cancel() in
     * close() leaves the lifecycle scope itself running.
     */
    val scope = CoroutineScope(activity.lifecycleScope.coroutineContext + SupervisorJob(activity.lifecycleScope.coroutineContext[Job]))
    var attached = false
    var closed = false

    internal var configuration: OnboardingConfiguration? = null
    internal var draft: NativeOnboardingDraft? = null
    /**
     * Incremented on every draft edit, including calibration commits, so each user change is
     * counted once.
     */
    var editRevision = 0L
    /**
     * Set by refreshAudioInput so that calls made while the refresh loop is running fold into one
     * more pass instead of starting another job.
     */
    var inputRefreshPending = false
    var inputRefreshJob: Job? = null
    var permissionPromptJob: Job? = null
    var restartInvitationLoaded = false
    var restartInvitationLoad: Job? = null
    var histogramRaw: String? = null
    internal var histogram: SilenceCalibrationHistogram? = null

    /**
     * The four request flags record that a runtime dialog was already shown once, so a second
     * attempt shows the denial message or opens app settings instead.
     */
    var microphoneRequested = savedInstanceState?.getBoolean(
        "microphone_permission_requested"
    ) == true
    var storageRequested = savedInstanceState?.getBoolean(
        "storage_permission_requested"
    ) == true
    var recoveryRequested = savedInstanceState?.getBoolean(
        "recovery_permission_requested"
    ) == true
    var notificationsRequested = savedInstanceState?.getBoolean(
        "notification_permission_requested"
    ) == true
    var notificationRequestPending = savedInstanceState?.getBoolean(
        "notification_permission_pending"
    ) == true
    /**
     * -1 until the pager reports a page, so no permission prompt is scheduled before then.
     */
    var visiblePage = -1
    val restoredDraft = savedInstanceState?.getBundle("native_onboarding_draft")
        ?.let(::Bundle)
    val permissionSequence: OnboardingPermissionRequestSequence = run {
        // Attempts are saved as a bit mask indexed by permission ordinal.
        val attempted: Set<OnboardingPermission> =
            if (savedInstanceState != null && savedInstanceState.containsKey("native_onboarding_permission_attempts")) {
                // The saved mask wins over the older boolean flags. For example, a permission with
                // ordinal 2 is attempted when bit 4 (1 shl 2) is set.
                val attemptMask = savedInstanceState.getInt("native_onboarding_permission_attempts")
                OnboardingPermission.entries.filterTo(LinkedHashSet()) {
                    ((1 shl it.ordinal) and attemptMask) != 0
                }
            } else {
                // Without a saved mask, attempts are rebuilt from the four request flags, so
                // BATTERY, ALL_FILES and OVERLAY start out unattempted.
                buildSet {
                    if (microphoneRequested) add(OnboardingPermission.MICROPHONE)
                    if (storageRequested) add(OnboardingPermission.STORAGE)
                    if (recoveryRequested) add(OnboardingPermission.RECOVERY)
                    if (notificationsRequested) add(OnboardingPermission.NOTIFICATIONS)
                }
            }
        // An unknown saved name gives no pending permission rather than an error.
        val pending = savedInstanceState?.getString("native_onboarding_permission_pending")
            ?.let { name -> OnboardingPermission.entries.firstOrNull { it.name == name } }
        val batteryLeftForeground =
            savedInstanceState?.getBoolean("native_onboarding_battery_left_foreground") == true
        val reviewingSettings =
            savedInstanceState?.getBoolean("native_onboarding_permission_settings_review") == true
        val settingsLeftForeground =
            savedInstanceState?.getBoolean("native_onboarding_permission_settings_left_foreground") == true
        // Rebuilding the mask from the set keeps only bits that match a current enum entry.
        var attemptedMask = 0
        for (permission in attempted) {
            attemptedMask = attemptedMask or (1 shl permission.ordinal)
        }
        val sequence = OnboardingPermissionRequestSequence()
        // A pending permission always counts as attempted, even when its bit was missing from the
        // saved mask.
        sequence.attemptedMask = (if (pending != null) 1 shl pending.ordinal else 0) or attemptedMask
        sequence.pending = pending
        // The restored flags are kept consistent with the pending permission. A battery flag
        // survives only while BATTERY is pending, settings review only for some other pending
        // permission, and settingsLeftForeground only during that review.
        sequence.batteryLeftForeground = batteryLeftForeground && pending == OnboardingPermission.BATTERY
        sequence.settingsReview = reviewingSettings && pending != null && pending != OnboardingPermission.BATTERY
        sequence.settingsLeftForeground = settingsLeftForeground && sequence.settingsReview
        sequence
    }

    /**
     * Read once here and again on every ON_RESUME, because the user can grant from system settings
     * while the app is in the background.
     */
    var microphoneAllowed = hasMicrophonePermission()
    var storageAllowed = hasLegacyStoragePermission()
    var allFilesAllowed = false
    var recoveryAllowed = false
    var notificationAllowed = false
    var batteryAllowed = false
    var overlayAllowed = false
    /**
     * Only microphone and legacy storage are required; the others are optional and shown as status
     * only.
     */
    var requiredPermissionsGranted = microphoneAllowed && storageAllowed
    var showPermissionDenied = false
    /**
     * The first state constant defers to the saved preference, where a value of the wrong type
     * counts as not shown, so onboarding appears; the second constant always shows onboarding, and
     * every other state hides it.
     */
    var showingOnboarding =
        when (processOnboardingFinish.state.value.ordinal) {
            0 -> {
                val preferences = RecorderPreferences.getRecorderPreferences(activity)
                !try {
                    preferences.getBoolean("ONBOARDING_SHOWN", false)
                } catch (ex: ClassCastException) {
                    false
                }
            }
            1 -> true
            else -> false
        }
    var finishState: OnboardingFinishState = processOnboardingFinish.state.value

    /**
     * Lazy, so the calibration binding is built only when a snapshot or calibration first needs
     * it. Results are kept only while they still match the draft, and each one is stored in it.
     */
    val calibrationBindingDelegate = lazy(CalibrationBindingFactory(this))
    val calibrationBinding: NativeSettingsCalibrationBinding
        get() = calibrationBindingDelegate.value
    /**
     * ON_START also refreshes audio input, since the input device may have changed. ON_RESUME
     * re-checks the required permissions and clears the denial message only once both are granted.
     */
    val lifecycleObserver = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_START -> {
                refreshOptionalPermissionStatus()
                refreshAudioInput()
                refreshRestartInvitation()
            }
            Lifecycle.Event.ON_RESUME -> {
                microphoneAllowed = hasMicrophonePermission()
                storageAllowed = hasLegacyStoragePermission()
                requiredPermissionsGranted = microphoneAllowed && storageAllowed
                if (requiredPermissionsGranted && showPermissionDenied) {
                    showPermissionDenied = false
                }
                refreshOptionalPermissionStatus()
                refreshRestartInvitation()
                publish()
            }
            // Destruction for a configuration change leaves the owner open; only a finishing
            // activity closes it here.
            Lifecycle.Event.ON_DESTROY -> if (activity.isFinishing) close()
            else -> Unit
        }
    }

    init {
        // Runs after the fields above are set, so the first snapshot of a visible onboarding
        // already carries the optional permission states.
        if (showingOnboarding) refreshOptionalPermissionStatus()
    }

    /**
     * The arguments are positional: request permission, four draft toggles, page change,
     * compression level, then the silence actions. Each toggle is a no-op on a null draft, but it
     * still bumps the revision and publishes.
     */
    val actions: OnboardingPageActions = OnboardingPageActions(
        ::requestPermission,
        { enabled ->
            draft?.oneShotEnabled = enabled
            editRevision += 1
            publish()
        },
        { enabled ->
            draft?.loopingEnabled = enabled
            editRevision += 1
            publish()
        },
        { enabled ->
            draft?.outputCompression = enabled
            editRevision += 1
            publish()
        },
        { enabled ->
            draft?.skipSilence = enabled
            editRevision += 1
            publish()
        },
        ::pageChanged,
        { level ->
            draft?.compressionLevel = level
            editRevision += 1
            publish()
        },
        RecordingReadCleanup(this)
    )

    fun finish() {
        val configuration = configuration
        val draft = draft
        // Finishing needs both a loaded configuration and a draft, and is ignored once a
        // finish is already under way.
        if (configuration != null && draft != null && finishState == OnboardingFinishState.IDLE) {
            processOnboardingFinish.finish(activity, configuration, draft)
        }
    }

    override fun close() {
        // Idempotent. Clearing publishTarget first means nothing can be published during or after
        // teardown.
        if (closed) return
        closed = true
        publishTarget = null
        // Checking isInitialized avoids building the binding just to close it.
        if (calibrationBindingDelegate.isInitialized()) {
            calibrationBinding.close()
        }
        activity.lifecycleRegistry.removeObserver(lifecycleObserver)
        scope.cancel()
    }

    val snapshot: NativeOnboardingScreenSnapshot
        get() {
            val configuration = configuration
            val draft = draft
            val finalizing = finishState != OnboardingFinishState.IDLE
            val page = if (showingOnboarding && configuration != null && draft != null) {
                val interactive = !finalizing
                val permissionStatus = permissionStatus(interactive)
                // The histogram string is decoded only when it differs from the last decoded one,
                // so repeated publishes reuse the cached result.
                if (histogramRaw != draft.silenceHistogram) {
                    histogramRaw = draft.silenceHistogram
                    histogram = decodeSilenceCalibrationHistogram(draft.silenceHistogram)
                }
                val input = configuration.input
                val controller = calibrationBinding.controller
                OnboardingPageContentState(
                    permissionStatus,
                    draft.oneShotEnabled,
                    draft.loopingEnabled,
                    draft.outputCompression,
                    draft.skipSilence,
                    configuration.compressionAvailable,
                    configuration.silenceValid,
                    interactive,
                    interactive,
                    draft.compressionLevel,
                    SettingsSilenceState(
                        draft.silenceConfig.copy(draft.skipSilence),
                        interactive,
                        // Half the input sample rate, capped at 20000.
                        minOf(20000, if (input != null) input.sampleRate / 2 else 20000),
                        if (input != null) {
                            // Peaks are shown only when the histogram was recorded for the same
                            // input as the current one.
                            histogram?.takeIf { it.input == input }?.peaks
                        } else {
                            null
                        },
                        input != null,
                        controller.running,
                        controller.holding,
                        controller.progress,
                        controller.error,
                        null
                    )
                )
            } else {
                null
            }
            return NativeOnboardingScreenSnapshot(
                showingOnboarding,
                page,
                finalizing,
                requiredPermissionsGranted,
                showPermissionDenied,
                restartInvitationVisible()
            )
        }

    fun beginCalibration(restart: Boolean) {
        // Returns silently when no draft is loaded or no audio input is known.
        val draft = draft ?: return
        val input = configuration?.input ?: return
        val config = draft.silenceConfig.copy(draft.skipSilence)
        calibrationBinding.controller.begin(config, input, restart)
    }

    fun publish() {
        // Nothing is published before attach or after close, even when a target is set.
        if (attached && !closed) {
            publishTarget?.invoke(snapshot)
        }
    }

    fun refreshAudioInput() {
        if (!closed && showingOnboarding && configuration != null) {
            inputRefreshPending = true
            val job = inputRefreshJob
            // Starts a loop only when none is active. A call that arrives while the loop runs sets
            // the flag again, which makes the loop publish once more.
            if (job == null || !job.isActive) {
                inputRefreshJob = scope.launch {
                    while (inputRefreshPending) {
                        inputRefreshPending = false
                        publish()
                    }
                }
            }
        }
    }

    private fun pageChanged(page: Int) {
        if (showingOnboarding) {
            visiblePage = page
            // Each page change cancels any queued prompt and schedules a new one; the prompt only
            // runs when the first page is showing.
            permissionPromptJob?.cancel()
            permissionPromptJob = null
            schedulePermissionPrompt()
            publish()
        }
    }

    fun beginPermissionFlow() {
        // Runs one step per call and returns right after launching a request. A second missing
        // grant for an already-asked permission shows the denial message instead of asking again.
        if (!hasMicrophonePermission()) {
            requiredPermissionsGranted = false
            if (microphoneRequested) {
                showPermissionDenied = true
            } else {
                microphoneRequested = true
                launchers.microphone.launch(Manifest.permission.RECORD_AUDIO)
            }
            return
        }
        if (!hasLegacyStoragePermission()) {
            requiredPermissionsGranted = false
            if (storageRequested) showPermissionDenied = true else {
                storageRequested = true
                launchers.storage.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
            return
        }
        requiredPermissionsGranted = true
        showPermissionDenied = false
        // Notifications are asked for once, on API 33 and later. When already granted, they are
        // marked allowed without a dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !notificationsRequested) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                notificationsRequested = true
                // While this is set, restartInvitationVisible stays false.
                notificationRequestPending = true
                launchers.notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
                return
            }
            notificationAllowed = true
        }
        // Reached only when no request was launched on this call.
        refreshRestartInvitation()
    }

    fun schedulePermissionPrompt() {
        // Only one prompt job is ever queued, and only while the first page is visible with the
        // configuration loaded.
        if (
            !closed &&
            attached &&
            showingOnboarding &&
            visiblePage == 0 &&
            configuration != null &&
            permissionPromptJob == null
        ) permissionPromptJob = scope.launch(Dispatchers.Main) {
            try {
                withContext(Dispatchers.Main.immediate) {
                    // The field is cleared before the flow runs, so a later schedule call is not
                    // blocked by this finished job.
                    permissionPromptJob = null
                    beginPermissionFlow()
                }
            } finally {
                // Covers cancellation before the body ran: the field is cleared only if it still
                // refers to this job.
                if (permissionPromptJob === coroutineContext[Job]) permissionPromptJob = null
            }
        }
    }

    fun hasMicrophonePermission(): Boolean =
        activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * True when legacy public storage permission is not required on this device.
     */
    fun hasLegacyStoragePermission(): Boolean =
        !requiresLegacyPublicStoragePermission() ||
            activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED

    private fun requestPermission(permission: OnboardingPermission) {
        // Ignored once finishing has begun. Microphone and storage always go through the ordered
        // flow, which shows the denial once asked; a tap on a denied microphone asks again while
        // the system still allows it. The other permissions launch only when setPending accepts them.
        if (finishState != OnboardingFinishState.IDLE) return
        when (permission) {
            OnboardingPermission.MICROPHONE -> {
                if (microphoneRequested && activity.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                    launchers.microphone.launch(Manifest.permission.RECORD_AUDIO)
                } else {
                    beginPermissionFlow()
                }
                publish()
            }
            OnboardingPermission.STORAGE -> {
                beginPermissionFlow()
                publish()
            }
            else -> if (permissionSequence.setPending(permission)) {
                launchPermission(permission, requestIfNeeded = true)
            }
        }
    }

    fun launchPermission(permission: OnboardingPermission, requestIfNeeded: Boolean) {
        try {
            if (requestIfNeeded) {
                val runtimePermission = when (permission) {
                    OnboardingPermission.MICROPHONE -> Manifest.permission.RECORD_AUDIO
                    OnboardingPermission.STORAGE -> Manifest.permission.WRITE_EXTERNAL_STORAGE
                    OnboardingPermission.RECOVERY -> recordingAudioReadPermission()
                    OnboardingPermission.NOTIFICATIONS -> Manifest.permission.POST_NOTIFICATIONS
                    OnboardingPermission.BATTERY,
                    OnboardingPermission.ALL_FILES,
                    OnboardingPermission.OVERLAY -> null
                }
                val alreadyRequested = when (permission) {
                    OnboardingPermission.MICROPHONE -> microphoneRequested
                    OnboardingPermission.STORAGE -> storageRequested
                    OnboardingPermission.RECOVERY -> recoveryRequested
                    OnboardingPermission.NOTIFICATIONS -> notificationsRequested
                    OnboardingPermission.BATTERY,
                    OnboardingPermission.ALL_FILES,
                    OnboardingPermission.OVERLAY -> false
                }
                // The settings redirect applies only to runtime permissions. For example,
                // notifications that were asked for once and denied with no rationale open the app
                // details screen and start a settings review.
                if (runtimePermission != null) {
                    val showRationale = activity.shouldShowRequestPermissionRationale(runtimePermission)
                    val pending = permissionSequence.pending
                    // A runtime permission denied for good can only be granted from the app settings.
                    if (pending != null &&
                        pending != OnboardingPermission.BATTERY &&
                        pending != OnboardingPermission.ALL_FILES &&
                        pending != OnboardingPermission.OVERLAY &&
                        alreadyRequested &&
                        !showRationale
                    ) {
                        permissionSequence.settingsReview = true
                        activity.startActivity(
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                .setData(Uri.fromParts("package", activity.packageName, null))
                        )
                        return
                    }
                }
            }
            when (permission) {
                OnboardingPermission.MICROPHONE -> {
                    microphoneRequested = true
                    launchers.microphone.launch(Manifest.permission.RECORD_AUDIO)
                }
                OnboardingPermission.STORAGE -> {
                    storageRequested = true
                    launchers.storage.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
                OnboardingPermission.RECOVERY -> {
                    recoveryRequested = true
                    // With no read permission to ask for on this device, recovery is completed at
                    // once.
                    recordingAudioReadPermission()?.let { launchers.recovery.launch(it) }
                        ?: permissionSequence.completed(permission)
                }
                OnboardingPermission.NOTIFICATIONS -> {
                    notificationsRequested = true
                    launchers.notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
                OnboardingPermission.BATTERY -> {
                    if (!openBatteryOptimizationReview(activity)) {
                        permissionSequence.completed(permission)
                        AppFeedbackCenter.post(activity.getString(R.string.no_app_available), FeedbackTone.ERROR)
                    }
                }
                OnboardingPermission.ALL_FILES -> {
                    // Only a pending ALL_FILES or OVERLAY may open its review screen. A mismatch
                    // throws IllegalStateException, which the catch below turns into completion
                    // and an error message.
                    check(permissionSequence.pending == permission)
                    permissionSequence.settingsReview = true
                    if (!openAllFilesAccessReview(activity)) {
                        permissionSequence.completed(permission)
                        AppFeedbackCenter.post(activity.getString(R.string.no_app_available), FeedbackTone.ERROR)
                    }
                }
                OnboardingPermission.OVERLAY -> {
                    // Opening the overlay review records the restart offer as not accepted before
                    // leaving the app.
                    persistRestartOffer(accepted = false)
                    check(permissionSequence.pending == permission)
                    permissionSequence.settingsReview = true
                    activity.startActivity(overlayReviewIntent(activity))
                }
            }
        } catch (ex: Exception) {
            // Any failure ends the pending request so the sequence can move on. Missing
            // activities, security errors, and illegal states while the activity is finishing,
            // destroyed or not resumed are expected and not recorded as incidents.
            permissionSequence.completed(permission)
            if (
                ex !is ActivityNotFoundException &&
                ex !is SecurityException &&
                (
                    ex !is IllegalStateException ||
                        !activity.isFinishing &&
                        !activity.isDestroyed &&
                        activity.lifecycleRegistry.currentState.isAtLeast(Lifecycle.State.RESUMED)
                    )
            ) {
                RecordingIncidentStore.recordUnexpectedErrorInBackground(appContext, "onboarding permission request", ex)
            }
            val actionName = if (permission == OnboardingPermission.OVERLAY) {
                R.string.settings_restart_access_failed
            } else {
                R.string.no_app_available
            }
            AppFeedbackCenter.post(
                actionableErrorMessage(activity, activity.getString(actionName), ex),
                FeedbackTone.ERROR
            )
        }
        // When nothing is pending any more, the next prompt is scheduled.
        if (permissionSequence.pending == null) schedulePermissionPrompt()
    }

    /**
     * Arguments are positional. Storage is shown only where legacy storage is required, recovery
     * only when a read permission name exists, notifications from API 33 and all-files access from
     * API 30.
     */
    fun permissionStatus(interactive: Boolean): OnboardingPermissionStatus =
        OnboardingPermissionStatus(
            microphoneAllowed,
            requiresLegacyPublicStoragePermission(),
            storageAllowed,
            recordingAudioReadPermission() != null,
            recoveryAllowed,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU,
            notificationAllowed,
            batteryAllowed,
            interactive,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R,
            allFilesAllowed,
            overlayAllowed
        )

    fun persistRestartOffer(accepted: Boolean) {
        // The offer is stored at most once per process.
        if (!(RestartAccessInvitation.state.onFailure as AtomicBoolean).compareAndSet(false, true)) return
        // UNDISPATCHED starts the write at once in the caller, so it is queued before publish()
        // hides the invitation.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            withContext(Dispatchers.IO) {
                RestartAccessInvitation.setAccepted(appContext, accepted)
            }
        }
        publish()
    }

    fun refreshOptionalPermissionStatus() {
        // Below API 33 notifications need no grant, so they always count as allowed.
        notificationAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        allFilesAllowed = hasAllFilesAccess()
        recoveryAllowed = hasAllFilesAccess() ||
            hasRecordingAudioReadPermission(activity)
        batteryAllowed = RecorderPreferences.isIgnoringBatteryOptimizations(activity)
        overlayAllowed = overlayAvailable(activity)
    }

    fun refreshRestartInvitation() {
        // Only relevant after onboarding. The overlay state is read each time, but the dismissal
        // is read from disk at most once.
        if (closed || showingOnboarding) return
        overlayAllowed = overlayAvailable(activity)
        // The job field blocks a second load while one is running. If a load throws,
        // restartInvitationLoaded stays false and the next call retries.
        if (!restartInvitationLoaded && restartInvitationLoad == null) {
            restartInvitationLoad = scope.launch {
                try {
                    val dismissed = withContext(Dispatchers.IO) {
                        RestartAccessInvitation.readDismissal(appContext)
                    }
                    if (dismissed) {
                        // A stored dismissal sets the same flag as persistRestartOffer, so the
                        // invitation stays hidden for the rest of the process.
                        (RestartAccessInvitation.state.onFailure as AtomicBoolean).set(true)
                    }
                    restartInvitationLoaded = true
                    publish()
                } finally {
                    restartInvitationLoad = null
                }
            }
        }
    }

    fun restartInvitationVisible(): Boolean =
        restartInvitationLoaded &&
            !closed &&
            !showingOnboarding &&
            requiredPermissionsGranted &&
            !showPermissionDenied &&
            !notificationRequestPending &&
            activity.currentFocus?.onCheckIsTextEditor() != true &&
            activity.lifecycleRegistry.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
            !overlayAllowed &&
            !(RestartAccessInvitation.state.onFailure as AtomicBoolean).get()
}

/** Public storage needs the legacy write permission only up to Android 9 (API 28). */
internal fun requiresLegacyPublicStoragePermission(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
