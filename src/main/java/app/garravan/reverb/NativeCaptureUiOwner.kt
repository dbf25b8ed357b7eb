/*
 * Connects a bound ReverbService to the native capture home screen. It keeps copies of the
 * recorder's state in mutable fields, turns them into an immutable NativeCaptureUiState through
 * snapshot(), and emits that state each time publish() runs. User actions arrive through actions
 * and reach the service as commands tagged with a connection generation and a command owner, so
 * replies meant for an older service are dropped. publish() also starts or cancels the
 * buffer-clear poll and the saved-feedback timer as state changes. Foreground and visualization
 * leases are held only while the owner is attached, alive and connected, and close() tears
 * everything down exactly once.
 */
package app.garravan.reverb

import android.content.Context
import android.view.ViewTreeObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import app.garravan.reverb.nativeui.ClearBufferCancellationAction
import app.garravan.reverb.nativeui.ClearBufferConfirmAction
import app.garravan.reverb.nativeui.ClearBufferResetAction
import app.garravan.reverb.nativeui.ExportClampProceedAction
import garravan.ui.reverb.home.ReverbHomeActions
import garravan.ui.reverb.home.ReverbHomeBodyState
import garravan.ui.reverb.home.ReverbHomeBufferMetrics
import garravan.ui.runtime.MonotonicFrameClock

class NativeCaptureUiOwner(
    internal val context: Context,
    internal val lifecycleOwner: LifecycleOwner,
    internal val view: NativeActivityContentView,
    scope: CoroutineScope,
    bufferSelection: ReverbService.BufferSlot?,
    visualizerVisible: Boolean,
    internal val accessibilityManager: NativeActivityAccessibilityManager,
    isSaveFeedbackVisible: () -> Boolean,
    onRecordingSaved: () -> Unit,
    onOpenLibrary: () -> Unit,
    onOpenBufferSettings: (ReverbService.BufferSlot) -> Unit,
) : AutoCloseable {
    /**
     * Bundles the four host lambdas so that nested lambdas and the save receiver reach them
     * through one field.
     */
    data class Callbacks(
        val isSaveFeedbackVisible: () -> Boolean,
        val onRecordingSaved: () -> Unit,
        val onOpenLibrary: () -> Unit,
        val onOpenBufferSettings: (ReverbService.BufferSlot) -> Unit,
    )
    internal val callbacks = Callbacks(isSaveFeedbackVisible, onRecordingSaved, onOpenLibrary, onOpenBufferSettings)
    /**
     * The SupervisorJob's parent is the caller's Job, so cancelling the caller cancels every job
     * here. A failing child does not cancel its siblings, and close() can cancel this scope
     * without touching the parent.
     */
    private val scope = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]))
    /**
     * Set to true at construction and flipped to false only by close(). The compareAndSet there
     * makes teardown run once, and other methods check this flag to refuse new work after
     * teardown.
     */
    internal val screenAlive = AtomicBoolean(true)
    internal val serviceUiOwner = CaptureServiceUiOwner()
    private val uiForegroundOwner = Any()
    /**
     * Replaced on every service change after the old owner is retired. Feedback registered with an
     * older owner is then never counted as owned when it answers.
     */
    private var captureCommandOwner = CaptureCommandUiOwner(0)
    internal var service: ReverbService? = null
    private var binding: AutoCloseable? = null
    private var foreground: AutoCloseable? = null
    private var visualization: AutoCloseable? = null
    private var attached = false
    private var homeBlobMounted = false
    /** A null selection is shown as ONE_SHOT. */
    internal var selectedBuffer = bufferSelection ?: ReverbService.BufferSlot.ONE_SHOT
    internal var activeBuffer: ReverbService.BufferSlot? = null
    internal var isSaving = false
    internal var errorMessage: String? = null
    /**
     * Reset to false whenever the connection state is cleared. activateBuffer ignores taps while
     * this is false.
     */
    internal var serviceStateHydrated = false
    internal var serviceBindingRejected = false
    internal var oneShotDurationSeconds = 0f
    internal var loopingDurationSeconds = 0f
    internal var oneShotPayloadBytes = 0L
    internal var loopingPayloadBytes = 0L
    internal var oneShotEnabled = true
    internal var loopingEnabled = true
    internal var oneShotFull = false
    internal var resolvedRetentionMode: RetentionMode? = null
    internal var isListening = false
    internal var isPreparingRange = false
    private var skipSilenceEnabled = false
    private var visualizerVisible = visualizerVisible
    internal val oneShotBlobController = AudioBlobController()
    internal val loopingBlobController = AudioBlobController()
    /**
     * Slot 0 holds the latest one-shot level and slot 1 the looping level, as written by
     * visualizationCallback.
     */
    internal val latestBlobActivity = FloatArray(2)
    internal val bookkeeping = Bookkeeping().apply { latestListeningCommandGeneration = Long.MIN_VALUE }
    internal var rangeSnapshot: ReverbService.TimelineSnapshot? = null
    internal var rangeSnapshotBuffer: ReverbService.BufferSlot? = null
    private var rangeSavePending = false
    internal var pendingExportRange: ExportRange? = null
    internal var pendingExportSnapshot: ReverbService.TimelineSnapshot? = null
    internal var showExportClampDialog = false
    private var clampWarningSeconds = 0f
    internal var activeClearOperationId: Long? = null
    internal var bufferClearStatus: BufferClearStatus? = null
    internal var pendingClearBuffer: ReverbService.BufferSlot? = null
    private var clearPollService: ReverbService? = null
    private var clearPollOperationId: Long? = null
    /**
     * clearPollService and clearPollOperationId record what the running poll watches. publish()
     * restarts the poll only when either of them changes.
     */
    private var clearPoll: Job? = null
    /**
     * Set only by deduplicated state requests, and dropped by replaceService and close. While it
     * is set for the current connection generation, further polling requests are skipped.
     */
    internal var pendingStatePoll: RecordingTileHandoffController? = null
    private var pendingStatePollConnectionGeneration = Long.MIN_VALUE
    internal var saveStatus: CaptureSaveStatus? = null
    private var feedbackStatus: CaptureSaveStatus? = null
    private var feedbackJob: Job? = null
    /**
     * Built from snapshot() during construction. Property initializers run in declaration order,
     * so this must stay below every field that snapshot() reads.
     */
    private val mutableState = MutableStateFlow(snapshot())
    val state: StateFlow<NativeCaptureUiState> = mutableState.asStateFlow()
    /**
     * Written by refreshPresentationVisibility. The collector in publish() restarts the dismissal
     * wait each time this value changes.
     */
    internal val feedbackVisible = MutableStateFlow(false)
    private val focus = ViewTreeObserver.OnWindowFocusChangeListener { refreshPresentationVisibility() }
    /**
     * Holds generation counters and in-flight registrations in one mutable object. Bumping
     * timelineSnapshotRequestGeneration marks outstanding timeline snapshot requests as stale.
     */
    class Bookkeeping {
        var hasRecorderSelectionBaseline = false
        var latestListeningCommandGeneration = 0L
        var activeSaveReceiver: SaveResultReceiver? = null
        var timelineSnapshotRequestGeneration = 0L
        var pendingCustomRangeBuffer: ReverbService.BufferSlot? = null
    }
    /**
     * Selecting a buffer only changes the selection and republishes. Taps, exports and clears go
     * to the matching private methods.
     */
    val actions = ReverbHomeActions(
        { slot: ReverbService.BufferSlot ->
            this.selectedBuffer = slot
            publish()
        },
        ::activateBuffer,
        { slot: ReverbService.BufferSlot ->
            val service = service
            if (service != null && (!service.captureStoresReady || service.configuredRetentionMode == null)) {
                // When a service is bound but its stores are not ready, or it has no retention
                // mode, an edit request is handled as a tap. With no service at all, the settings
                // screen opens.
                activateBuffer(slot)
            } else {
                callbacks.onOpenBufferSettings(slot)
            }
        },
        ::exportFull,
        ::exportCustom,
        ::requestClearBuffer,
        { callbacks.onOpenLibrary() },
    )

    /**
     * Every job launched in this scope must find a MonotonicFrameClock in its context. A caller
     * scope without one makes construction throw IllegalStateException.
     */
    init {
        check(this.scope.coroutineContext[MonotonicFrameClock] != null) {
            "Capture UI jobs must inherit their owning window's frame clock"
        }
    }

    // Feeds live capture levels into the blob of the active buffer.
    private val visualizationCallback = { rms: Float ->
        when (activeBuffer) {
            // Each sample is routed by the value of activeBuffer when it arrives. When no buffer
            // is active, samples are dropped.
            ReverbService.BufferSlot.ONE_SHOT -> {
                latestBlobActivity[0] = rms
                oneShotBlobController.updateActivity(rms)
            }
            ReverbService.BufferSlot.LOOPING -> {
                latestBlobActivity[1] = rms
                loopingBlobController.updateActivity(rms)
            }
            null -> Unit
        }
    }

    /**
     * Picks STOP, SWITCH, START or NONE from the mirrored state. For example, a tap on ONE_SHOT
     * while ONE_SHOT is listening gives STOP, and a tap on an activatable LOOPING slot while
     * ONE_SHOT is listening gives SWITCH. The action only decides whether a request goes out; the
     * service receives just the slot.
     */
    internal fun activateBuffer(slot: ReverbService.BufferSlot) {
        val service = service ?: return
        // Taps are ignored until the service configuration has loaded and while a clip is being
        // saved.
        if (!serviceStateHydrated || isSaving) return
        val action = when {
            isListening && activeBuffer == slot -> CaptureBlobTapAction.STOP
            !canActivateCaptureBuffer(slot, oneShotEnabled, oneShotFull, loopingEnabled) -> CaptureBlobTapAction.NONE
            isListening -> CaptureBlobTapAction.SWITCH
            else -> CaptureBlobTapAction.START
        }
        // An action of NONE still sends the request when the service reports that its capture
        // configuration can be retried.
        val retryConfiguration = service.canRetryCaptureConfiguration(false)
        if (action == CaptureBlobTapAction.NONE && !retryConfiguration) return
        // The generation and owner are captured now, so a reply that arrives after a reconnect or
        // an owner swap does not trigger a state refresh.
        val connectionGeneration = serviceUiOwner.connectionGeneration
        val commandOwner = captureCommandOwner
        val onResult = {
            if (this.service === service && serviceUiOwner.connectionGeneration == connectionGeneration) {
                requestRecorderState(service, false)
            }
        }
        // Declared lateinit so that the callback lambda can refer to this same feedback object
        // when it removes it.
        lateinit var feedback: CaptureCommandFeedback
        feedback = CaptureCommandFeedback().apply {
            // The feedback is removed from pending under the owner's lock. onResult runs only if
            // the feedback was still registered, so each feedback triggers at most one refresh.
            callback = {
                val owned = synchronized(commandOwner.lock) { commandOwner.pending.remove(feedback) }
                if (owned) onResult()
                owned
            }
        }
        // Drops the registration so a late reply from the service is ignored.
        fun discardFeedback() {
            synchronized(commandOwner.lock) { commandOwner.pending.remove(feedback) }
            // Clearing the callback as well as the registration drops the feedback's reference to
            // onResult.
            synchronized(feedback) { feedback.callback = null }
        }
        var accepted = false
        run submit@{
            // A retired command owner no longer accepts commands.
            synchronized(commandOwner.lock) {
                // When the owner is retired, nothing is registered and accepted stays false, so
                // control falls through to the error path below.
                if (commandOwner.retired) return@submit
                commandOwner.pending.add(feedback)
            }
            // If the service call throws, the registration is removed before the exception is
            // rethrown, so pending never keeps an entry that nothing will answer.
            try {
                accepted = service.requestCaptureBuffer(slot, feedback)
            } catch (error: Throwable) {
                discardFeedback()
                throw error
            }
            if (!accepted) discardFeedback()
        }
        // On rejection, any pending recorder error is taken and cleared, so each message is shown
        // once. When there is no message, nothing is published.
        if (!accepted) {
            service.recorderErrors.pending.getAndSet(null)?.let { message ->
                errorMessage = message
                publish()
            }
        }
    }

    /**
     * Every condition must hold: the owner is alive, the host says feedback is visible, the
     * lifecycle is resumed, and the view is attached, shown and focused. This check is passed to
     * both the dismissal helper and the save receiver.
     */
    internal fun canDisplaySaveFeedback(): Boolean {
        return screenAlive.get() &&
            callbacks.isSaveFeedbackVisible() &&
            lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
            view.isAttachedToWindow &&
            view.isShown &&
            view.hasWindowFocus()
    }

    /**
     * Drops everything tied to the current connection, closing held snapshots before their fields
     * are nulled. With resetSaveState, a running save is kept but shown as Saving(false). The
     * method ends with replaceService(null), which retires the command owner and closes the
     * leases. It never publishes, so callers must call publish() themselves.
     */
    internal fun clearConnectedServiceState(resetSaveState: Boolean) {
        closeCaptureSnapshotsBestEffort(rangeSnapshot, pendingExportSnapshot)
        rangeSnapshot = null
        rangeSnapshotBuffer = null
        rangeSavePending = false
        pendingExportSnapshot = null
        pendingExportRange = null
        showExportClampDialog = false
        pendingClearBuffer = null
        activeClearOperationId = null
        bufferClearStatus = null
        invalidateTimelineSnapshotPreparation()
        if (resetSaveState && isSaving) {
            // Only a Saving status is replaced; any other status is kept as it is.
            saveStatus = if (saveStatus is CaptureSaveStatus.Saving) CaptureSaveStatus.Saving(false) else saveStatus
        }
        serviceStateHydrated = false
        replaceService(null)
    }

    /**
     * Retiring the command owner and cancelling the scope come first, so polls, timers and command
     * replies stop before any resources are released.
     */
    override fun close() {
        if (!screenAlive.compareAndSet(true, false)) return
        pendingStatePoll = null
        captureCommandOwner.retire()
        scope.cancel()
        if (view.viewTreeObserver.isAlive) view.viewTreeObserver.removeOnWindowFocusChangeListener(focus)
        // Closing the binding sits in a try block, so the finally block still releases the
        // foreground and visualization leases if that close throws.
        try {
            binding?.close()
        } finally {
            binding = null
            foreground?.close()
            foreground = null
            // The field is cleared before the lease is closed, so it never points to a closed
            // lease.
            val lease = visualization
            visualization = null
            lease?.close()
            // The save UI and held snapshots are dropped here only when the owner is not attached.
            // The attached flag is then reset in every case.
            if (!attached) {
                detachActiveSaveUi()
                closeCaptureSnapshotsBestEffort(rangeSnapshot, pendingExportSnapshot)
                rangeSnapshot = null
                pendingExportSnapshot = null
            }
            attached = false
        }
    }

    /**
     * Disconnects the active save receiver's UI callbacks and forgets the receiver. If a save was
     * in progress, the saving flag and status are reset without publishing.
     */
    internal fun detachActiveSaveUi() {
        bookkeeping.activeSaveReceiver?.uiCallbacks?.detach()
        bookkeeping.activeSaveReceiver = null
        if (isSaving) {
            isSaving = false
            saveStatus = null
        }
    }

    /**
     * Cancels the clamped export that was waiting for confirmation and closes its snapshot. If
     * that export came from a range save, the pending range state is cleared too.
     */
    internal fun dismissExportClamp() {
        showExportClampDialog = false
        pendingExportRange = null
        closeCaptureSnapshotsBestEffort(pendingExportSnapshot)
        pendingExportSnapshot = null
        if (rangeSavePending) {
            rangeSavePending = false
            rangeSnapshotBuffer = null
        }
        publish()
    }

    /**
     * Runs once, when the content view first reaches a window: binds ReverbService while the
     * screen is started, takes the leases, and starts the state and preference polls.
     */
    fun attach() {
        if (attached || !screenAlive.get()) return
        attached = true
        view.viewTreeObserver.addOnWindowFocusChangeListener(focus)
        refreshPresentationVisibility()
        foreground = CaptureServiceUiOwner.foregroundLease(service, lifecycleOwner, view, uiForegroundOwner)
        reconcileVisualizationLease()
        scope.launch { attachRecorderPolling() }
        scope.launch { collectSkipSilencePreference() }
        binding = serviceUiOwner.bind(context, lifecycleOwner, view, screenAlive::get, object : CaptureServiceUiOwner.BindingCallbacks {
            override fun bindingAccepted() {
                serviceBindingRejected = false
            }

            override fun bindingRejected() {
                serviceBindingRejected = true
                unavailable(false)
            }

            override fun connected(service: ReverbService) {
                // Switching to a different service drops state from the previous one first.
                if (this@NativeCaptureUiOwner.service != null && this@NativeCaptureUiOwner.service !== service) {
                    clearConnectedServiceState(false)
                }
                bookkeeping.latestListeningCommandGeneration = Long.MIN_VALUE
                serviceStateHydrated = false
                replaceService(service)
                // Only an unfinished buffer clear is adopted.
                service.bufferClearStatus?.takeUnless {
                    it.phase == BufferClearPhase.COMPLETED || it.phase == BufferClearPhase.CANCELLED ||
                        it.phase == BufferClearPhase.FAILED
                }?.let {
                    activeClearOperationId = it.operationId
                    bufferClearStatus = it
                }
                requestRecorderState(service)
                publish()
            }

            override fun unavailable(disconnected: Boolean) {
                clearConnectedServiceState(disconnected)
                publish()
            }

            override fun stopped() {
                detachActiveSaveUi()
                clearConnectedServiceState(false)
                publish()
            }
        }) { true }
    }

    /**
     * Save the whole buffer: the service freezes slot, and the snapshot callback hands the whole
     * range on to queueOrStartExport.
     */
    internal fun exportFull(slot: ReverbService.BufferSlot) {
        val service = service ?: return
        if (!serviceStateHydrated || isSaving || isPreparingRange) return
        invalidateTimelineSnapshotPreparation()
        isPreparingRange = true
        publish()
        service.acquireTimelineSnapshot(
            slot,
            NativeCaptureUiOwnerExportSnapshotCallback(bookkeeping.timelineSnapshotRequestGeneration, this, slot, service),
        )
    }

    /**
     * Save a range: opens the range editor on slot at once, and the editor gets the frozen buffer
     * when the service hands it back.
     */
    internal fun exportCustom(slot: ReverbService.BufferSlot) {
        val service = service ?: return
        if (!serviceStateHydrated || isSaving || isPreparingRange) return
        invalidateTimelineSnapshotPreparation()
        bookkeeping.pendingCustomRangeBuffer = slot
        rangeSnapshotBuffer = slot
        isPreparingRange = true
        publish()
        service.acquireTimelineSnapshot(
            slot,
            NativeCaptureUiOwnerRangeSnapshotCallback(bookkeeping.timelineSnapshotRequestGeneration, this, slot, service),
        )
    }

    // Closing the range editor drops its snapshot.
    internal fun dismissRangeExport() {
        closeCaptureSnapshotsBestEffort(rangeSnapshot)
        rangeSnapshot = null
        invalidateTimelineSnapshotPreparation()
        publish()
    }

    // The clamp dialog's Export: the held export starts after all.
    internal fun proceedExportClamp() {
        ExportClampProceedAction(this).invoke()
    }

    // Asks the running save to stop; the service finishes it as cancelled.
    internal fun cancelExport() {
        service?.activeExportToken?.cancelled?.set(true)
    }

    // The Delete button asks for confirmation first.
    internal fun requestClearBuffer(slot: ReverbService.BufferSlot) {
        pendingClearBuffer = slot
        publish()
    }

    internal fun confirmClearBuffer() {
        ClearBufferConfirmAction(this).invoke()
    }

    internal fun dismissClearBuffer() {
        ClearBufferResetAction(this).invoke()
    }

    internal fun cancelClearBuffer() {
        ClearBufferCancellationAction(this).invoke()
    }

    internal fun dismissError() {
        errorMessage = null
        publish()
    }

    /**
     * Bumping the generation marks any outstanding timeline snapshot request as stale. The
     * preparation flags are then cleared.
     */
    internal fun invalidateTimelineSnapshotPreparation() {
        bookkeeping.timelineSnapshotRequestGeneration++
        bookkeeping.pendingCustomRangeBuffer = null
        rangeSnapshotBuffer = null
        isPreparingRange = false
    }

    internal fun publish() {
        val previous = mutableState.value
        // A null selection counts as ONE_SHOT. If the published selection was ONE_SHOT, the new
        // one is LOOPING, and a custom range is pending for ONE_SHOT, the preparation is
        // invalidated. A pending LOOPING range would be kept.
        if (previous.selectedBuffer != selectedBuffer &&
            bookkeeping.pendingCustomRangeBuffer != null &&
            bookkeeping.pendingCustomRangeBuffer != selectedBuffer
        ) {
            invalidateTimelineSnapshotPreparation()
        }
        // Blob state is cleared only when the active buffer differs from the one last published,
        // never on every publish.
        if (previous.body.activeBuffer != activeBuffer) {
            val loopingController = this.loopingBlobController
            val oneShotController = this.oneShotBlobController
            val activity = this.latestBlobActivity
            // Clears the blob of the buffer that is no longer live.
            when (activeBuffer) {
                null -> {
                    activity.fill(0f)
                    oneShotController.clear()
                    loopingController.clear()
                }
                ReverbService.BufferSlot.ONE_SHOT -> {
                    activity[1] = 0f
                    loopingController.clear()
                }
                ReverbService.BufferSlot.LOOPING -> {
                    activity[0] = 0f
                    oneShotController.clear()
                }
            }
        }
        // The new state is emitted before the poll and feedback bookkeeping. The republish calls
        // made from those jobs run later on the scope.
        val current = snapshot()
        mutableState.value = current
        val clearService = service
        val clearOperationId = activeClearOperationId
        // The poll restarts when either the service or the operation id changes. A change to null
        // cancels it without starting a new one.
        if (clearService != clearPollService || clearOperationId != clearPollOperationId) {
            clearPollService = clearService
            clearPollOperationId = clearOperationId
            clearPoll?.cancel()
            clearPoll = null
            if (clearService != null && clearOperationId != null) {
                clearPoll = scope.launch {
                    // The clear's status (phase, progress) is followed until it ends.
                    ClearPollLoop(this@NativeCaptureUiOwner, clearService, clearOperationId).run()
                }
            }
        }
        val latest = saveStatus
        // The feedback job changes only when saveStatus differs from the last status it saw. Only
        // a Saved status starts a new timer; any other status just cancels the old one.
        if (feedbackStatus != latest) {
            feedbackStatus = latest
            feedbackJob?.cancel()
            feedbackJob = null
            val result = latest as? CaptureSaveStatus.Saved ?: return
            feedbackJob = scope.launch {
                // repeatOnLifecycle restarts the wait each time the screen resumes and stops it
                // below RESUMED. collectLatest cancels a running dismissal whenever visibility
                // flips.
                lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                    feedbackVisible.collectLatest { visible ->
                        if (visible) {
                            dismissSavedFeedbackAfterTimeout(
                                result,
                                accessibilityManager,
                                { saveStatus },
                                {
                                    // The republish sees a changed status and cancels this
                                    // feedback job, which ends the timer.
                                    saveStatus = null
                                    publish()
                                },
                                { timeoutMillis -> delay(timeoutMillis) },
                                ::canDisplaySaveFeedback,
                                { yield() },
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * If the range carries a warning duration, the export is held with its snapshot until the
     * clamp dialog is resolved. Any snapshot held before is closed first, so at most one is kept.
     * Otherwise the export starts at once.
     */
    internal fun queueOrStartExport(
        target: ReverbService?,
        range: ExportRange,
        snapshot: ReverbService.TimelineSnapshot?,
    ) {
        val clamp = range.warningDurationSeconds
        if (clamp != null) {
            clampWarningSeconds = clamp
            pendingExportRange = range
            closeCaptureSnapshotsBestEffort(pendingExportSnapshot)
            pendingExportSnapshot = snapshot
            showExportClampDialog = true
        } else {
            startOwnedExport(target, range, snapshot)
        }
        publish()
    }

    /**
     * The lease exists only while the owner is alive, attached, visualizer-visible, blob-mounted
     * and connected. Calling this again with the same inputs changes nothing.
     */
    private fun reconcileVisualizationLease() {
        val service = service
        if (screenAlive.get() && attached && visualizerVisible && homeBlobMounted && service != null) {
            if (visualization == null) {
                visualization = CaptureServiceUiOwner.visualizationLease(
                    service,
                    lifecycleOwner,
                    view,
                    visualizationCallback,
                ) { clearBlobControllers() }
            }
        } else {
            val lease = visualization
            visualization = null
            lease?.close()
        }
    }

    internal fun refreshPresentationVisibility() {
        // Lifecycle is not checked here because the collector of this flow already runs only while
        // the screen is resumed.
        val visible = callbacks.isSaveFeedbackVisible() && view.hasWindowFocus()
        feedbackVisible.value = visible
    }

    /**
     * Passing the current instance does nothing. The leases and the command owner tied to the old
     * service are released before the swap, and new leases are taken only when the owner is
     * attached and alive.
     */
    internal fun replaceService(value: ReverbService?) {
        if (service === value) return
        foreground?.close()
        foreground = null
        val lease = visualization
        visualization = null
        lease?.close()
        captureCommandOwner.retire()
        captureCommandOwner = CaptureCommandUiOwner(0)
        pendingStatePoll = null
        service = value
        if (attached && screenAlive.get()) {
            foreground?.close()
            foreground = CaptureServiceUiOwner.foregroundLease(service, lifecycleOwner, view, uiForegroundOwner)
            reconcileVisualizationLease()
        }
    }

    /**
     * The polling loop passes deduplicate=true, so at most one state request per connection
     * generation is outstanding while pendingStatePoll is set. Command replies pass false and
     * always send a request.
     */
    internal fun requestRecorderState(service: ReverbService, deduplicate: Boolean = false) {
        val connectionGeneration = serviceUiOwner.connectionGeneration
        if (deduplicate &&
            pendingStatePoll != null &&
            pendingStatePollConnectionGeneration == connectionGeneration
        ) return
        val callback = RecordingTileHandoffController().apply {
            observations = this@NativeCaptureUiOwner
            nextGeneration = connectionGeneration
            pending = service
        }
        if (deduplicate) {
            pendingStatePollConnectionGeneration = connectionGeneration
            pendingStatePoll = callback
        }
        service.getState(callback)
    }

    /**
     * Ignored after close() and when the value is unchanged. Otherwise the visualization lease is
     * reconciled.
     */
    fun setHomeBlobMounted(mounted: Boolean) {
        if (!screenAlive.get() || homeBlobMounted == mounted) return
        homeBlobMounted = mounted
        reconcileVisualizationLease()
    }

    private fun clearBlobControllers() {
        oneShotBlobController.clear()
        loopingBlobController.clear()
    }

    /**
     * A null selection is shown as ONE_SHOT. A clear status is shown only while its operation id
     * matches the active clear operation.
     */
    private fun snapshot(): NativeCaptureUiState = NativeCaptureUiState(
        body = ReverbHomeBodyState(
            activeBuffer = activeBuffer,
            oneShotMetrics = ReverbHomeBufferMetrics(oneShotDurationSeconds, oneShotPayloadBytes),
            loopingMetrics = ReverbHomeBufferMetrics(loopingDurationSeconds, loopingPayloadBytes),
            oneShotEnabled = oneShotEnabled,
            loopingEnabled = loopingEnabled,
            oneShotFull = oneShotFull,
            retentionMode = resolvedRetentionMode,
            listening = isListening,
            saving = isSaving,
            serviceConnected = service != null,
            serviceStateHydrated = serviceStateHydrated,
            preparingRange = isPreparingRange,
            oneShotController = oneShotBlobController,
            loopingController = loopingBlobController,
            visualizerVisible = visualizerVisible,
            skipSilenceEnabled = skipSilenceEnabled,
            serviceBindingRejected = serviceBindingRejected,
        ),
        selectedBuffer = selectedBuffer,
        pendingClearBuffer = pendingClearBuffer,
        clearStatus = bufferClearStatus?.takeIf { it.operationId == activeClearOperationId },
        showExportClamp = showExportClampDialog,
        clampWarningSeconds = clampWarningSeconds,
        rangeSnapshot = rangeSnapshot,
        rangeSnapshotBuffer = rangeSnapshotBuffer,
        saveStatus = saveStatus,
        errorMessage = errorMessage,
        rangeSavePending = rangeSavePending,
    )

    /**
     * Each setter lambda republishes after changing its field. setSaveStatus also ends a pending
     * range save as soon as the status is no longer Saving.
     */
    internal fun startOwnedExport(
        target: ReverbService?,
        range: ExportRange,
        snapshot: ReverbService.TimelineSnapshot?,
    ) {
        val setSaving = { active: Boolean ->
            isSaving = active
            publish()
        }
        val setSaveStatus = { status: CaptureSaveStatus? ->
            saveStatus = status
            if (status !is CaptureSaveStatus.Saving && rangeSavePending) {
                rangeSavePending = false
                rangeSnapshotBuffer = null
            }
            publish()
        }
        val setErrorMessage = { message: String ->
            errorMessage = message
            publish()
        }
        // With no service, the export fails at once: the snapshot is closed, the saving state is
        // reset, and the save_failed text is shown.
        if (target == null) {
            closeCaptureSnapshotsBestEffort(snapshot)
            setSaving(false)
            setSaveStatus(null)
            setErrorMessage(context.getString(R.string.save_failed))
            return
        }
        // Saving and Saving(false) are published before the receiver is created, so the UI shows
        // the save before any service call.
        setSaving(true)
        setSaveStatus(CaptureSaveStatus.Saving(false))
        val applicationContext = context.applicationContext
        val receiver = SaveResultReceiver(
            applicationContext,
            setSaving,
            setSaveStatus,
            setErrorMessage,
            { callbacks.onRecordingSaved() },
            ::canDisplaySaveFeedback,
            { range.completeSave(applicationContext) },
            { bookkeeping.activeSaveReceiver = null },
        )
        // Registered here so detachActiveSaveUi can disconnect it. The receiver's last lambda
        // clears this registration again.
        bookkeeping.activeSaveReceiver = receiver
        val start = range.startSeconds
        val end = range.endSeconds
        try {
            // With a snapshot, the range is cut from that snapshot; without one, it is queued
            // against the LOOPING buffer.
            if (snapshot != null) {
                target.dumpRecordingRange(snapshot, start, end, receiver)
            } else {
                target.queueBufferedExport(
                    ReverbService.BufferSlot.LOOPING,
                    receiver,
                    "prepare range export",
                ) { queued -> queued.queueRangeDump(start, end) }
            }
        } catch (error: Exception) {
            // A synchronous failure closes the snapshot and is reported through the receiver's
            // fileFailed with the save_failed text.
            closeCaptureSnapshotsBestEffort(snapshot)
            receiver.fileFailed(context.getString(R.string.save_failed), error)
        }
    }

    // Keeps the skip-silence flag in step with the stored preference while resumed.
    private suspend fun collectSkipSilencePreference() = lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
        // Each preference revision rereads the value on the IO dispatcher, and a newer revision
        // cancels an older read that has not finished. publish() runs only when the value actually
        // changes.
        SilenceGatePreferences.revision.collectLatest {
            val enabled = withContext(Dispatchers.IO) { SilenceGatePreferences.read(context).config.enabled }
            if (skipSilenceEnabled != enabled) {
                skipSilenceEnabled = enabled
                publish()
            }
        }
    }

    // Polls the recorder state and pending recorder errors while resumed.
    private suspend fun attachRecorderPolling() = lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
        // Runs only while the screen is resumed and is cancelled below RESUMED. Each pass uses the
        // service bound at that moment, and pending recorder errors are taken and cleared so each
        // one is shown once.
        while (true) {
            val target = service
            if (target != null) {
                requestRecorderState(target, deduplicate = true)
                target.recorderErrors.pending.getAndSet(null)?.let { message ->
                    errorMessage = message
                    publish()
                }
            }
            // Waits 500 ms between passes, whether or not a service is bound.
            delay(500)
        }
    }
}

/** Closes each held snapshot off the main thread; a failing close is dropped. */
internal fun closeCaptureSnapshotsBestEffort(vararg snapshots: ReverbService.TimelineSnapshot?) {
    for (snapshot in snapshots) {
        snapshot?.let { releaseTimelineSnapshotOffMain(it) { c -> runCatching { c.close() } } }
    }
}

/** A disabled buffer never starts; a full one-shot buffer waits to be cleared or saved. */
internal fun canActivateCaptureBuffer(
    slot: ReverbService.BufferSlot,
    oneShotEnabled: Boolean,
    oneShotFull: Boolean,
    loopingEnabled: Boolean,
): Boolean = when (slot) {
    ReverbService.BufferSlot.ONE_SHOT -> oneShotEnabled && !oneShotFull
    ReverbService.BufferSlot.LOOPING -> loopingEnabled
}

/** True while capture runs into slot. */
internal fun isBufferActivelyRecording(
    slot: ReverbService.BufferSlot,
    isRecording: Boolean,
    activeBuffer: ReverbService.BufferSlot?,
): Boolean = isRecording && activeBuffer == slot
