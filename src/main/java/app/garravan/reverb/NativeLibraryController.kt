/*
 * Runs a recording-library screen: it holds the catalog, selection, expanded row,
 * deletion-with-Undo, sharing and save-job state, and every state change ends in one coalesced
 * main-thread delivery that reports the actionable rows and calls publish. The constructor
 * subscribes to playback, durable save jobs, save readiness and active mutations, and installs
 * lifecycle and window-focus observers. Refreshes wait for the first frame and are tagged with a
 * generation, so only the latest result is applied. A deletion goes through an Undo phase and,
 * where needed, a MediaStore consent check. It then ends in a timed foreground finalize or a
 * background hand-off when the screen leaves. close tears all of this down once and runs every
 * cleanup step even when an earlier one throws.
 */
package app.garravan.reverb

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.garravan.reverb.nativeui.ReverbLibraryScreenContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import garravan.ui.runtime.MonotonicFrameClock
import java.util.concurrent.CancellationException
import kotlin.properties.Delegates
import kotlin.properties.ReadWriteProperty

/**
 * Lifecycle-owned recording-library controller. The library view owns Android
 * objects only; this controller owns catalog/playback/deletion/share/save state
 * and closes idempotently.
 */
class NativeLibraryController(
    val context: Context,
    val hostView: ReverbLibraryScreenContent,
    val lifecycleOwner: LifecycleOwner,
    scope: CoroutineScope,
    val frames: MonotonicFrameClock,
    val accessibilityManager: NativeActivityAccessibilityManager,
    input: NativeLibraryInput,
    val publish: () -> Unit,
) : AutoCloseable {
    /**
     * Cleared together with the playback restore when the user dismisses an expanded row.
     */
    var automaticPlaybackOwner: InlinePlaybackRowOwner? = null
    /**
     * Dropped on close and by finishPlaybackRequest, so it cannot fire after either.
     */
    var beforeRequestedPlayback: (() -> Unit)? = null
    /**
     * Once true, invalidate, the delivery Runnable, installLifecycle and deleteRecordings all
     * return at once, and a pending consent check stops before touching state.
     */
    var closed = false
    /**
     * True while the delivery Runnable is queued on the main looper; invalidate uses it so any
     * number of changes in one loop turn cost a single publish.
     */
    var deliveryPosted = false
    var expandedEffect: Job? = null
    var expandedEffectStarted = false
    /**
     * Set by installLifecycle; removeLifecycle takes and nulls it, so the observer is removed at
     * most once.
     */
    var installedLifecycle: LifecycleEventObserver? = null
    var lastExpandedId: String? = null
    var lastSelectionActive: Boolean? = null
    /**
     * Last list sent to onVisibleRecordingsChanged by the delivery; an equal list is not sent
     * again, and the initial null makes the first active delivery always report.
     */
    var lastVisible: List<RecordingEntity>? = null
    /**
     * Set when removeLifecycle runs during a consent check; that check then hands the deletions to
     * the background instead of enqueueing a prompt.
     */
    var leftDuringDeletionCheck = false
    /**
     * Taken and nulled before it is invoked, so it runs at most once per request.
     */
    var playbackRequestFinished: ((RecordingEntity?) -> Unit)? = null
    /**
     * Cleared together with openingPlayback and playbackRestoreReveal by cancelPlaybackRestore.
     */
    var playbackRestoreCatalog: List<RecordingEntity>? = null
    var playbackRestoreReady = false
    var playbackRestoreRefreshFinished = false
    var playbackRestoreReveal: RecordingEntity? = null
    var selectionEffect: Job? = null
    var visibleEffect: Job? = null
    var waveformCatalogReady = false
    /**
     * Both finalizeDeletions (one target per call) and handOffPendingDeletions (all pending
     * targets at once) submit through this function.
     */
    val submitBackgroundDeletion: (Context, List<RecordingEntity>) -> Deferred<RecordingDeletionBatchResult> =
        RecordingRepository::deleteInBackground
    /**
     * The first collector in init mirrors this into playingRecording.
     */
    val playbackState: StateFlow<RecordingPlaybackState> = RecordingPlayback.state
    val refreshRecordings: suspend (Context) -> List<RecordingEntity> = RecordingRepository::refresh
    /**
     * Returns whether the system deletion prompt is required; deleteRecordings treats a thrown
     * non-cancellation exception as no prompt needed.
     */
    val planDeletion: suspend (Context, List<RecordingEntity>) -> Boolean = RecordingDeletionConsent::planDeletion
    /**
     * The returned Deferred is not awaited here.
     */
    val enqueueDeletionPrompt: (List<RecordingEntity>) -> Deferred<*> = RecordingDeletionConsent::enqueueImmediate

    // Child of the caller's job, so closing this controller never cancels the parent.
    val scope = CoroutineScope(scope.coroutineContext + Job(scope.coroutineContext[Job]))
    /**
     * The delivery always runs on the main looper, whichever thread called invalidate.
     */
    val main = Handler(Looper.getMainLooper())
    /**
     * Replaceable; close and removeLifecycle read the callbacks of whatever input is current at
     * that moment.
     */
    var input: NativeLibraryInput = input
    /**
     * Recomputes visible rows only when they are dirty and the screen is active, so an inactive
     * screen still publishes but never reports rows. For example, deleting one of three recordings
     * adds it to pendingDeletions, which marks the rows dirty, and the next delivery reports the
     * other two.
     */
    val delivery = Runnable {
        deliveryPosted = false
        if (closed) return@Runnable
        if (visibleDirty && this.input.active) {
            visibleDirty = false
            val visible = actionableCatalogRows(recordings)
            if (visible != lastVisible) {
                lastVisible = visible
                this.input.callbacks.onVisibleRecordingsChanged(visible)
            }
        }
        publish()
    }
    /**
     * Starts true so the first active delivery reports the initial rows.
     */
    var visibleDirty = true
    /**
     * The initial snapshot goes through librarySnapshotWithoutWaveformTrust; each later
     * assignment, even of an equal list, marks visible rows dirty.
     */
    var recordings: List<RecordingEntity> by observed(
        librarySnapshotWithoutWaveformTrust(input.initialRecordings),
        ::visibleChanged,
    )
    var isRefreshing: Boolean by observed(false)
    var hasLoaded: Boolean by observed(false)
    /**
     * Flipping the failure state also marks the pending-save section dirty, not only republishes.
     */
    var loadFailed: Boolean by observed(false, ::pendingSaveSectionChanged)
    /**
     * refresh bumps the revision, and isCurrent rejects results from older generations; the
     * callback drives isRefreshing.
     */
    val refreshGeneration = RefreshGeneration { refreshing: Boolean -> isRefreshing = refreshing }
    /**
     * Selection changes only republish. Pending-deletion changes also mark visible rows dirty,
     * because actionableCatalogRows filters pending deletions out.
     */
    val selectedIds = ObservedRecordingMap(::invalidate)
    val pendingDeletions = ObservedRecordingMap(::visibleChanged)
    /**
     * Values are recording ids; isLocallyBusy scans the values, so a recording is busy while any
     * owner key maps to it.
     */
    val localTrimBusyOwners = LinkedHashMap<String, String>()
    /**
     * Its phase and revision decide whether an Undo deadline or background commit is still the
     * current one.
     */
    val deletionState = LibraryDeletionState()
    /**
     * True while planDeletion runs. deleteRecordings refuses new deletions during it, and
     * offerDeletionUndo uses it to turn publication failures into notices.
     */
    var checkingDeletionConsent: Boolean by observed(false)
    /**
     * True after planDeletion asks for a prompt; it blocks new deletions and keeps
     * offerDeletionUndo from starting the Undo deadline.
     */
    var awaitingDeletionPrompt: Boolean by observed(false)
    /**
     * Holds the accepted targets of a deletion that needed the consent check.
     */
    var deletionPlaybackTargets: List<RecordingEntity> = emptyList()
    var renameRecording: RecordingEntity? by observed<RecordingEntity?>(null)
    var infoRecording: RecordingEntity? by observed<RecordingEntity?>(null)
    var expandedRecordingOwner: InlinePlaybackRowOwner? by observed<InlinePlaybackRowOwner?>(null)
    /**
     * Seeded only when the screen is active and something is already playing.
     */
    var openingPlayback: RecordingPlaybackState? =
        playbackState.value.let { if (input.active && it.playing) it else null }
    /**
     * Seeded from the current playback state, then kept in step by the collector in init.
     */
    var playingRecording: RecordingEntity? =
        playbackState.value.let { if (it.playing) it.recording else null }
    var trimRequestRecordingId: String? by observed<String?>(null)
    var undoNotice: NativeLibraryUndoNotice? by observed<NativeLibraryUndoNotice?>(null)
    /**
     * One-element arrays act as mutable boxes; deletionJob holds the Undo deadline or is cleared
     * when a consent check or hand-off starts.
     */
    val deletionJob = arrayOfNulls<Job>(1)
    val backgroundDeletionReceipt = arrayOfNulls<Deferred<RecordingDeletionBatchResult>>(1)
    val shareJob = arrayOfNulls<Job>(1)
    /**
     * retireShareRequest increments this, so any older share delivery sees a generation that no
     * longer matches.
     */
    val shareGeneration = intArrayOf(0)
    val shareDelivery = arrayOfNulls<RecordingOpenResultDelivery>(1)
    /**
     * Given this.scope; its gate is open until the controller closes.
     */
    val refreshQueue = LibraryRefreshQueue(this.scope) { !closed }
    /**
     * False until the first frame; refresh calls before then only record the spinner wish in
     * deferredRefreshSpinner, which the frame coroutine replays once.
     */
    val firstRefreshReady = booleanArrayOf(false)
    val deferredRefreshSpinner = booleanArrayOf(false)
    var contextMenuRecordingId: String? by observed<String?>(null)
    /**
     * Mirrored from recordingMutations.activeIds; deleteRecordings checks
     * recordingMutations.isActive directly rather than this copy.
     */
    var activeMutationRecordingIds: Set<String> = emptySet()
    /**
     * Removed from RecordingDeletionConsent.playbackRoutes under a lock on close and on
     * finishPlaybackRequest; refresh compares its proof generation and request token before
     * applying results.
     */
    val playbackRoute = RecordingPlaybackRoute()
    /**
     * Captured at construction; a ViewTreeObserver can stop being alive, so close falls back to
     * the view's current one.
     */
    val focusObserver: ViewTreeObserver = hostView.viewTreeObserver
    /**
     * Any window focus change republishes, since navigationAllowed depends on hasWindowFocus.
     */
    val focusListener = ViewTreeObserver.OnWindowFocusChangeListener { invalidate() }
    var lastListItems: List<LibraryListItem> = emptyList()
    var finishedListItems: List<LibraryListItem> = emptyList()
    var dateHeadersDirty = true
    var visibleRecordingIdentities: Map<String, LibraryRecordingSourceIdentity> = emptyMap()
    /**
     * Seeded from the current save-job state; the collector in init keeps it and
     * pendingOutputIdentities in step.
     */
    var pendingSaves: List<PendingSave> = DurableSaveJobs.state.value
    var pendingOutputIdentities = pendingSaveOutputIdentities(pendingSaves)
    /**
     * Set whenever pending saves, their readiness or loadFailed change.
     */
    var pendingItemsDirty = true
    var saveJobsReadiness: DurableSaveJobs.Readiness = DurableSaveJobs.readiness.value
    var initialEffect: Job? = null
    var activeEffect: Job? = null

    init {
        val initialRecordings = input.initialRecordings
        val active = input.active
        // Registered before anything else so focus changes during setup still republish.
        focusObserver.addOnWindowFocusChangeListener(focusListener)
        // Uses the active flag as it is at construction; the observer keeps that value.
        installLifecycle(active)
        this.scope.launch {
            // Each playback emission replaces playingRecording and republishes.
            playbackState.collect { state ->
                playingRecording = if (state.playing) state.recording else null
                invalidate()
            }
        }
        this.scope.launch {
            // Save-job changes refresh the cached output identities and mark the pending-save
            // section dirty; a job that leaves the list, or is hidden once published, reloads the
            // catalog, so what it wrote is listed.
            DurableSaveJobs.state.collect { saves ->
                val left = pendingSaves.any { old -> !old.suppressed && saves.none { it.id == old.id && !it.suppressed } }
                pendingSaves = saves
                pendingOutputIdentities = pendingSaveOutputIdentities(saves)
                pendingSaveSectionChanged()
                if (left) refresh(showSpinner = false)
            }
        }
        this.scope.launch {
            DurableSaveJobs.readiness.collect { readiness ->
                saveJobsReadiness = readiness
                pendingSaveSectionChanged()
            }
        }
        this.scope.launch {
            // Mutation ids feed the screen's busy state; each change republishes.
            recordingMutations.activeIds.collect { ids ->
                activeMutationRecordingIds = ids
                invalidate()
            }
        }
        this.scope.launch {
            // Refreshes requested before the first frame are replayed once it arrives.
            frames.withFrameNanos { }
            // From here on, refresh runs its query instead of deferring.
            firstRefreshReady[0] = true
            // Replays at most one deferred refresh, with the spinner if any early call asked for
            // it.
            val spinner = deferredRefreshSpinner[0]
            deferredRefreshSpinner[0] = false
            refresh(showSpinner = spinner)
        }
        initialEffect?.cancel()
        // The spinner is shown only when there are no initial recordings; if the first frame has
        // not arrived, this call only records that wish for the frame coroutine.
        initialEffect = this.scope.launch {
            refresh(showSpinner = initialRecordings.isEmpty())
        }
        activeEffect?.cancel()
        activeEffect = this.scope.launch {
            // Reports the selection state only for an active screen.
            if (active) syncSelectionActive()
        }
        // undoNotice is still null here, so this always reports that no Undo notice is visible.
        this.input.callbacks.onUndoVisibleChange(active && undoNotice != null)
        // Schedules the first delivery.
        invalidate()
    }

    /**
     * Delegates.observable calls onChange on every write, including writes of an equal value.
     */
    fun <T> observed(initial: T, onChange: () -> Unit = ::invalidate): ReadWriteProperty<Any?, T> =
        Delegates.observable(initial) { _, _, _ -> onChange() }

    fun visibleChanged() {
        visibleDirty = true
        invalidate()
    }

    fun pendingSaveSectionChanged() {
        pendingItemsDirty = true
        invalidate()
    }

    /**
     * Reads the live save-job state instead of pendingOutputIdentities. For example, with rows A,
     * B, C, where B is pending deletion and C is owned by a pending save, the result is [A].
     */
    fun actionableCatalogRows(recordings: List<RecordingEntity>): ArrayList<RecordingEntity> {
        val pendingOutputs = pendingSaveOutputIdentities(DurableSaveJobs.state.value)
        return recordings.filterTo(ArrayList()) {
            !pendingDeletions.containsKey(it.id) && !it.recordingOwnedByPendingSave(pendingOutputs)
        }
    }

    fun cancelPlaybackRestore() {
        openingPlayback = null
        playbackRestoreCatalog = null
        playbackRestoreReveal = null
    }

    fun clearSelection() {
        selectedIds.clear()
        syncSelectionActive()
    }

    /** Clears the Undo notice; a non-null [window] only clears that notice. */
    fun clearUndoNotice(window: Long?) {
        // A non-null window that does not match the current notice, or any window when no notice
        // exists, leaves everything unchanged; null always clears.
        if (window != null && undoNotice?.window != window) return
        undoNotice = null
        input.callbacks.onUndoVisibleChange(false)
    }

    override fun close() {
        // Makes close idempotent; later calls do nothing.
        if (closed) return
        closed = true
        // Same lock as finishPlaybackRequest uses for the shared route set.
        synchronized(RecordingDeletionConsent) {
            RecordingDeletionConsent.playbackRoutes.remove(playbackRoute)
        }
        playbackRoute.clear()
        // Dropped first so no playback callback reaches a closed controller.
        beforeRequestedPlayback = null
        playbackRequestFinished = null
        // Every step runs; the first failure is rethrown with later ones suppressed.
        var firstFailure: Throwable? = null
        // The identity check avoids adding a throwable as suppressed to itself, which
        // addSuppressed rejects.
        fun cleanup(block: () -> Unit) {
            try {
                block()
            } catch (cleanupFailure: Throwable) {
                if (firstFailure == null) {
                    firstFailure = cleanupFailure
                } else if (cleanupFailure !== firstFailure) {
                    firstFailure?.addSuppressed(cleanupFailure)
                }
            }
        }
        // With an active input this may hand pending deletions to a background commit before the
        // scope is cancelled.
        cleanup { removeLifecycle(input.active, input.callbacks) }
        cleanup { input.callbacks.onUndoVisibleChange(false) }
        cleanup {
            // Prefer the observer the listener was added to; if it died, try the view's current
            // one, and skip removal when neither is alive.
            val observer = if (focusObserver.isAlive) {
                focusObserver
            } else {
                hostView.viewTreeObserver
            }
            if (observer.isAlive) observer.removeOnWindowFocusChangeListener(focusListener)
        }
        // Reports a failure for an in-flight share instead of dropping it silently.
        cleanup { retireShareRequest(report = true) }
        cleanup { input.callbacks.onSelectionActiveChange(false) }
        cleanup { input.callbacks.onExpandedRecordingActiveChange(false) }
        // Cancels every collector, refresh, deadline and consent coroutine launched here; the
        // parent job is untouched.
        cleanup { scope.cancel() }
        cleanup { main.removeCallbacks(delivery) }
        // Reset so the flag matches the removed Runnable.
        deliveryPosted = false
        firstFailure?.let { throw it }
    }

    fun deleteRecordings(targets: List<RecordingEntity>) {
        if (
            closed || checkingDeletionConsent || awaitingDeletionPrompt ||
            !deletionState.acceptsDeletions
        ) return

        // One busy target refuses the whole request: a local trim save, an active mutation or a
        // pending save owning it.
        val anyTargetBusy = targets.any {
            isLocallyBusy(it.id) ||
                recordingMutations.isActive(it.id) ||
                pendingSaveOwns(it)
        }
        if (anyTargetBusy) return
        // Recordings already waiting for Undo are ignored, and nothing happens if none remain.
        val acceptedTargets = targets.filter { !pendingDeletions.containsKey(it.id) }
        if (acceptedTargets.isEmpty()) return

        // From Android 11 on, MediaStore rows may need the user's consent to delete.
        val providerDeletionNeedsConsent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            acceptedTargets.any {
                it.storageType == RecordingStorageType.MEDIA_STORE
            }
        // Any restore is cancelled and playback of each target is stopped before its row
        // disappears.
        cancelPlaybackRestore()
        acceptedTargets.forEach { RecordingPlayback.stop(it) }
        if (!providerDeletionNeedsConsent) {
            // No consent needed: pending rows and the Undo notice appear at once, and the 5 s
            // deadline starts.
            offerDeletionUndo(acceptedTargets)
        } else {
            deletionPlaybackTargets = acceptedTargets
            checkingDeletionConsent = true
            leftDuringDeletionCheck = false
            // An earlier Undo deadline is cancelled so it cannot finalize while consent is being
            // checked.
            deletionJob[0]?.cancel()
            deletionJob[0] = null
            val applicationContext = context.applicationContext
            // UNDISPATCHED runs planDeletion in this call until its first suspension.
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                val promptRequired = try {
                    planDeletion(applicationContext, acceptedTargets)
                } catch (failure: CancellationException) {
                    throw failure
                } catch (failure: Exception) {
                    false
                }
                if (closed) return@launch
                // Set before offerDeletionUndo so the Undo deadline is not started while a prompt
                // is pending.
                awaitingDeletionPrompt = promptRequired
                offerDeletionUndo(acceptedTargets)
                // Cleared only after offerDeletionUndo, so its publication failures still become
                // notices rather than exceptions.
                checkingDeletionConsent = false
                if (promptRequired) {
                    // If the screen was left during the check, the deletions go straight to a
                    // background commit instead of a prompt.
                    if (leftDuringDeletionCheck) {
                        handOffPendingDeletions()
                    } else {
                        enqueueDeletionPrompt(acceptedTargets)
                    }
                }
                leftDuringDeletionCheck = false
            }
        }

        // Runs at once on both paths, even while the consent coroutine is still suspended: the
        // removed expanded row, the selection and the context menu are cleared.
        if (!closed) {
            val removedExpandedRecording = acceptedTargets.any {
                it.id == expandedRecordingOwner?.recordingId
            }
            if (removedExpandedRecording) {
                setExpandedRecording(null, userDismissed = true)
            }
            clearSelection()
            contextMenuRecordingId = null
        }
    }

    fun expandedTrimSaveInFlight(): Boolean {
        // True only when the expanded row's recording has a local trim save running.
        val recordingId = expandedRecordingOwner?.recordingId
        return recordingId != null && isLocallyBusy(recordingId)
    }

    suspend fun finalizeDeletions() {
        // Snapshot of all recordings waiting for Undo when the deadline expired.
        val targets = pendingDeletions.values.toList()
        if (targets.isEmpty()) return
        // New generation, so refreshes already in flight discard their results.
        val generation = refreshGeneration.invalidate()
        var removedCount = 0
        var detachedCount = 0
        var failed = false
        var failureMessage = ""
        val deletedIds = ArrayList<String>()
        // Deletion must finish even if the caller is cancelled meanwhile.
        withContext(NonCancellable) {
            for (target in targets) {
                try {
                    // One target per submission; single throws unless exactly one outcome matches
                    // the id, and that counts as a failure.
                    val result = submitBackgroundDeletion(context, listOf(target)).await()
                    val outcome = result.outcomes.single { it.id == target.id }
                    // Both removal kinds count as success; any other disposition marks the batch
                    // failed.
                    when (outcome.kind) {
                        DeletionDispositionKind.REMOVED_COMPLETELY -> {
                            removedCount++
                            deletedIds += target.id
                        }
                        DeletionDispositionKind.REMOVED_MEDIASTORE_MEMBERSHIP -> {
                            detachedCount++
                            deletedIds += target.id
                        }
                        else -> {
                            failed = true
                            // Names the kept recording and says why it stayed.
                            failureMessage = recordingDeletionBatchFailureMessage(context, listOf(target), result)
                        }
                    }
                } catch (failure: Exception) {
                    failed = true
                    failureMessage = failure.message.orEmpty()
                }
            }
        }
        // The targets are settled either way: a kept recording is listed again.
        releaseCompletedForegroundDeletionTargets(pendingDeletions, targets)
        // For example, three targets with two removed and one other outcome is incomplete.
        val incomplete = failed || removedCount + detachedCount < targets.size
        try {
            // An incomplete deletion needs a full rescan; otherwise the known catalog suffices.
            val catalog = if (incomplete) {
                RecordingRepository.refresh(context)
            } else {
                librarySnapshotWithoutWaveformTrust(RecordingRepository.listKnown(context))
            }
            // The catalog is applied only if no refresh or hand-off took a newer generation
            // meanwhile.
            if (refreshGeneration.isCurrent(generation)) {
                var updated = catalog
                if (!incomplete && input.active) {
                    // Keep waveform caches that are still valid for the same audio.
                    val current = recordings.associateBy { it.id }
                    updated = catalog.map { recording ->
                        val cached = current[recording.id]
                        if (cached != null) {
                            val waveformRevision = cached.waveformRevision
                            // The cached waveform is kept only if it has a revision, the recording
                            // is not missing, the revision matches the one recomputed for the new
                            // entry, and the cache validates.
                            if (
                                waveformRevision.isNotEmpty() &&
                                recording.missingSinceMillis == null &&
                                waveformRevision == recordingWaveformRevision(recording) &&
                                isValidRecordingWaveformCache(cached, cached.waveformData, waveformRevision)
                            ) {
                                return@map recording.copy(
                                    waveformData = cached.waveformData,
                                    waveformRevision = cached.waveformRevision,
                                )
                            }
                        }
                        recording
                    }
                }
                // Assigning marks visible rows dirty, so the deleted rows leave the reported list.
                recordings = updated
                // A full rescan counts as a successful load.
                if (incomplete) {
                    hasLoaded = true
                    loadFailed = false
                } else if (!hasLoaded) {
                    // The known catalog was used but nothing had loaded yet, so a silent refresh
                    // follows.
                    refresh(showSpinner = false)
                }
            }
        } catch (failure: CancellationException) {
            // Cancellation while reloading still reports failed deletions before propagating.
            if (incomplete) AppFeedbackCenter.post(failureMessage, FeedbackTone.ERROR)
            throw failure
        } catch (failure: Exception) {
            if (refreshGeneration.isCurrent(generation)) {
                failed = true
                val message = actionableErrorMessage(
                    context,
                    context.resources.getString(R.string.delete_error_catalog),
                    failure,
                )
                // An incomplete deletion keeps its own message and appends the catalog error on a
                // new line.
                failureMessage = if (incomplete) failureMessage + "\n" + message else message
                hasLoaded = false
                loadFailed = true
            }
        }

        // Reports once whenever a target was not removed or the catalog reload failed.
        if (failed || removedCount + detachedCount < targets.size) {
            if (input.active) {
                showPassiveNotice(failureMessage)
            } else {
                AppFeedbackCenter.post(failureMessage, FeedbackTone.ERROR)
            }
        }
    }

    fun finishPlaybackRequest(recording: RecordingEntity?) {
        synchronized(RecordingDeletionConsent) {
            RecordingDeletionConsent.playbackRoutes.remove(playbackRoute)
        }
        playbackRoute.clear()
        beforeRequestedPlayback = null
        // Taken and nulled before invoking, so a re-entrant call cannot run it twice.
        val finished = playbackRequestFinished
        playbackRequestFinished = null
        finished?.invoke(recording)
    }

    fun handOffPendingDeletions() {
        // Nothing to hand off, or a commit already owns the pending deletions.
        if (pendingDeletions.isEmpty() ||
            deletionState.phase == LibraryDeletionState.Phase.BACKGROUND_COMMIT ||
            deletionState.phase == LibraryDeletionState.Phase.FOREGROUND_COMMIT
        ) return
        deletionState.phase = LibraryDeletionState.Phase.BACKGROUND_COMMIT
        // Captured so the completion only applies if no later deletion changed the revision.
        val revision = deletionState.revision
        // Invalidates in-flight refreshes so they cannot bring deleted rows back.
        refreshGeneration.invalidate()
        // Cancels the Undo deadline so finalizeDeletions does not also run.
        deletionJob[0]?.cancel()
        deletionJob[0] = null
        val accepted = pendingDeletions.values.toList()
        val receipt = submitBackgroundDeletion(context, accepted)
        // Stored so the completion can check, by identity, that no newer hand-off replaced it.
        backgroundDeletionReceipt[0] = receipt
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                receipt.await()
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                // A failed receipt shows a notice, yet the pending rows are still cleared below if
                // the commit is still current.
                showPassiveNotice(
                    actionableErrorMessage(
                        context,
                        context.resources.getString(R.string.delete_error_catalog),
                        failure,
                    ),
                )
            }
            if (deletionState.phase == LibraryDeletionState.Phase.BACKGROUND_COMMIT &&
                deletionState.revision == revision &&
                backgroundDeletionReceipt[0] === receipt
            ) {
                backgroundDeletionReceipt[0] = null
                // Pending rows are dropped and a silent refresh reloads the catalog.
                accepted.forEach { pendingDeletions.remove(it.id) }
                refresh(showSpinner = false)
            }
        }
        invalidate()
    }

    fun installLifecycle(active: Boolean) {
        if (closed) return
        // addObserver replays earlier lifecycle events synchronously; ignore those.
        var installed = false
        val added = LifecycleEventObserver { _, event ->
            if (!installed) return@LifecycleEventObserver
            // Only a resume of a screen that was active at install time refreshes, and it asks to
            // retry failed or startup-discovered saves.
            if (event == Lifecycle.Event.ON_RESUME && active) {
                refresh(showSpinner = false, removeCompletedOutputConflict = true)
            }
            invalidate()
        }
        installedLifecycle = added
        lifecycleOwner.lifecycle.addObserver(added)
        // Set after addObserver returns, so only live events after installation are handled.
        installed = true
    }

    fun invalidate() {
        // Coalesces calls: while a delivery is queued, further calls add nothing.
        if (closed || deliveryPosted) return
        deliveryPosted = true
        main.post(delivery)
    }

    fun isLocallyBusy(id: String): Boolean = localTrimBusyOwners.values.contains(id)

    fun longClick(recording: RecordingEntity) {
        val id = recording.id
        if (
            renameRecording != null || infoRecording != null ||
            isLocallyBusy(id) || pendingSaveOwns(recording)
        ) return
        // In selection mode a long press toggles the row; otherwise it opens the context menu for
        // it.
        if (selectedIds.isNotEmpty()) {
            toggleSelection(recording)
        } else {
            contextMenuRecordingId = id
        }
    }

    fun navigationAllowed(): Boolean {
        // Requires an active input, a RESUMED lifecycle, and a host view that is attached, shown
        // and focused.
        if (input.active && lifecycleOwner.lifecycle.currentState >= Lifecycle.State.RESUMED) {
            val host: View = hostView
            if (host.isAttachedToWindow && host.isShown && host.hasWindowFocus()) {
                return true
            }
        }
        return false
    }

    fun offerDeletionUndo(targets: List<RecordingEntity>) {
        if (deletionState.acceptsDeletions.not()) return
        deletionState.phase = LibraryDeletionState.Phase.UNDO
        // For example, revision 3 becomes 4, and both the notice window and the deadline carry 4.
        val revision = ++deletionState.revision
        // Merges into any deletions already waiting, so one notice covers all of them.
        for (target in targets) {
            pendingDeletions[target.id] = target
        }
        // The count includes earlier pending rows: two pending plus one new gives the plural form
        // with 3.
        val deletedCount = pendingDeletions.size
        val message = if (deletedCount == 1) {
            context.resources.getString(R.string.recording_deleted)
        } else {
            context.resources.getQuantityString(R.plurals.recordings_deleted, deletedCount, deletedCount)
        }
        undoNotice = NativeLibraryUndoNotice(revision, message)
        // While the deletion prompt is pending, the Undo deadline must not run.
        if (!awaitingDeletionPrompt) startUndoDeadline(revision)
        try {
            // Reported immediately instead of waiting for the coalesced delivery.
            input.callbacks.onVisibleRecordingsChanged(actionableCatalogRows(recordings))
            // Shown only if the notice is still this revision's one.
            if (!closed && undoNotice?.window == revision) {
                input.callbacks.onUndoVisibleChange(input.active)
            }
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            // Outside a consent check a publication failure propagates; during one it is recorded
            // and shown as a notice.
            if (!checkingDeletionConsent) throw failure
            RecordingIncidentStore.recordUnexpectedErrorInBackground(context, "Library Undo publication", failure)
            showPassiveNotice(
                actionableErrorMessage(
                    context,
                    context.resources.getString(R.string.delete_error_catalog),
                    failure,
                ),
            )
        }
    }

    fun reconcileSelection(byId: LinkedHashMap<String, RecordingEntity>) {
        // Iterates a copy of the keys because entries are removed inside the loop.
        for (id in selectedIds.keys.toList()) {
            val selected = selectedIds[id]
            val current = byId[id]
            // Kept when the id still names the same action target, swapped for the newer instance;
            // otherwise dropped from the selection.
            if (selected != null && current != null && sameRecordingActionTarget(selected, current)) {
                if (selected != current) selectedIds[id] = current
                continue
            }
            selectedIds.remove(id)
        }
        syncSelectionActive()
    }

    fun reconcileTransientRecordings(
        previous: LinkedHashMap<String, RecordingEntity>,
        current: LinkedHashMap<String, RecordingEntity>,
    ) {
        // Keeps an id only while it still names the same recording in both catalogs.
        fun retainId(id: String?): String? {
            if (id != null) {
                val before = previous[id]
                if (before != null) {
                    val after = current[id]
                    if (after != null && sameRecordingActionTarget(before, after)) return id
                }
            }
            return null
        }
        contextMenuRecordingId = retainId(contextMenuRecordingId)
        // Rename and info dialogs follow the newer instance of their recording, or close if it
        // changed identity.
        renameRecording = renameRecording?.let { rename ->
            current[rename.id]?.takeIf { sameRecordingActionTarget(rename, it) }
        }
        infoRecording = infoRecording?.let { info ->
            current[info.id]?.takeIf { sameRecordingActionTarget(info, it) }
        }
        val expandedId = retainId(expandedRecordingOwner?.recordingId)
        // Not user-dismissed, so any playback restore survives; the expanded-state callback is
        // reported either way.
        setExpandedRecording(expandedId, false)
        val trimId = retainId(trimRequestRecordingId)
        // A trim request survives only for the row that is still expanded.
        trimRequestRecordingId = if (trimId != null && trimId == expandedId) trimId else null
    }

    fun refresh(
        showSpinner: Boolean = true,
        removeCompletedOutputConflict: Boolean = false,
    ) {
        // An inactive screen does nothing, not even spinner state.
        if (!input.active) return
        val readiness = DurableSaveJobs.readiness.value
        val saves = DurableSaveJobs.state.value
        // For example, a FAILED save, or a QUEUED save found at startup, triggers recovery when
        // the conflict flag is set.
        val retryFailedOutput = removeCompletedOutputConflict &&
            saves.any {
                it.phase == SavePhase.FAILED ||
                    (it.phase == SavePhase.QUEUED && it.startupDiscovered)
            }
        if (!readiness.loaded || readiness.recoveryFailure != null || retryFailedOutput) {
            // The request is read under the lock but invoked outside it.
            val recoveryRequest = synchronized(DurableSaveJobs) { DurableSaveJobs.recoveryRequest }
            recoveryRequest?.invoke()
        }
        if (!firstRefreshReady[0]) {
            if (showSpinner) isRefreshing = true
            // Spinner wishes accumulate until the first frame replays them once.
            deferredRefreshSpinner[0] = deferredRefreshSpinner[0] || showSpinner
            return
        }
        refreshGeneration.revision += 1L
        if (showSpinner) refreshGeneration.onRefreshingChange(true)
        val generation = refreshGeneration.revision
        val playbackProofGeneration = playbackRoute.proofGeneration
        // The token of the current playback request unless deletion consent holds it; when set,
        // the result applies only if that same request is still current.
        val excludedRequestToken = playbackRoute.request
            ?.takeUnless { RecordingDeletionConsent.holdsPlayback(it) }
            ?.token
        loadFailed = false
        refreshQueue.request {
            try {
                val listed = refreshRecordings(context)
                // Discards the result if closed, superseded, or the playback route moved on during
                // the query.
                if (
                    !closed &&
                    refreshGeneration.isCurrent(generation) &&
                    playbackProofGeneration == playbackRoute.proofGeneration &&
                    (excludedRequestToken == null || playbackRoute.request?.token == excludedRequestToken)
                ) {
                    recordings = listed
                    hasLoaded = true
                    loadFailed = false
                    // A loaded catalog lets expanded rows read their waveforms.
                    waveformCatalogReady = true
                    // A saved-recording notification's request opens its recording expanded, then ends.
                    if (excludedRequestToken != null) {
                        val requested = listed.firstOrNull { playbackRoute.request?.matches(it) == true }
                        if (requested != null) {
                            beforeRequestedPlayback?.invoke()
                            setExpandedRecording(requested.id, false)
                        }
                        finishPlaybackRequest(requested)
                    }
                }
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                if (!closed && refreshGeneration.isCurrent(generation)) {
                    hasLoaded = false
                    loadFailed = true
                }
            } finally {
                // The latest refresh clears the spinner, whichever refresh turned it on; a
                // replaced one leaves that to its successor.
                if (refreshGeneration.isCurrent(generation)) {
                    isRefreshing = false
                }
            }
        }
    }

    fun removeLifecycle(
        active: Boolean,
        callbacks: NativeLibraryCallbacks,
    ) {
        val observer = installedLifecycle
        // Nulled before removal so a second call finds nothing to remove.
        installedLifecycle = null
        var firstFailure: Throwable? = null
        fun cleanup(block: () -> Unit) {
            try {
                block()
            } catch (cleanupFailure: Throwable) {
                if (firstFailure == null) {
                    firstFailure = cleanupFailure
                } else if (cleanupFailure !== firstFailure) {
                    firstFailure?.addSuppressed(cleanupFailure)
                }
            }
        }
        observer?.let {
            cleanup { lifecycleOwner.lifecycle.removeObserver(it) }
        }
        if (active) {
            cleanup { clearUndoNotice(null) }
            // Stops the Undo deadline so the foreground finalize does not race the hand-off below.
            cleanup { deletionJob[0]?.cancel() }
            cleanup {
                if (checkingDeletionConsent) {
                    // The consent check hands the deletions off once it finishes.
                    leftDuringDeletionCheck = true
                } else {
                    handOffPendingDeletions()
                }
            }
            // Asks the parent to refresh once this screen is left.
            cleanup { callbacks.onParentRefreshRequested() }
        }
        firstFailure?.let { throw it }
    }

    fun retireShareRequest(report: Boolean) {
        // Bumping first makes the older delivery's generation check fail.
        shareGeneration[0]++
        shareJob[0]?.cancel()
        shareJob[0] = null
        val delivery = shareDelivery[0]
        shareDelivery[0] = null
        // A delivery is retired and drained at most once.
        if (delivery != null && !delivery.retired) {
            delivery.reportFailureAfterRetirement = report
            delivery.retired = true
            delivery.drain()
        }
    }

    fun setExpandedRecording(id: String?, userDismissed: Boolean) {
        if (userDismissed) {
            cancelPlaybackRestore()
            automaticPlaybackOwner = null
        }
        // The same id keeps the existing owner object.
        val changed = expandedRecordingOwner?.recordingId != id
        if (changed) {
            expandedRecordingOwner = id?.let { InlinePlaybackRowOwner(it, false) }
        }
        if (id == null) trimRequestRecordingId = null
        // Reports active whenever an expanded row, rename or info dialog is open.
        input.callbacks.onExpandedRecordingActiveChange(
            id != null || renameRecording != null || infoRecording != null
        )
    }

    fun reportShareFailure(failure: Throwable? = null) {
        val message = context.resources.getString(R.string.share_recording_failed)
        showPassiveNotice(actionableErrorMessage(context, message, failure))
        if (navigationAllowed()) refresh(showSpinner = false)
    }

    fun shareRecordings(targets: List<RecordingEntity>) {
        if (targets.any { pendingSaveOwns(it) }) return
        if (targets.isEmpty()) return
        // Snapshot, so later selection changes do not alter what is shared.
        val selectionSnapshot = targets.toList()
        val shareTitle = context.resources.getString(
            if (selectionSnapshot.size == 1) R.string.share_recording_title else R.string.share_recordings_title
        )
        // Retiring bumps the generation, so the value captured next belongs to this request only.
        retireShareRequest(report = true)
        val generation = shareGeneration[0]
        // A var, so the lambdas below can refer to the delivery they are part of.
        var localDelivery: RecordingOpenResultDelivery? = null
        val delivery = RecordingOpenResultDelivery(
            { generation == shareGeneration[0] },
            { shareIntent: Intent ->
                context.startActivity(Intent.createChooser(shareIntent, shareTitle))
                clearSelection()
            },
            {},
            { if (shareDelivery[0] === localDelivery) shareDelivery[0] = null },
            { failure: Throwable? -> reportShareFailure(failure) },
            { _: Throwable? -> invalidate() },
        )
        localDelivery = delivery
        shareDelivery[0] = delivery
        shareJob[0] = scope.launch {
            // Checked again in case another request retired this one before the coroutine ran.
            if (generation == shareGeneration[0]) {
                shareRecordingsTask(kotlin.jvm.internal.Ref.ObjectRef<Any?>().apply { element = localDelivery }, generation, selectionSnapshot)
            }
        }
    }

    fun startUndoDeadline(revision: Long) {
        deletionJob[0]?.cancel()
        // For example, a second deletion 3 s in bumps the revision and cancels this job, so a
        // fresh window starts. The window clears its notice and finalizes only if the same
        // revision is still current.
        deletionJob[0] = scope.launch { deleteRecordingsUndoWindow(this@NativeLibraryController, revision) }
    }

    fun syncSelectionActive() {
        input.callbacks.onSelectionActiveChange(selectedIds.isNotEmpty())
    }

    fun toggleSelection(recording: RecordingEntity) {
        val id = recording.id
        // Refused while the expanded row's trim save runs or a pending save owns the row.
        if (expandedTrimSaveInFlight() || pendingSaveOwns(recording)) return
        cancelPlaybackRestore()
        if (selectedIds.containsKey(id)) selectedIds.remove(id) else selectedIds[id] = recording
        syncSelectionActive()
    }

    companion object {
        /**
         * Reads the live save-job state on every call.
         */
        fun pendingSaveOwns(recording: RecordingEntity): Boolean =
            recording.recordingOwnedByPendingSave(pendingSaveOutputIdentities(DurableSaveJobs.state.value))

        fun showPassiveNotice(message: String) {
            AppFeedbackCenter.post(message, FeedbackTone.ERROR)
        }
    }
}

/** The same catalogued object: one id, one storage place and one proven file identity. */
internal fun sameRecordingActionTarget(a: RecordingEntity, b: RecordingEntity): Boolean =
    a.id == b.id && a.storageType == b.storageType && a.directoryId == b.directoryId && a.fileIdentity == b.fileIdentity

@JvmName("recordingSameActionTarget")
internal fun RecordingEntity.sameRecordingActionTarget(other: RecordingEntity): Boolean = sameRecordingActionTarget(this, other)

/** The snapshot with each cached waveform dropped, so rows draw one only once it is re-verified. */
internal fun librarySnapshotWithoutWaveformTrust(recordings: List<RecordingEntity>): List<RecordingEntity> =
    recordings.map { if (it.waveformData.isEmpty() && it.waveformRevision.isEmpty()) it else it.copy(waveformData = "", waveformRevision = "") }
