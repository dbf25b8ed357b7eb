/*
 * The app's one window. onCreate registers the activity-result launchers (the onboarding runtime
 * permissions, the export directory picker and the system consent prompts), builds the onboarding
 * owner and the content view that shows onboarding or the main screen, and hands each owner
 * snapshot to that view. Notification taps arrive through onCreate and onNewIntent: a saved
 * recording is delivered to the main screen for playback, the boot reminder resumes capture on
 * the remembered buffer, and the save-job action only brings the window forward. While started,
 * the window counts as a started main for boot resume. The file's top-level functions are small
 * helpers shared by the audio and Library code.
 */
package app.garravan.reverb

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import java.io.InterruptedIOException
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import garravan.ui.platform.AndroidUiDispatcher
import garravan.ui.reverb.ReverbDesign
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.reverb.ReverbTheme
import garravan.ui.reverb.onboarding.OnboardingPermission
import garravan.ui.text.font.PlatformFontResolver
import garravan.ui.unit.Density

class MainActivity : ComponentActivity() {
    /** The activity's own registry, which the onboarding owner observes and reads. */
    val lifecycleRegistry: LifecycleRegistry get() = lifecycle as LifecycleRegistry

    internal lateinit var environment: ReverbEnvironment
    /** The Settings draft's theme preview, shown over the configured theme while it is set. */
    internal val themePresentation = ThemePresentationOwner()
    internal lateinit var owner: NativeOnboardingScreenOwner
    internal lateinit var content: NativeActivityContentView
    private lateinit var directoryPicker: ActivityResultLauncher<Uri?>
    private lateinit var consentPrompt: ActivityResultLauncher<IntentSenderRequest>

    /** Set by the screen that launched the directory picker; it receives the picked tree. */
    private var directoryResult: ((Result<String?>) -> Unit)? = null

    /** Counts as a visible main for boot resume while resumed with window focus. */
    private val visibleNow = { lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && hasWindowFocus() }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The window theme must be set before super.onCreate creates the window.
        val dark = darkTheme()
        setTheme(if (dark) R.style.Theme_Reverb_Dark else R.style.Theme_Reverb_Light)
        super.onCreate(savedInstanceState)
        // The content draws behind the system bars and places itself by the insets it receives.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val launchers = NativeOnboardingPermissionLaunchers(
            permissionLauncher(OnboardingPermission.MICROPHONE),
            permissionLauncher(OnboardingPermission.STORAGE),
            permissionLauncher(OnboardingPermission.RECOVERY),
            permissionLauncher(OnboardingPermission.NOTIFICATIONS),
        )
        directoryPicker = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
            // A cancelled picker gives null; a tree whose grant cannot be kept is a failure.
            deliverDirectoryResult(runCatching {
                uri?.also {
                    contentResolver.takePersistableUriPermission(
                        it,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                    )
                }?.toString()
            })
        }
        consentPrompt = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            // The review is read from the queue, so a result delivered to a recreated window still
            // answers it.
            val review = RecordingDeletionConsent.active ?: return@registerForActivityResult
            answerConsent(review, result.resultCode == RESULT_OK, destroyed = false)
        }
        // While this window lives, rename consents wait for it instead of failing.
        ViewModelProvider(this)[RecordingRenameConsentHostViewModel::class.java]
        environment = reverbEnvironment(this, dark)
        val scope = CoroutineScope(lifecycleScope.coroutineContext + AndroidUiDispatcher.Main)
        val owner = NativeOnboardingScreenOwner(this, savedInstanceState, launchers, null)
        this.owner = owner
        content = NativeActivityContentView(
            activity = this,
            environment = environment,
            owner = owner,
            scope = scope,
            accessibilityManager = NativeActivityAccessibilityManager(this),
            remainingMainState = null,
            remainingOnboardingState = null,
            onThemeChanged = ::themeChanged,
            registerDirectoryResult = ::deliverDirectoryResult,
            openApplicationSettings = ::openApplicationSettings,
            statusBarProtection = ReverbDesign.statusBarProtection(this),
        )
        setContentView(content)
        owner.publishTarget = { snapshot -> content.bind(snapshot, environment) }
        lifecycle.addObserver(owner.lifecycleObserver)
        lifecycle.addObserver(SharedLifecycleObserver(owner, 2))
        owner.attached = true
        owner.scope.launch { owner.hydrateConfiguration() }
        owner.scope.launch { processOnboardingFinish.state.collect(OnboardingStateCollector(owner, 0)) }
        owner.scope.launch { processOnboardingFinish.state.collect(OnboardingStateCollector(owner, 2)) }
        owner.scope.launch { SilenceGatePreferences.revision.collect(OnboardingStateCollector(owner, 1)) }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                RecordingDeletionConsent.requestRevision.collect { showNextConsent() }
            }
        }
        // The first publish binds the content view to its first snapshot.
        owner.publish()
        deliverIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        deliverIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        BootResumeActivity.startedMains.owners[this] = visibleNow
        mainVisibilityChanged(this)
    }

    override fun onResume() {
        super.onResume()
        mainVisibilityChanged(this)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        mainVisibilityChanged(this)
    }

    override fun onStop() {
        BootResumeActivity.startedMains.owners.remove(this)
        BootResumeActivity.startedMains.refreshVisibility()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The keys the onboarding owner reads back when it is rebuilt.
        val sequence = owner.permissionSequence
        outState.putBoolean("microphone_permission_requested", owner.microphoneRequested)
        outState.putBoolean("storage_permission_requested", owner.storageRequested)
        outState.putBoolean("recovery_permission_requested", owner.recoveryRequested)
        outState.putBoolean("notification_permission_requested", owner.notificationsRequested)
        outState.putBoolean("notification_permission_pending", owner.notificationRequestPending)
        outState.putInt("native_onboarding_permission_attempts", sequence.attemptedMask)
        sequence.pending?.let { outState.putString("native_onboarding_permission_pending", it.name) }
        outState.putBoolean("native_onboarding_battery_left_foreground", sequence.batteryLeftForeground)
        outState.putBoolean("native_onboarding_permission_settings_review", sequence.settingsReview)
        outState.putBoolean("native_onboarding_permission_settings_left_foreground", sequence.settingsLeftForeground)
    }

    override fun onDestroy() {
        // A prompt still on screen when the window goes for good is answered as refused; across a
        // recreation its result reaches the next window instead.
        if (isFinishing) RecordingDeletionConsent.active?.let { answerConsent(it, false, destroyed = true) }
        if (::content.isInitialized) content.close()
        super.onDestroy()
    }

    /**
     * Lets a screen receive directory-picker results; closing the registration stops delivery
     * unless another screen registered since.
     */
    internal fun registerDirectoryPicker(onResult: (Result<String?>) -> Unit): NativeDirectoryPickerRegistration {
        directoryResult = onResult
        return NativeDirectoryPickerRegistration(
            { initial: Uri? ->
                try {
                    directoryPicker.launch(initial)
                } catch (failure: ActivityNotFoundException) {
                    deliverDirectoryResult(Result.failure(failure))
                }
            },
            { if (directoryResult === onResult) directoryResult = null },
        )
    }

    private fun deliverDirectoryResult(result: Result<String?>) {
        directoryResult?.invoke(result)
    }

    /** A runtime permission answer moves the onboarding owner's permission flow on. */
    private fun permissionLauncher(permission: OnboardingPermission): ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            val owner = owner
            if (owner.closed) return@registerForActivityResult
            owner.permissionSequence.completed(permission)
            if (permission == OnboardingPermission.NOTIFICATIONS) owner.notificationRequestPending = false
            owner.microphoneAllowed = owner.hasMicrophonePermission()
            owner.storageAllowed = owner.hasLegacyStoragePermission()
            owner.requiredPermissionsGranted = owner.microphoneAllowed && owner.storageAllowed
            owner.refreshOptionalPermissionStatus()
            // Onboarding asks again through its prompt; after it the ordered flow takes the next
            // step, or shows the denial once a required permission was refused.
            if (owner.showingOnboarding) owner.schedulePermissionPrompt() else owner.beginPermissionFlow()
            owner.publish()
        }

    /**
     * The saved-recording action opens the recording and the boot reminder resumes capture; the
     * save-job action just brings the window forward.
     */
    private fun deliverIntent(intent: Intent?) {
        if (intent?.action == "$packageName.REVIEW_RECORDING_AFTER_BOOT") {
            // Consumed, so a recreated window does not ask again (a second request would stop it).
            intent.action = null
            val resume = RecorderPreferences.readDurableCaptureIntentPreferences(RecorderPreferences.getRecorderPreferences(this))
            val slot = resume.bufferSlot?.takeIf { resume.enabled } ?: return
            startService(
                Intent(this, ReverbService::class.java).setAction(ReverbService.ACTION_CAPTURE)
                    .putExtra(ReverbService.EXTRA_BUFFER_SLOT, if (slot.storageCode) 1 else 0),
            )
            return
        }
        if (intent?.action?.startsWith("$packageName.action.OPEN_SAVED_RECORDING.") != true) return
        val request = consume(intent) ?: return
        content.playbackRequest = request
        content.deliverPlaybackRequest()
    }

    private fun themeChanged() {
        environment = reverbEnvironment(this, darkTheme())
        content.bind(owner.snapshot, environment)
    }

    private fun openApplicationSettings() {
        try {
            startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.fromParts("package", packageName, null)),
            )
        } catch (failure: ActivityNotFoundException) {
            AppFeedbackCenter.post(getString(R.string.no_app_available), FeedbackTone.ERROR)
        }
    }

    private fun darkTheme(): Boolean =
        (themePresentation.previewMode ?: RecorderPreferences.getConfiguredThemeMode(this)).nativeIsDark(
            (application as ReverbApplication).displayNightObserver?.dark?.value as Boolean?
                ?: ((resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                    Configuration.UI_MODE_NIGHT_YES),
        )

    /** Takes the next queued consent to the system prompt while resumed and no prompt shows. */
    private fun showNextConsent() {
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
        val review = synchronized(RecordingDeletionConsent) {
            if (RecordingDeletionConsent.active != null) return
            val pending = RecordingDeletionConsent.pending
            val request = synchronized(pending) {
                @Suppress("UNCHECKED_CAST")
                ((pending.fontResolver as Map<String, Any?>).values.firstOrNull() as RecordingDeletionConsentRequest?)
                    ?.also { pending.palette = it.token }
            } ?: return
            RecordingDeletionConsent.Review(request, preparing = true).also { RecordingDeletionConsent.active = it }
        }
        val launch = try {
            consentSender(this, review.request)?.let {
                RecordingDeletionConsentLaunch(review.request.token, it, review.request.targets)
            }
        } catch (failure: RuntimeException) {
            null
        }
        review.preparing = false
        // Without a prompt to show, the request is answered as refused.
        if (launch == null) {
            answerConsent(review, false, destroyed = false)
            return
        }
        consentPrompt.launch(IntentSenderRequest.Builder(launch.sender).build())
    }

    private fun answerConsent(review: RecordingDeletionConsent.Review, granted: Boolean, destroyed: Boolean) {
        review.request.rename?.granted = granted && !destroyed
        RecordingDeletionConsent.scope.launch {
            RecordingDeletionConsent.detachActive(review, granted, destroyed)
        }
    }
}

/** The window's environment: the app design in the light or dark palette, at this density. */
internal fun reverbEnvironment(context: Context, dark: Boolean): ReverbEnvironment =
    ReverbEnvironment(
        ReverbTheme(
            Density(context),
            PlatformFontResolver(),
            ReverbDesign.appearance.resolveColorScheme(context, dark),
            ReverbDesign.appearance,
        ),
        false,
    )

/** Whether the window is dark: a forced mode wins, SYSTEM follows systemDark. */
internal fun AppThemeMode.nativeIsDark(systemDark: Boolean): Boolean = when (this) {
    AppThemeMode.SYSTEM -> systemDark
    AppThemeMode.LIGHT -> false
    AppThemeMode.DARK -> true
}

/**
 * The system prompt for a queued consent: a write request for a rename and a delete request for
 * recordings from Android 11, or the sender that the refusal carried before that.
 */
internal fun consentSender(context: Context, request: RecordingDeletionConsentRequest): IntentSender? {
    val rename = request.rename
    val legacy = rename?.proof?.legacySender ?: request.targets.firstNotNullOfOrNull { it.legacySender }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return legacy
    val recordings = if (rename != null) listOf(rename.proof.recording) else request.targets.map { it.recording }
    val uris = recordings.filter { it.storageType == RecordingStorageType.MEDIA_STORE }.map { Uri.parse(it.id) }
    if (uris.isEmpty()) return legacy
    return if (rename != null) {
        MediaStore.createWriteRequest(context.contentResolver, uris).intentSender
    } else {
        MediaStore.createDeleteRequest(context.contentResolver, uris).intentSender
    }
}

/**
 * Source frames on each side of an output frame that the windowed-sinc kernel reads. Only
 * downsampling (speed above 1) needs the kernel: its window ends 16 kernel units out, and the
 * cutoff 0.9 / speed stretches that to 16 × speed / 0.9 source frames. Otherwise linear
 * interpolation (radius 0) is used. For example, 48000 to 44100 Hz (speed 1.088) gives 20.
 */
fun pcmResamplingRadius(speed: Double): Int =
    if (!speed.isFinite() || speed <= 1.0) 0 else ceil(16.0 * speed / 0.9).toInt()

/**
 * Throws InterruptedIOException once the converting thread is interrupted, or when the admission
 * installed by withPcmConversionAdmission refuses: it throws itself, or answers false.
 */
fun checkPcmConversionNotInterrupted() {
    if (Thread.currentThread().isInterrupted) throw InterruptedIOException("PCM conversion interrupted")
    val admission: Function0<*>? = PcmConversionAdmissionKt.pcmConversionAdmission.get()
    if (admission?.invoke() == false) throw InterruptedIOException("PCM conversion no longer current")
}

/**
 * The selection end in the snapshot's exact seconds. An end at or past the duration rounded to
 * Float is the snapshot's exact end; other ends are clamped into 0..duration. For example, a
 * 10.0000004 s snapshot with the end at 10f gives 10.0000004.
 */
fun Double.rangeSnapshotEndSeconds(startSeconds: Float, endSeconds: Float): Double {
    if (!isFinite() || this <= 0.0) return 0.0
    if (!endSeconds.isFinite() || endSeconds >= toFloat()) return this
    return endSeconds.toDouble().coerceIn(0.0, this)
}

/**
 * The selection start in the snapshot's exact seconds: clamped into 0..duration and never past the
 * exact end.
 */
fun Double.rangeSnapshotStartSeconds(startSeconds: Float, endSeconds: Float): Double {
    if (!isFinite() || this <= 0.0) return 0.0
    val start = if (startSeconds.isFinite()) startSeconds.toDouble().coerceIn(0.0, this) else 0.0
    return start.coerceAtMost(rangeSnapshotEndSeconds(startSeconds, endSeconds))
}

/** True when the save's published recording is already listed with the same identity. */
fun matchesPublishedRecording(save: PendingSave, visible: Map<String, LibraryRecordingSourceIdentity>): Boolean {
    val id = save.publishedRecordingId ?: return false
    val identity = save.publishedRecordingIdentity ?: return false
    return visible[id]?.identity == identity
}
