/*
 * Coordinates the native Settings panel around one SettingsDraftController. Each presentation the
 * controller publishes reaches draftChanged, which compares it with the previous one and updates
 * the side effects: back confirmation, calibration cancellation, focus release, export path text,
 * service binding, move-availability probes and the hydration coroutine. notifyChanged then asks
 * for a redraw through the changed callback. User actions such as back, undo, directory results
 * and saves are admitted only when acceptsInput matches the draft's current activation object, so
 * callbacks from an earlier activation are ignored. Until started is true, and after close,
 * draftChanged and notifyChanged do nothing.
 */
package app.garravan.reverb

import app.garravan.reverb.SettingsChildEditorPolicyKt.silenceCalibrationInput

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import garravan.ui.animation.view.AttachedFrameLoop
import garravan.ui.reverb.ReverbTheme

/**
 * Owns the native Settings surface: its draft, persistence, calibration binding and
 * the child interactions that gate back navigation and saving.
 */
class NativeSettingsOwner(
    val context: Context,
    view: NativeActivityContentView,
    val lifecycle: LifecycleRegistry,
    scope: CoroutineScope,
    enabled: Boolean,
    capabilities: List<String>,
    statuses: List<String>,
    restoredDraft: List<String>?,
    val isPanelActive: () -> Boolean,
    onDraftChanged: (AppThemeMode?) -> Unit,
    val releaseInputFocus: () -> Unit,
    val launchDirectory: (Uri?) -> Unit,
    val onBack: () -> Unit,
) : AutoCloseable {
    /**
     * Non-null while an auto-start permission request is outstanding; it blocks commits through
     * settingsCommitBlocked and is reported in autoStartChoice.
     */
    var autoStartPermissionRequest: Any? = null
    /**
     * Set to a fresh object each time back is armed for discard and cleared by
     * resetBackConfirmation, so a new hint can be told apart by identity.
     */
    var backHint: Any? = null
    var batteryObserverInstalled = false
    var canMove = false
    /**
     * Once true, close, childInteractionChanged, draftChanged and notifyChanged all return early.
     */
    var closed = false
    /**
     * Nesting counter for reconciliation; while it is above zero notifyChanged is suppressed, so
     * the many updates inside draftChanged or notificationSecondsChanged cause no intermediate
     * redraws.
     */
    var draftReconciliationDepth = 0
    /**
     * These three fields hold the active and persisting flags the hydration coroutine was last
     * started for; restartHydrationEffect compares against them so it relaunches only on a change.
     */
    var hydrationActive = false
    var hydrationEffectInitialized = false
    var hydrationJob: Job? = null
    var hydrationPersisting = false
    /**
     * Filled by the persistence callback and passed into every persist call; cleared after a
     * commit that changed the silence gate.
     */
    var malformedSilence: DurablePreferenceValueSnapshot? = null
    /**
     * Bumped only when refreshMoveAvailability is told the output target is new, which forces a
     * new probe even for an unchanged directory id.
     */
    var moveRevision = 0
    /**
     * Presentation from the previous draftChanged call; it is null until the first call, which
     * makes every reconciliation block run once.
     */
    var previousPresentation: SettingsDraftPresentation? = null
    var started = false

    val view: View = view

    // Children run under a supervisor so one failure does not cancel the host scope.
    val scope: CoroutineScope =
        CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]))

    /**
     * Redraw callback that notifyChanged invokes; close resets it to an empty lambda.
     */
    var changed: () -> Unit = {}
    /**
     * Its mutable slot holds the uptime millis of the first back press made with unsaved changes,
     * and revision holds the edit revision at that moment.
     */
    val backConfirmation = AutoStartPolicy(6.toByte())
    /**
     * Input route modes are queried once; both audioOptions and restored-audio resolution derive
     * from this list.
     */
    var routes = RecorderPreferences.supportedInputRouteModes(context)
    var audioOptions = NativeSettingsAudioOptions(
        routes,
        AudioSourceMode.eligibleModes,
        ChannelMode.entries,
        RecorderPreferences.STANDARD_SAMPLE_RATES,
    )
    /**
     * Per-field retention validation errors. A save replaces them with the validation result, and
     * they reset to empty at save start, on undo, and when a calibration reset clears unsaved
     * changes.
     */
    var errors = NativeSettingsRetentionErrors()
    var exportPathText = ""
    /**
     * These permission and system-state flags are captured here and re-read together by
     * refreshBattery on every resume.
     */
    var batteryOptimizationRestricted = !RecorderPreferences.isIgnoringBatteryOptimizations(context)
    var resumeNotificationBlocked = !BootResumeNotification.deliveryAvailable(context)
    var restartAccessMissing = !overlayAvailable(context)
    var allFilesAllowed = hasAllFilesAccess()
    var audioReadAllowed = hasRecordingAudioReadPermission(context)
    val notificationDurationInteraction = StateSlots(18.toByte())
    /**
     * Seeded from the restored draft when one exists, otherwise with null.
     */
    val quickTileEditorState = ReverbTheme(restoredDraft?.let { QuickSettingsTileEditorTarget.restoreDraft(it) })
    /**
     * draftChanged is passed as the presentation listener, and acceptsInput lets the controller
     * check an activation against this owner's gates.
     */
    val draft = SettingsDraftController(
        enabled,
        capabilities,
        statuses,
        isPanelActive,
        ::draftChanged,
        onDraftChanged,
        NativeSettingsOwnerBiCallback(this, 0.toByte())::invoke,
    )
    val serviceBinding = AttachedFrameLoop(context, lifecycle)
    /**
     * The commit reads the bound service through the callback, to hand it the saved settings;
     * malformedSilence is passed into every persist call.
     */
    val persistence = StateSlots(context, { serviceBinding.sample as ReverbService? }, 17.toByte())
    /**
     * The probe asks whether recordings in the given output directory can be moved; its result is
     * stored in canMove and a redraw is requested.
     */
    val moveAvailability = SettingsMoveAvailabilityOwner(
        this.scope,
        { outputDirectoryId -> RecordingRepository.hasMovableKnownRecordings(context.applicationContext, outputDirectoryId) },
        { available ->
            canMove = available
            notifyChanged()
        },
    )
    /**
     * Receives the owner's calibration gate (revisions when a run may proceed) and result store
     * as callbacks, and notifyChanged as its redraw hook.
     */
    val calibrationBinding = NativeSettingsCalibrationBinding(
        context,
        this.scope,
        view,
        lifecycle,
        NativeSettingsOwnerBiCallback(this, 1.toByte()),
        NativeSettingsOwnerBiCallback(this, 2.toByte()),
        ::notifyChanged,
    )
    /**
     * The settings owner's variant of the shared observer: ON_START shows the move option and
     * ON_STOP hides it; ON_RESUME re-reads the permissions and consumes a pending auto-start
     * permission request. It is installed with the owner.
     */
    val lifecycleObserver: LifecycleEventObserver = SharedLifecycleObserver(this, 0.toByte()).also { batteryObserverInstalled = true }

    /**
     * Replaces only the snapshot inside the displayed draft and keeps its text fields before
     * handing the edit to the controller.
     */
    fun editSnapshot(snapshot: SettingsSnapshot) {
        val draft = draft
        draft.edited(draft.state.displayed.copy(snapshot = snapshot), false)
    }

    /**
     * Requires a live scope, an active panel, and a draft that is alive, active, hydrated and
     * interaction-ready with the very same activation object. Because the comparison is by
     * identity, a callback captured before close or before reactivation always fails.
     */
    fun acceptsInput(activation: Any): Boolean {
        if (scope.isActive) {
            val panelActive = isPanelActive()
            val draft = draft
            if (draft.alive && draft.active && draft.hydrated && draft.interactionReady &&
                draft.activation === activation && panelActive
            ) {
                return true
            }
        }
        return false
    }

    /**
     * If the panel is no longer active, the picker is retired first. An awaited result is then
     * stored only when the picker still accepts results; otherwise the pending URI becomes null.
     */
    fun applyDirectoryResult(treeUri: String?) {
        val draft = draft
        val directoryPicker = draft.directoryPicker
        if (!isPanelActive()) {
            directoryPicker.panelActive = false
            directoryPicker.pendingTreeUri = null
            directoryPicker.retired = directoryPicker.awaitingResult
        }
        if (directoryPicker.awaitingResult) {
            val acceptsResult = directoryPicker.acceptsResult
            directoryPicker.awaitingResult = false
            directoryPicker.retired = false
            directoryPicker.pendingTreeUri = if (acceptsResult) treeUri else null
        }
        // The controller applies the pending URI, and publish runs only when it reports a change.
        if (draft.applyPendingDirectoryResult()) {
            draft.publish()
        }
        // canNavigateWhileHydrating depends on the picker state just changed, so a redraw is
        // requested while this owner controls back during hydration.
        if (ownsHydrationBack) {
            notifyChanged()
        }
    }

    /**
     * Allows back to leave before input is ready, but only when nothing could be lost. That means
     * no save running, no unsaved edits, no open editor, no pending duration interaction, no
     * running calibration, no awaited or pending directory result, and either hydration finished
     * or the draft would save nothing.
     */
    fun canNavigateWhileHydrating(activation: Any): Boolean {
        val draft = draft
        val presentation = draft.state
        return ownsHydrationBack &&
            presentation.activation === activation &&
            !presentation.persisting &&
            !presentation.hasUnsavedChanges &&
            !quickTileEditorState.editorOpen && !notificationDurationInteraction.pending &&
            !calibrationBinding.controller.running &&
            !draft.directoryPicker.acceptsResult && draft.directoryPicker.pendingTreeUri == null &&
            (presentation.hydrated || draft.saveDraft().isEmpty())
    }

    /**
     * Idempotent; it redraws only when a request was actually pending.
     */
    fun cancelAutoStartPermissionRequest() {
        if (autoStartPermissionRequest == null) return
        autoStartPermissionRequest = null
        notifyChanged()
    }

    /**
     * Any armed back discard is dropped. The quick-tile editor closes when the draft is inactive;
     * otherwise it restores its pending draft, told whether the draft is hydrated and ready.
     */
    fun childInteractionChanged() {
        if (closed) return
        resetBackConfirmation()
        val state = draft.state
        if (!state.active) {
            quickTileEditorState.closeEditor()
        } else {
            quickTileEditorState.restorePendingDraft(state.hydrated && state.interactionReady)
        }
        notifyChanged()
    }

    /**
     * closed is set first so the notification inside cancelAutoStartPermissionRequest is
     * suppressed. The picker is then retired exactly as applyDirectoryResult does when the panel
     * goes inactive.
     */
    override fun close() {
        if (closed) return
        closed = true
        cancelAutoStartPermissionRequest()
        val draft = draft
        val directoryPicker = draft.directoryPicker
        directoryPicker.panelActive = false
        directoryPicker.pendingTreeUri = null
        directoryPicker.retired = directoryPicker.awaitingResult
        if (draft.alive) {
            draft.alive = false
            draft.interactionReady = false
            // A fresh identity so stale admissions can never match this owner again.
            draft.activation = Any()
        }
        // The observer is removed and moveAvailability is marked closed before the scope is
        // cancelled, so later lifecycle events and probe results cannot reach this owner.
        lifecycle.removeObserver(lifecycleObserver)
        calibrationBinding.close()
        moveAvailability.closed = true
        moveAvailability.hide()
        serviceBinding.close()
        // scope.cancel also cancels every other child launched on this scope, including move and
        // calibration work started through it.
        hydrationJob?.cancel()
        scope.cancel()
        // Clearing the callback means this owner no longer references whatever the UI captured in
        // it.
        changed = {}
    }

    /**
     * An admission pairs the activation with the edit revision. It exists only while input is
     * accepted, no editor or duration interaction is pending, and the window is resumed, attached
     * and focused. persistSettings compares later admissions with == to detect edits or focus loss
     * during a save.
     */
    fun currentSaveAdmission(): SettingsSaveAdmission? {
        val draft = draft
        if (acceptsInput(draft.state.activation) && !quickTileEditorState.editorOpen &&
            !notificationDurationInteraction.pending
        ) {
            val presentation = draft.state
            val windowReady = isPanelActive() &&
                lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                view.isAttachedToWindow && view.hasWindowFocus()
            val active = scope.isActive
            if (windowReady && active) {
                return SettingsSaveAdmission(presentation.activation, presentation.editRevision)
            }
        }
        return null
    }

    fun draftChanged(presentation: SettingsDraftPresentation) {
        val displayed = presentation.displayed
        if (!started || closed) return
        // The depth counter keeps the effects below from redrawing mid-reconciliation, and finally
        // keeps the count balanced if an effect throws.
        draftReconciliationDepth++
        try {
            val before = previousPresentation
            previousPresentation = presentation
            if (before == null ||
                before.activation !== presentation.activation ||
                before.editRevision != presentation.editRevision ||
                before.persisting != presentation.persisting ||
                !presentation.hasUnsavedChanges || !presentation.active
            ) {
                // Back discard is disarmed on a new activation, an edit, a persisting change, or
                // once nothing is unsaved or the panel is inactive, so an early first press can
                // never discard later edits.
                resetBackConfirmation()
            }
            if (before == null ||
                before.active != presentation.active ||
                before.interactionReady != presentation.interactionReady ||
                before.persisting != presentation.persisting ||
                before.editRevision != presentation.editRevision ||
                before.calibrationResetRevision != presentation.calibrationResetRevision
            ) {
                // A running calibration is cancelled with false when activity, readiness,
                // persisting, edit revision or reset revision changes.
                calibrationBinding.controller.cancel(false)
            }
            if (before == null ||
                silenceCalibrationInput(before.displayed.snapshot) != silenceCalibrationInput(displayed.snapshot) ||
                before.calibrationResetRevision != presentation.calibrationResetRevision
            ) {
                // cancel(true) is used when the silence calibration input itself differs or a
                // calibration reset happened.
                calibrationBinding.controller.cancel(true)
            }
            if ((before == null || before.active != presentation.active || before.interactionReady != presentation.interactionReady) &&
                (!presentation.active || !presentation.interactionReady)
            ) {
                // Focus is released only on the transition into inactive or not-ready, not on
                // every call made while in that state.
                releaseInputFocus()
            }
            if (presentation.hydrated && (
                    before == null ||
                        before.displayed.snapshot.exportDirectoryUri != displayed.snapshot.exportDirectoryUri ||
                        before.hydrated != presentation.hydrated
                    )
            ) {
                // Path text is recomputed only once hydrated, and only when the export URI or the
                // hydrated flag changes; a null URI is passed through as null.
                exportPathText = describeOutputDirectory(
                    context,
                    displayed.snapshot.exportDirectoryUri?.let { Uri.parse(it) },
                )
            }
            // Errors are cleared only when unsaved changes vanish together with a change of
            // calibration reset revision.
            if (before != null && before.hasUnsavedChanges && !presentation.hasUnsavedChanges &&
                before.calibrationResetRevision != presentation.calibrationResetRevision
            ) {
                errors = NativeSettingsRetentionErrors()
            }
            // The service stays bound while the panel is active or a save is still running.
            val attach = presentation.active || presentation.persisting
            val serviceBinding = serviceBinding
            // Rebinding happens only when attach flips. The current connection is unbound before
            // the flag changes, so bindIfNeeded starts with no connection.
            if (!serviceBinding.closed && attach != serviceBinding.attached) {
                serviceBinding.unbindCurrentConnection()
                serviceBinding.attached = attach
                serviceBinding.bindIfNeeded()
            }
            if (before == null ||
                before.active != presentation.active ||
                before.interactionReady != presentation.interactionReady ||
                before.displayed.snapshot.exportDirectoryUri != displayed.snapshot.exportDirectoryUri
            ) {
                // Move availability depends only on activity, readiness and the export directory,
                // so only changes to those trigger a new probe.
                refreshMoveAvailability(false)
            }
            // Called on every reconciliation; restartHydrationEffect itself ignores unchanged
            // flags.
            restartHydrationEffect(presentation.active, presentation.persisting)
        } finally {
            draftReconciliationDepth--
        }
        notifyChanged()
    }

    /**
     * Done saves the draft from the top bar's rendered activation; the panel is left only when the
     * save committed and that activation is still the draft's.
     */
    fun done(activation: Any) {
        if (!acceptsInput(activation)) return
        saveAndLeave(activation)
    }

    private fun saveAndLeave(activation: Any) {
        scope.launch {
            runSettingsSaveContinuation(activation, ::persistSettings, { draft.state.activation }) {
                releaseInputFocus()
                onBack()
            }
        }
    }

    /**
     * Resolves an audio edit against the available routes, passing the sample rate from before the
     * edit. audioOptions is then rebuilt from the resolved snapshot before submitting it, so the
     * option lists match the submitted values.
     */
    fun editResolvedAudio(snapshot: SettingsSnapshot) {
        val draft = draft
        val presentation = draft.state.displayed
        val resolved = resolveNativeSettingsRestoredDraft(
            presentation.copy(snapshot = snapshot),
            routes,
            fallbackRate = presentation.snapshot.sampleRate,
        )
        audioOptions = nativeSettingsAudioOptions(resolved.snapshot, routes)
        draft.edited(resolved, false)
    }

    /**
     * Same gate as featureOwnerReady, plus window focus.
     */
    fun featureInputReady(activation: Any): Boolean =
        featureOwnerReady(activation) && view.hasWindowFocus()

    /**
     * Features may act only with accepted input, no save in progress, a resumed lifecycle and an
     * attached view.
     */
    fun featureOwnerReady(activation: Any): Boolean =
        acceptsInput(activation) && !draft.state.persisting &&
            lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && view.isAttachedToWindow

    /**
     * Any throwable, and the persist-failed message even without one, goes through
     * actionableErrorMessage; other messages are posted unchanged, all with ERROR tone.
     */
    fun feedback(messageRes: Int, failure: Throwable? = null) {
        val message = context.getString(messageRes)
        AppFeedbackCenter.post(
            if (failure != null || messageRes == R.string.recorder_state_persist_failed) {
                actionableErrorMessage(context, message, failure)
            } else {
                message
            },
            FeedbackTone.ERROR,
        )
    }

    /**
     * Built fresh on each read. The unavailable flag comes from the value currently held by the
     * auto-start policy's state flow.
     */
    val autoStartChoice: AutoStartChoice
        get() {
            val presentation = draft.state
            return AutoStartChoice(
                presentation.hydrated && presentation.interactionReady,
                presentation.displayed.snapshot.autoStartAfterRestart,
                presentation.persisting,
                autoStartPermissionRequest != null,
                ((AutoStartAfterRestart.policy.mutable as StateFlow<*>).value as AutoStartChoice).unavailable,
            )
        }

    /**
     * True while the panel is shown but the draft is not yet interaction-ready, the phase in which
     * canNavigateWhileHydrating decides back.
     */
    val ownsHydrationBack: Boolean
        get() {
            if (scope.isActive) {
                val presentation = draft.state
                if (presentation.active && !presentation.interactionReady && isPanelActive()) {
                    return true
                }
            }
            return false
        }

    /**
     * When any of these holds, persistSettings returns false without touching the draft.
     */
    val settingsCommitBlocked: Boolean
        get() = draft.state.persisting || calibrationBinding.controller.running ||
            quickTileEditorState.editorOpen || notificationDurationInteraction.pending ||
            autoStartPermissionRequest != null

    val snapshot: SettingsSnapshot
        get() = draft.displayed.snapshot

    /**
     * Without accepted input, back leaves only if canNavigateWhileHydrating allows it. With
     * accepted input, a running save or duration interaction swallows back, and an open tile
     * editor or a running calibration is dismissed instead of leaving. Unsaved changes need two
     * presses.
     */
    fun navigateBack(activation: Any) {
        if (!acceptsInput(activation)) {
            if (canNavigateWhileHydrating(activation)) {
                releaseInputFocus()
                onBack()
            }
            return
        }
        val draft = draft
        if (draft.state.persisting || notificationDurationInteraction.pending) {
            resetBackConfirmation()
            return
        }
        if (quickTileEditorState.editorOpen) {
            resetBackConfirmation()
            quickTileEditorState.closeEditor()
            notifyChanged()
            return
        }
        if (calibrationBinding.controller.running) {
            resetBackConfirmation()
            calibrationBinding.controller.cancel(false)
            return
        }
        if (draft.state.hasUnsavedChanges) {
            val now = SystemClock.uptimeMillis()
            val revision = draft.state.editRevision
            // armedAt is null when back has not been armed since the last reset.
            val armedAt = backConfirmation.mutable as Long?
            // A second back within two seconds at the same edit revision discards the draft.
            if (armedAt != null && backConfirmation.revision == revision && now >= armedAt &&
                now - armedAt <= 2000L
            ) {
                backConfirmation.mutable = null
                undo()
                releaseInputFocus()
                onBack()
                return
            }
            // Otherwise this press arms the discard. For example, a first press at 10000 ms with
            // revision 4 arms it; a press at 11500 ms with revision 4 discards, while a press at
            // 12500 ms re-arms instead.
            backConfirmation.mutable = now
            backConfirmation.revision = revision
            // A new hint object and an accessibility announcement signal that a second press will
            // discard.
            backHint = Any()
            notifyChanged()
            val hint = context.getString(R.string.settings_back_discard_hint)
            view.announceForAccessibility(hint)
            return
        }
        releaseInputFocus()
        onBack()
    }

    fun notificationSecondsChanged(seconds: Int) {
        // Suppresses notifyChanged for the whole edit, including anything the controller triggers
        // outside draftChanged.
        draftReconciliationDepth++
        try {
            editSnapshot(snapshot.copy(quickSaveSeconds = seconds))
        } finally {
            draftReconciliationDepth--
        }
    }

    fun notifyChanged() {
        // Single redraw gate: nothing is sent before start, after close, or while a reconciliation
        // is in progress.
        if (started && !closed && draftReconciliationDepth == 0) {
            changed()
        }
    }

    /**
     * Saves in stages, and each stage can return false: commit gates and an admission snapshot,
     * claiming the controller's persistence slot with a new normalizer, a durable UI attempt,
     * validation, and then the durable write. It returns the controller's committed result, and
     * finally always releases the slot with the same normalizer.
     */
    suspend fun persistSettings(): Boolean {
        val draft = draft
        if (settingsCommitBlocked) return false
        val admission = currentSaveAdmission() ?: return false
        // When another save already holds the persistence slot, this call returns false. Otherwise
        // the new normalizer claims the slot and the controller publishes.
        val normalizer = if (draft.persistence != null) {
            null
        } else {
            PcmStreamNormalizer().also {
                draft.persistence = it
                draft.publish()
            }
        } ?: return false
        try {
            errors = NativeSettingsRetentionErrors()
            notifyChanged()
            // The check throws if currentSaveAdmission no longer equals the captured one, for
            // example after an edit bumps editRevision or the window loses focus.
            val attempt = runDurableUiAttempt { check(currentSaveAdmission() == admission); true }
            if (!attempt.succeeded) {
                // Failure feedback is shown only while the same admission still holds, so a save
                // abandoned by an edit or close stays silent.
                if (currentSaveAdmission() == admission) {
                    feedback(R.string.recorder_state_persist_failed, attempt.failure)
                }
                return false
            }
            val presentation = draft.state
            val baseline = presentation.baseline
            val validation = validateNativeSettingsSave(baseline, presentation.displayed)
            errors = validation.errors
            validation.feedback?.let { feedback(it, null) }
            val validated = validation.draft
            // Validation errors are already stored, so a null draft just redraws and stops the
            // save.
            if (validated == null) {
                notifyChanged()
                return false
            }
            // The slot must still belong to this call before the validated draft replaces the
            // displayed one.
            check(draft.persistence === normalizer)
            draft.displayed = validated
            draft.recomputeUnsaved()
            val submission = SettingsDraftController.Submission(
                normalizer,
                draft.activation,
                validated.snapshot,
                draft.editRevision,
                draft.outputRevision,
                draft.silenceRaw,
            )
            // A null commit from the store ends the save with false.
            val commit = persistence.persist(baseline, submission, malformedSilence) ?: return false
            val format = commit.format
            // The malformed silence snapshot is dropped only when this save changed the silence
            // gate from the baseline.
            if (submission.snapshot.silenceGate != presentation.baseline.silenceGate) {
                malformedSilence = null
            }
            val committed = draft.committed(submission, format, commit.autoStartAfterRestart)
            val saved = submission.snapshot
            val channelMode = requireNotNull(saved.channelMode)
            // The quick-save duration limit is capped at one day.
            val limitSeconds = RecorderPreferences.exportDurationLimitExactSeconds(
                saved.sampleRate,
                channelMode.channelCount,
                ExportCodec.PCM_16,
                format,
                saved.sampleFormat,
            ).toInt().coerceAtMost(86400)
            // For example, if the computed limit is 3600 seconds and quick save is set to 5400,
            // this code leaves the value as saved but posts a notice naming the format and the
            // limit.
            if (saved.quickSaveEnabled && saved.quickSaveSeconds > limitSeconds) {
                val message = context.getString(
                    R.string.feature_duration_shortened,
                    format.name,
                    formatRetentionTimeInput(limitSeconds),
                )
                AppFeedbackCenter.post(message, FeedbackTone.INFO)
            }
            return committed
        } finally {
            draft.finishPersistence(normalizer)
        }
    }

    /**
     * Re-reads every system permission flag and redraws once.
     */
    fun refreshBattery() {
        batteryOptimizationRestricted = !RecorderPreferences.isIgnoringBatteryOptimizations(context)
        resumeNotificationBlocked = !BootResumeNotification.deliveryAvailable(context)
        restartAccessMissing = !overlayAvailable(context)
        allFilesAllowed = hasAllFilesAccess()
        audioReadAllowed = hasRecordingAudioReadPermission(context)
        notifyChanged()
    }

    /**
     * Hides the result while the draft is inactive, not ready or below STARTED; newOutputTarget
     * forces a new probe by bumping moveRevision.
     */
    fun refreshMoveAvailability(newOutputTarget: Boolean) {
        val presentation = draft.state
        if (!presentation.active || !presentation.interactionReady ||
            !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        ) {
            moveAvailability.hide()
            return
        }
        val appContext = context.applicationContext
        val outputDirectoryId = getOutputDirectoryId(
            appContext,
            presentation.displayed.snapshot.exportDirectoryUri?.let { Uri.parse(it) },
        )
        if (newOutputTarget) moveRevision++
        val moveAvailability = moveAvailability
        val revision = moveRevision
        // Skip a repeated request for the same target and revision.
        if (moveAvailability.closed ||
            moveAvailability.active && moveAvailability.lastTarget == outputDirectoryId &&
            moveAvailability.lastRevision == revision
        ) {
            return
        }
        moveAvailability.active = true
        moveAvailability.lastTarget = outputDirectoryId
        moveAvailability.lastRevision = revision
        // Each request bumps the generation, and a result is published only if no newer request or
        // close happened meanwhile. For example, a probe from generation 3 that finishes after
        // generation 4 started is dropped.
        moveAvailability.generation += 1L
        val generation = moveAvailability.generation
        // Reports nothing movable while the probe is still running.
        moveAvailability.publish(false)
        moveAvailability.queue.request {
            val movable = moveAvailability.scan(outputDirectoryId)
            if (!moveAvailability.closed && moveAvailability.generation == generation) {
                moveAvailability.publish(movable)
            }
        }
    }

    /**
     * Disarms a pending back discard and removes its hint without redrawing.
     */
    fun resetBackConfirmation() {
        backConfirmation.mutable = null
        backHint = null
    }

    /**
     * Relaunches the hydration load only when active or persisting changed, and cancels the
     * previous job so an outdated load cannot hydrate the draft.
     */
    fun restartHydrationEffect(active: Boolean, persisting: Boolean) {
        if (hydrationEffectInitialized && hydrationActive == active && hydrationPersisting == persisting) {
            return
        }
        hydrationEffectInitialized = true
        hydrationActive = active
        hydrationPersisting = persisting
        hydrationJob?.cancel()
        // Started lazily so hydrationJob is assigned before the body runs. The body re-reads the
        // fields and loads only while active and not persisting.
        val next = scope.launch(start = CoroutineStart.LAZY) {
            if (hydrationActive && !hydrationPersisting) {
                restartHydrationEffectNext(this@NativeSettingsOwner)
            }
        }
        hydrationJob = next
        next.start()
    }

    /** The notification duration wheel's owner token: the edit revision while quick save may act. */
    fun notificationEditRevision(): Long? = app.garravan.reverb.nativeui.ErrorDismissAction(
        0, this, NativeSettingsOwner::class.java, "notificationEditRevision", "notificationEditRevision()Ljava/lang/Long;", 0, 1,
    ).invoke() as Long?

    /**
     * Tile actions carry the current edit revision, or null when features may not act.
     */
    fun tileActionRevision(): Long? {
        val presentation = draft.state
        val revision = presentation.editRevision
        return if (featureOwnerReady(presentation.activation)) revision else null
    }

    /**
     * Ready only when the audio format fields and retention mode equal the baseline, both
     * retention texts parse (sizes must be at least zero), and the byte or time values equal the
     * baseline. For example, size text that fails to parse makes this false even when the bytes
     * match.
     */
    fun tileCapacityDraftReady(): Boolean {
        val presentation = draft.state
        val displayed = presentation.displayed
        val baseline = presentation.baseline
        val snapshot = displayed.snapshot
        if (snapshot.format != baseline.format ||
            snapshot.codec != baseline.codec ||
            snapshot.sampleRate != baseline.sampleRate ||
            snapshot.sampleFormat != baseline.sampleFormat ||
            snapshot.channelMode != baseline.channelMode ||
            snapshot.retentionMode != baseline.retentionMode
        ) {
            return false
        }
        return when (snapshot.retentionMode.ordinal) {
            // Size-based retention.
            0 ->
                parseRetentionSizeMib(displayed.oneShotSizeText)?.takeIf { it >= 0.0 } != null &&
                    parseRetentionSizeMib(displayed.loopingSizeText)?.takeIf { it >= 0.0 } != null &&
                    snapshot.oneShotRetentionSizeBytes == baseline.oneShotRetentionSizeBytes &&
                    snapshot.loopingRetentionSizeBytes == baseline.loopingRetentionSizeBytes
            // Time-based retention.
            1 ->
                parseRetentionTimeSeconds(displayed.oneShotTimeText) != null &&
                    parseRetentionTimeSeconds(displayed.loopingTimeText) != null &&
                    snapshot.oneShotRetentionTime == baseline.oneShotRetentionTime &&
                    snapshot.loopingRetentionTime == baseline.loopingRetentionTime
            else -> throw NoWhenBranchMatchedException()
        }
    }

    /** Moves the finished recordings into the chosen tree folder; without a tree there is nothing to move. */
    suspend fun moveExistingRecordings(appContext: Context, treeUri: Uri?, resources: android.content.res.Resources) {
        MoveExistingRecordingsTask(this, appContext, treeUri ?: return, resources).run()
    }

    /**
     * A pending auto-start request and back arm are cleared even when nothing is unsaved. With
     * unsaved changes, errors are cleared, audio options are rebuilt from the baseline, the draft
     * is reverted, and permissions and move availability are refreshed.
     */
    fun undo() {
        cancelAutoStartPermissionRequest()
        resetBackConfirmation()
        val draft = draft
        val presentation = draft.state
        if (!presentation.hasUnsavedChanges) return
        errors = NativeSettingsRetentionErrors()
        audioOptions = nativeSettingsAudioOptions(presentation.baseline, routes)
        // undoDraft and publish run only when the controller holds an unsaved draft.
        if (draft.unsaved) {
            draft.undoDraft()
            draft.publish()
        }
        refreshBattery()
        refreshMoveAvailability(false)
    }
}

/** The path text of the output folder: the chosen tree's decoded document id, else Music/Reverb. */
internal fun describeOutputDirectory(context: Context, treeUri: Uri?): String =
    treeUri?.let { uri ->
        Uri.decode(runCatching { android.provider.DocumentsContract.getTreeDocumentId(uri) }.getOrDefault(uri.toString()))
    } ?: getSharedMusicRecordingsDirectory().relativeTo(android.os.Environment.getExternalStorageDirectory()).path
