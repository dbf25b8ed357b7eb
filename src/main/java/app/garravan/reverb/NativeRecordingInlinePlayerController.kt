/*
 * Runs one expandable inline player row for a saved recording. It has two modes: ordinary
 * playback, which follows the shared RecordingPlayback transport, and trim mode, which plays
 * ranges through a private TimelineAudioPreviewController. The outer controller keeps the latest
 * input and one Revision per recording identity, and replaces the Revision when that identity
 * changes. Each Revision holds the playback, scrub, trim and waveform state, and builds a
 * NativeInlinePlayerPresentation snapshot of that state for the UI. A lifecycle observer and a
 * collector on the shared playback state keep the Revision in step until it is closed.
 */
package app.garravan.reverb

import android.content.Context
import android.os.SystemClock
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.properties.Delegates
import kotlin.properties.ReadWriteProperty
import garravan.ui.common.PlaybackPositionAnchor
import garravan.ui.common.SpringFineSeekBinding
import garravan.ui.components.waveform.ProgressiveWaveformData
import garravan.ui.reverb.InlineFineSeekTarget
import garravan.ui.reverb.LibraryPlayerActions
import garravan.ui.reverb.LibraryPlayerUiState

/**
 * Owns at most one live Revision at a time. The row scope is the parent of each Revision's scope,
 * so cancelling the row also cancels waveform and state-collection work. The controller is closed
 * once through close(), which also closes the current Revision.
 */
class NativeRecordingInlinePlayerController(
    private val hostView: View,
    internal val appContext: Context,
    internal val lifecycleOwner: LifecycleOwner,
    private val rowScope: CoroutineScope,
    private val waveformIoDispatcher: CoroutineDispatcher,
    private val presentationChanged: () -> Unit,
) : AutoCloseable {

    /** A state cell; every write tells the row that its presentation may have changed. */
    private fun <T> observed(initial: T): ReadWriteProperty<Any?, T> =
        Delegates.observable(initial) { _, _, _ -> presentationChanged() }

    /**
     * Revision initializers and callbacks read this property, so bind must assign it before it
     * constructs a Revision.
     */
    lateinit var input: NativeInlinePlayerInput
        private set

    /**
     * The back-swipe values can be changed only inside this class. They are copied into the UI
     * state, and while a back swipe is active, trim gestures and boundary input are blocked.
     */
    var backActive: Boolean = false
        internal set
    var backProgress: Float = 0f
        internal set
    var backDirection: Float = 0f
        internal set
    /**
     * This property belongs to the controller rather than a Revision, so a save in progress stays
     * visible after bind swaps in a new Revision.
     */
    var trimSaving: Boolean by observed(false)
        internal set
    /** The receiver of the trim save in flight; its UI visibility follows the lifecycle. */
    val activeTrimReceiver = AtomicReference<InlineTrimResultReceiver?>(null)

    /**
     * This is null before the first bind and after close.
     */
    private var revision: Revision? = null
    /**
     * Set once and never cleared. The lifecycle observer and mayReadWaveform stop doing work once
     * it is true.
     */
    internal var closed = false

    fun bind(nextInput: NativeInlinePlayerInput) {
        // The input must be assigned before the Revision is constructed, because the
        // deferredWaveform initializer reads input.waveformReadAllowed and input.playbackOwner.
        input = nextInput
        val current = revision
        val key = playerKey(nextInput)

        // The same key means the same recording id, file identity, size, duration and last-seen
        // time. In that case the existing Revision keeps its state and is only re-synced to the
        // new input's screen and ownership flags.
        if (current != null && current.key == key) {
            current.bindExpansion()
            current.startWaveformIfAllowed()
            if (current.ownsPlaybackRow()) {
                current.adoptOrdinaryState()
            }
            current.reconcileTrimEffect()
            return
        }

        // The old Revision is closed first, so its lifecycle observer, preview player and
        // coroutines are gone before the new one starts observing and possibly auto-starting.
        current?.close()
        revision = Revision(nextInput.recording).also { revision ->
            revision.start()
        }
    }

    private fun playerKey(input: NativeInlinePlayerInput): String = input.recording.run {
        "$id|$fileIdentity|$sizeBytes|$durationMillis|$lastSeenAtMillis"
    }

    /** The current Revision's UI snapshot, or null before the first bind and after close. */
    fun presentation(): NativeInlinePlayerPresentation? = revision?.presentation()

    /** Back leaves trim mode first and reports false once nothing was left to undo. */
    fun leaveTrimModeForBack(): Boolean {
        val current = revision ?: return false
        if (!current.trimMode) return false
        current.leaveTrimMode()
        return true
    }

    override fun close() {
        if (closed) return
        closed = true
        revision?.close()
        revision = null
    }

    /**
     * Holds everything tied to one identity of a recording. It is created and started by bind, and
     * closed exactly once through the disposed guard.
     */
    inner class Revision(
        val recording: RecordingEntity,
    ) : AutoCloseable {
        private var autoEffect: Job? = null
        private var autoEffectInitialized = false
        private var autoEffectOwner: InlinePlaybackRowOwner? = null
        private var autoEffectPrepared = false
        private var autoEffectScreenActive = false
        /**
         * Holds the admission flag handed to the running deferred waveform build, so close can
         * revoke it. It is null when the build is not deferred.
         */
        private var deferredRead: AtomicReference<WaveformReadAdmission>? = null
        /**
         * Set first in close. Most entry points return early once it is true.
         */
        private var disposed = false
        /**
         * These three fields are the last published waveform and the array instances it was built
         * from, so presentation() only rebuilds ProgressiveWaveformData when something changes.
         */
        private var lastCoarse: FloatArray? = null
        private var lastDetail: FloatArray? = null
        private var lastWaveform: ProgressiveWaveformData? = null
        /**
         * The scrub authority this row holds on the shared transport while an ordinary scrub or
         * shuttle is in progress. finishOrdinaryScrub clears it.
         */
        var ordinaryScrubAuthority: RecordingScrubAuthority? = null
        private var presentationOrdinaryPrepared = false
        private var trimEffect: Job? = null
        private var trimEffectDuration = 0
        private var trimEffectInitialized = false
        private var trimEffectPrepared = false
        private var trimEffectRequested = false
        /**
         * Bumped by cancelPendingTrimStart. Preview callbacks capture the value at launch and act
         * only while it is unchanged.
         */
        private var trimStartGeneration = 0L
        /**
         * Makes sure the waveform build is launched at most once per Revision.
         */
        private var waveformStarted = false

        /**
         * The build is deferred when reading is disallowed, or when the playback owner reports
         * automaticRestore. For example, waveformReadAllowed false gives true, and allowed with
         * automaticRestore false gives false.
         */
        private val deferredWaveform = recording.takeIf { input.waveformReadAllowed }
            ?.let { input.playbackOwner?.automaticRestore == true } ?: true
        val key: String =
            "${recording.id}|${recording.fileIdentity}|${recording.sizeBytes}|${recording.durationMillis}|${recording.lastSeenAtMillis}"

        val playbackBookkeeping = InlinePlayerBookkeeping()
        /**
         * The scope's Job is a child of the row scope's Job. Cancelling it in close stops only
         * this Revision's coroutines, and cancelling the row scope stops them as well.
         */
        val revisionScope = CoroutineScope(rowScope.coroutineContext + Job(rowScope.coroutineContext[Job]))

        var prepared: Boolean by observed(false)
        var isPlaying: Boolean by observed(false)
        var trimPlaybackStarting: Boolean by observed(false)
        var currentPosition: Int by observed(0)
        private val trimClockIdentity = Any()
        private var trimClock: PlaybackPositionAnchor? by observed<PlaybackPositionAnchor?>(null)
        /**
         * The recording duration is clamped into the Int range and is never zero. For example, 0
         * ms becomes 1 and 3,000,000,000 ms becomes Int.MAX_VALUE.
         */
        var duration: Int by observed(recording.durationMillis.coerceIn(1L, Int.MAX_VALUE.toLong()).toInt())
        var isScrubbing: Boolean by observed(false)
        var trimMode: Boolean by observed(false)
        /** The outer controller's host view (its density sizes the trim touch slop). */
        val hostView: View get() = this@NativeRecordingInlinePlayerController.hostView
        var trimStartMillis: Int by observed(0)
        /**
         * The initial trim window covers the whole recording, ending at the duration computed just
         * above.
         */
        var trimEndMillis: Int by observed(duration)
        var trimError: String? by observed<String?>(null)
        var fineSeekTarget: InlineFineSeekTarget by observed(InlineFineSeekTarget.PLAYHEAD)
        /**
         * These are empty buffers with 96 coarse buckets and 512 detail buckets. The built counts
         * say how many leading entries are valid.
         */
        var coarseWaveform: FloatArray by observed(FloatArray(96))
        var coarseBuiltCount: Int by observed(0)
        var detailWaveform: FloatArray by observed(FloatArray(512))
        var detailBuiltCount: Int by observed(0)
        var waveformPass: RangeWaveformPass by observed(RangeWaveformPass.COARSE)
        /**
         * A deferred build starts out not loading. It only turns loading on once buildWaveform
         * actually runs.
         */
        var waveformLoading: Boolean by observed(!deferredWaveform)
        var waveformMorphStarted: Boolean by observed(false)

        /**
         * Failures during preview cleanup go to reportPlaybackCleanupFailure, which records them
         * and posts an error message.
         */
        val fineSeekPreviewController = TimelineAudioPreviewController(::reportPlaybackCleanupFailure)
        /**
         * Reacts to every lifecycle event. If this row still owns playback, it re-evaluates
         * auto-start and retries the waveform build. Otherwise it drops the pending auto-start and resume, pauses, and retries
         * the waveform build.
         */
        private val lifecycleObserver = LifecycleEventObserver { _, _ ->
            if (closed || disposed) return@LifecycleEventObserver
            if (ownsPlaybackRow()) {
                bindExpansion()
                startWaveformIfAllowed()
            } else {
                playbackBookkeeping.initialAutoStartPending = false
                playbackBookkeeping.revokeResume()
                pauseForLifecycle()
                startWaveformIfAllowed()
            }
        }
        /**
         * The target that a waveform drag edits. buildWaveform reads it through a lambda, so the
         * builder always sees the current value.
         */
        var waveformTarget = InlineFineSeekTarget.PLAYHEAD

        private val presentationActions = LibraryPlayerActions(
            ::beginWaveform,
            ::moveWaveform,
            ::finishWaveform,
            { target: InlineFineSeekTarget ->
                if (fineSeekTarget != target) {
                    // Changing the fine-seek target invalidates any pending preview start. If
                    // audio was playing, the preview restarts from the position that suits the new
                    // target.
                    cancelPendingTrimStart()
                    val wasPlaying = isPlaying
                    fineSeekTarget = target
                    if (wasPlaying) startCurrentRowPlayback(input.playbackOwner)
                }
            },
            ::editTrimBoundary,
            ::leaveTrimMode,
            ::saveTrim,
        )

        /**
         * The fine-seek callbacks are created once per Revision, so every presentation passes the
         * same function instances to SpringFineSeekBinding.
         */
        private val fineSeekTogglePlayback = ::toggleFineSeekPlayback
        /**
         * The resume flag is set only if the row was playing and, in ordinary mode, still holds a
         * current scrub authority. Trim mode always counts as current.
         */
        private val fineSeekInteractionStart = {
            val wasPlaying = isPlaying
            // The pull takes the scrub authority here, as a waveform drag does, so the pause below can act.
            if (!trimMode) beginOrdinaryScrub()
            isScrubbing = true
            pauseStartedMediaPlayer(true)
            playbackBookkeeping.resumeAfterScrub = wasPlaying && ordinaryScrubStillCurrent()
        }
        private val fineSeekBeginAdjust = ::beginInlineFineSeek
        /** Moves the fine-seek target (playhead or trim handle) by a committed travel in seconds. */
        private val fineSeekDrag = FineSeekDragHandler(this)
        /** Starts a waveform drag in trim mode on the handle nearest the touch. */
        private val scrubPresentation = ScrubPresentationAction(this)
        /** Moves the shuttle's preview to the committed position plus the travel not yet committed. */
        private val fineSeekShuttle = FineSeekUpdateShuttle(this)
        /**
         * Committed travel moves the row only while the authority is current. Once it is lost,
         * the seek is finished and the later resume is dropped.
         */
        private val fineSeekAdjust = { travelSeconds: Float, clockSeconds: Float ->
            if (ordinaryScrubStillCurrent()) {
                fineSeekDrag(travelSeconds, clockSeconds)
            }
            if (!ordinaryScrubStillCurrent()) {
                finishInlineSeek()
                playbackBookkeeping.resumeAfterScrub = false
            }
            Unit
        }
        private val fineSeekUpdateShuttle = ::updateInlineFineSeekShuttle
        /** Stops the shuttle's preview, then seeks to where the drag left the row. */
        private val fineSeekEndAdjust = FineSeekEndAdjust(this)
        private val fineSeekCancelAdjust = ::pauseForLifecycle
        private var presentationFineSeekTarget = InlineFineSeekTarget.PLAYHEAD
        private var presentationFineSeekKey = "$key:${InlineFineSeekTarget.PLAYHEAD}"

        /**
         * Builds a fresh UI snapshot from the Revision's state. In trim mode it reads local
         * fields; in ordinary mode it also reads RecordingPlayback.state for this recording.
         */
        fun presentation(): NativeInlinePlayerPresentation {
            val active = input.screenActive &&
                lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            val trimGesturesEnabled =
                active && prepared && trimMode && !trimSaving && !playbackBookkeeping.released &&
                    !isScrubbing && !playbackBookkeeping.fineSeekShuttleActive && !backActive
            // Kotlin binds && tighter than ||, so this reads as trimPlaybackStarting || (!trimMode
            // && (the shared transport is preparing this recording)).
            val trimPrepareBlocked = trimPlaybackStarting || !trimMode && RecordingPlayback.state.value.let {
                it.matches(recording) &&
                    recordingPlaybackPhase(it.playing, it.wantsPlayback) == RecordingPlaybackPhase.PREPARING
            }
            // No anchor is published while scrubbing or shuttling. Otherwise trim mode uses the
            // local trim clock, and ordinary mode uses the shared anchor only when it belongs to
            // this recording.
            val positionAnchor = if (isScrubbing || playbackBookkeeping.fineSeekShuttleActive) {
                null
            } else if (trimMode) {
                trimClock
            } else {
                RecordingPlayback.state.value.takeIf { it.matches(recording) }?.playbackAnchor
            }
            val timePreviewAvailable = if (trimMode) {
                prepared
            } else {
                RecordingPlayback.currentScrubKey(recording) != null
            }
            val uiState = LibraryPlayerUiState(
                recordingRevisionKey = key,
                prepared = prepared,
                isPlaying = isPlaying,
                durationMillis = duration,
                positionMillis = currentPosition,
                trimMode = trimMode,
                trimSaving = trimSaving,
                trimStartMillis = trimStartMillis,
                trimEndMillis = trimEndMillis,
                fineSeekTarget = fineSeekTarget,
                trimError = trimError,
                boundaryInputEnabled = trimGesturesEnabled,
                backGestureActive = backActive,
                backProgress = backProgress,
                backDirection = backDirection,
                preparing = trimPrepareBlocked,
                playbackAnchor = positionAnchor,
                playbackDisplayActive = active,
                seekReady = timePreviewAvailable,
            )
            val splineEnabled = (prepared || !trimMode) && !trimSaving
            val splinePlaying = isPlaying || trimPlaybackStarting
            // For example, a duration of 90,500 ms gives 90.5 seconds.
            val totalSeconds = duration.toFloat() / 1_000f
            val currentTarget = if (trimMode) fineSeekTarget else InlineFineSeekTarget.PLAYHEAD
            // The key changes only when the seek target (or ordinary readiness) changes.
            if (
                presentationFineSeekTarget != currentTarget ||
                (!trimMode && presentationOrdinaryPrepared != prepared)
            ) {
                // Example keys are "<key>:TRIM_START" in trim mode and "<key>:PLAYHEAD:true" in
                // ordinary mode.
                presentationFineSeekTarget = currentTarget
                presentationOrdinaryPrepared = prepared
                presentationFineSeekKey = if (trimMode) {
                    "$key:$currentTarget"
                } else {
                    "$key:$currentTarget:$prepared"
                }
            }
            val fineSeek = SpringFineSeekBinding(
                splineEnabled,
                splinePlaying,
                totalSeconds,
                presentationFineSeekKey,
                fineSeekTogglePlayback,
                fineSeekInteractionStart,
                fineSeekBeginAdjust,
                fineSeekAdjust,
                fineSeekUpdateShuttle,
                fineSeekEndAdjust,
                fineSeekCancelAdjust,
                null,
            )

            // The detail flag is on only once the builder has reached the detail pass, or the
            // cached detail was loaded.
            val active2 = waveformPass == RangeWaveformPass.DETAIL
            val existing = lastWaveform
            // The FloatArray != checks compare references. Writing into the same array in place
            // does not trigger a rebuild; only replacing an array or changing a count or the
            // detail flag does.
            if (existing == null || lastCoarse != coarseWaveform || lastDetail != detailWaveform ||
                existing.coarse.builtCount != coarseBuiltCount || existing.detail.builtCount != detailBuiltCount ||
                existing.detailAvailable != active2) {
                lastWaveform = ProgressiveWaveformData(
                    coarseWaveform, coarseBuiltCount, detailWaveform, detailBuiltCount, active2,
                )
                lastCoarse = coarseWaveform
                lastDetail = detailWaveform
            }
            return NativeInlinePlayerPresentation(
                state = uiState,
                actions = presentationActions,
                fineSeek = fineSeek,
                waveform = checkNotNull(lastWaveform),
                waveformLoading = waveformLoading,
                waveformMorphStarted = waveformMorphStarted,
            )
        }

        /**
         * The order here matters. Auto-start is first marked pending and then possibly cleared by
         * bindExpansion. Local state is copied before the lifecycle observer can react. The
         * waveform build is attempted last.
         */
        fun start() {
            playbackBookkeeping.released = false
            playbackBookkeeping.initialAutoStartPending = true
            adoptOrdinaryState()
            lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
            bindExpansion()
            // Re-copies the shared transport state on every emission until revisionScope is
            // cancelled in close.
            revisionScope.launch { RecordingPlayback.state.collect { adoptOrdinaryState(); reconcileTrimEffect() } }
            startWaveformIfAllowed()
        }

        /** A trim request enters trim mode once the player is ready: run again whenever requested, prepared or duration change. */
        fun reconcileTrimEffect() {
            val requested = input.trimRequested
            if (trimEffectInitialized && trimEffectRequested == requested && trimEffectPrepared == prepared && trimEffectDuration == duration) return
            trimEffectInitialized = true
            trimEffectRequested = requested
            trimEffectPrepared = prepared
            trimEffectDuration = duration
            trimEffect?.cancel()
            trimEffect = revisionScope.launch {
                reconcileEffectsRequested(requested, this@Revision, this@NativeRecordingInlinePlayerController, input.callbacks.onTrimRequestConsumed)
            }
        }

        /**
         * Inactive or non-owning rows lose their pending auto-start and resume and are paused.
         * Owning rows auto-start only outside trim mode, when trim is not requested and no save is
         * running; otherwise the owner's one-shot auto-start is consumed.
         */
        fun bindExpansion() {
            if (!input.screenActive || !ownsPlaybackRow()) {
                playbackBookkeeping.initialAutoStartPending = false
                playbackBookkeeping.revokeResume()
                pauseForLifecycle()
                return
            }
            val auto = !trimMode && !input.trimRequested && !trimSaving
            playbackBookkeeping.initialAutoStartPending = auto
            if (!auto) input.playbackOwner?.consumeInitialAutoStart()
        }

        /**
         * Mirrors the shared transport into local fields outside trim mode. When the transport
         * holds another recording, the row reports prepared and not playing, and keeps its own
         * position.
         */
        fun adoptOrdinaryState() {
            if (trimMode || disposed) return
            val current = RecordingPlayback.state.value
            val ordinary = current.matches(recording)
            prepared = !ordinary || current.prepared
            isPlaying = ordinary && recordingPlaybackPhase(current.playing, current.wantsPlayback).offersPause
            if (ordinary && !isScrubbing && !playbackBookkeeping.fineSeekShuttleActive) {
                currentPosition = current.positionMillis
                // A reported duration of 0 or a negative value becomes 1, so later clamps and
                // divisions never see zero.
                duration = current.durationMillis.takeIf { it >= 1 } ?: 1
            }
        }

        fun ownsPlaybackRow(): Boolean {
            // A row without a playback owner never owns playback.
            val owner = input.playbackOwner ?: return false
            return input.isCurrentPlaybackOwner(owner)
        }

        fun startWaveformIfAllowed() {
            if (waveformStarted || !mayReadWaveform()) return
            waveformStarted = true
            // Only a deferred build gets a revocable admission flag. It starts as PENDING.
            val reference = if (deferredWaveform) AtomicReference(WaveformReadAdmission.PENDING) else null
            deferredRead = reference
            // The build reads the recording from the input at launch time.
            val admittedRecording = input.recording
            revisionScope.launch {
                buildWaveform(admittedRecording, reference)
            }
        }

        /**
         * Non-deferred builds only need reading to be allowed. Deferred builds also need an active
         * screen, row ownership, and a lifecycle at least STARTED.
         */
        private fun mayReadWaveform(): Boolean {
            if (closed || !input.waveformReadAllowed || disposed) return false
            return !deferredWaveform || (
                input.screenActive && ownsPlaybackRow() &&
                    lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
                )
        }

        /**
         * Moves a PENDING admission to REVOKED. If another thread changed the value first, the
         * loop stops as soon as the value is no longer PENDING and leaves it as it is.
         */
        fun revokePendingWaveformRead() {
            val deferredRead = deferredRead ?: return
            do {
                if (deferredRead.compareAndSet(WaveformReadAdmission.PENDING, WaveformReadAdmission.REVOKED)) return
            } while (deferredRead.get() == WaveformReadAdmission.PENDING)
        }

        /**
         * Uses the cached detail waveform when its revision still matches. Otherwise it builds
         * progressively, publishes each step into the state fields, and writes the finished detail
         * back to the repository cache.
         */
        suspend fun buildWaveform(entity: RecordingEntity, admission: AtomicReference<WaveformReadAdmission>?) {
            val deferred = deferredWaveform
            waveformMorphStarted = true
            val revision = recordingWaveformRevision(entity)
            // A cached detail waveform is base64 of 512 bytes, one byte per bucket.
            val detail = if (revision.isNotBlank() && entity.waveformRevision == revision) {
                val waveformData = entity.waveformData
                // 683 characters is the unpadded Base64 length of 512 bytes: 170 full groups of 4
                // characters, plus 3 characters for the final 2 bytes. Any other length, a decode
                // error, or a size other than 512 falls back to building.
                val bytes = if (waveformData.length == 683) {
                    runCatching { Base64.getDecoder().decode(waveformData) }.getOrNull()?.takeIf { it.size == 512 }
                } else {
                    null
                }
                // Each unsigned byte becomes a level from 0 to 1. For example, 255 becomes 1.0 and
                // 51 becomes 0.2.
                bytes?.let { decoded -> FloatArray(decoded.size) { (decoded[it].toInt() and 0xff) / 255f } }
            } else {
                null
            }
            if (detail != null) {
                detailWaveform = detail
                detailBuiltCount = detail.size
                coarseWaveform = coarseWaveformFromDetail(detail)
                coarseBuiltCount = coarseWaveform.size
                waveformPass = RangeWaveformPass.DETAIL
                waveformLoading = false
                return
            }
            // Before building, the state is reset to empty 96- and 512-bucket arrays in the coarse
            // pass, so the UI never shows stale levels.
            coarseWaveform = FloatArray(96)
            detailWaveform = FloatArray(512)
            coarseBuiltCount = 0
            detailBuiltCount = 0
            waveformPass = RangeWaveformPass.COARSE
            waveformLoading = true
            try {
                buildProgressiveWaveform(
                    startPass = if (deferred) {
                        RangeWaveformPass.DETAIL
                    } else {
                        RangeWaveformPass.COARSE
                    },
                    recording = entity,
                    dispatcher = waveformIoDispatcher,
                    state = { progress ->
                        coarseWaveform = progress.coarse
                        detailWaveform = progress.detail
                        coarseBuiltCount = progress.coarseCount
                        detailBuiltCount = progress.detailCount
                        waveformPass = progress.pass
                    },
                    mayRead = { admission?.get() != WaveformReadAdmission.REVOKED && mayReadWaveform() },
                )
                // A revoked build returns without caching. The finally block still clears the
                // loading flag.
                if (admission?.get() == WaveformReadAdmission.REVOKED) return
                // The coarse waveform is derived only when all 512 detail buckets were built.
                if (deferred && detailBuiltCount == detailWaveform.size) {
                    coarseWaveform = coarseWaveformFromDetail(detailWaveform)
                    coarseBuiltCount = coarseWaveform.size
                }
                val encoded = encodeRecordingWaveform(detailWaveform)
                if (encoded.isNotBlank() && RecordingRepository.cacheWaveform(
                        appContext,
                        entity,
                        encoded,
                        revision,
                    )
                ) {
                    // Callers receive a copy of the entity carrying the new data and revision, and
                    // only when the repository reports that it stored them.
                    input.callbacks.onWaveformCached(entity.copy(
                        waveformData = encoded,
                        waveformRevision = revision,
                    ))
                }
            } catch (cancellation: CancellationException) {
                // Cancellation is rethrown so the revision scope can stop. Only other exceptions
                // are absorbed.
                throw cancellation
            } catch (_: Exception) {
                // A failed build leaves the empty waveform in place.
            } finally {
                waveformLoading = false
            }
        }

        /**
         * Asks the shared transport for a scrub key for this recording. If there is one, any
         * earlier scrub authorities are revoked and a new authority is installed and recorded on
         * the key. Returns false when no key is available.
         */
        fun beginOrdinaryScrub(): Boolean {
            val key = RecordingPlayback.currentScrubKey(recording)
            var authority: RecordingScrubAuthority? = null
            if (key != null) {
                val value = RecordingPlayback.state.value
                val scrubAuthorities = RecordingPlayback.scrubAuthorities
                val retainedIdle = key.retainedIdle
                // Playback is resumed after the scrub only if the key is not retained-idle and the
                // transport was playing or wanted to play.
                val resumePlayback = !retainedIdle && (value.playing || value.wantsPlayback)
                var audioSessionId: Int? = null
                val service = RecordingPlayback.service
                // The service is admitted to this scrub and its audio session is captured only
                // when it is live, prepared, owns this recording, and the key's gesture is still
                // current. A session id of 0 or less is treated as absent.
                if (service != null && !retainedIdle && !service.destroyed && service.prepared &&
                    service.ownsRecording(recording) &&
                    service.ownership.currentGesture(key.generation, key.transportIntentRevision)
                ) {
                    service.scrubAdmission = key
                    val player = service.player
                    if (player != null) {
                        val sessionId = player.audioSessionId
                        if (sessionId > 0) audioSessionId = sessionId
                    }
                }
                scrubAuthorities.revoke()
                authority = RecordingScrubAuthority(key, resumePlayback, audioSessionId)
                scrubAuthorities.onFailure = authority
                key.registry = scrubAuthorities
            }
            if (authority == null) return false
            ordinaryScrubAuthority = authority
            return true
        }

        /**
         * Clears the shared failure slot only if it still holds this row's authority, then revokes
         * that authority. A later scrub from another row is left in place.
         */
        fun finishOrdinaryScrub() {
            val authority = ordinaryScrubAuthority
            if (authority != null) {
                val scrubAuthorities = RecordingPlayback.scrubAuthorities
                if (scrubAuthorities.onFailure === authority) scrubAuthorities.onFailure = null
                authority.revoke()
            }
            ordinaryScrubAuthority = null
        }

        /**
         * Trim mode always counts as current. In ordinary mode, the authority must be active,
         * match the transport generation and recording, still occupy the failure slot, and carry
         * the same key the transport now reports.
         */
        fun ordinaryScrubStillCurrent(): Boolean {
            if (trimMode) return true
            val authority = ordinaryScrubAuthority
            val value = RecordingPlayback.state.value
            if (authority != null && authority.active) {
                val matches = value.matches(recording)
                if (authority.key.generation == value.generation && matches) {
                    val scrubAuthorities = RecordingPlayback.scrubAuthorities
                    if (scrubAuthorities.onFailure === authority && authority.active &&
                        RecordingPlayback.currentScrubKey(recording) == authority.key
                    ) {
                        return true
                    }
                }
            }
            return false
        }

        /**
         * In trim mode, a drag cancels the preview, needs no authority and takes the trim handle
         * nearest the touch. In ordinary mode, it needs a prepared row and a granted scrub
         * authority, and otherwise the drag is ignored.
         */
        fun beginWaveform(x: Float, width: Float) {
            if (trimMode) {
                cancelPendingTrimStart()
                scrubPresentation(x, width)
                return
            } else if (!prepared || !beginOrdinaryScrub()) {
                return
            }
            playbackBookkeeping.resumeAfterScrub = isPlaying
            isScrubbing = true
            if (!trimMode) pauseStartedMediaPlayer(true)
            // Only a trim-mode drag with a boundary selected edits that boundary. Every other drag
            // moves the playhead.
            waveformTarget = if (trimMode && fineSeekTarget != InlineFineSeekTarget.PLAYHEAD) {
                fineSeekTarget
            } else {
                InlineFineSeekTarget.PLAYHEAD
            }
            moveWaveform(x, width)
        }

        fun moveWaveform(x: Float, width: Float) {
            if (!isScrubbing || !ordinaryScrubStillCurrent()) return
            // For example, x = 150 on a 300-pixel width with a 60,000 ms duration gives a fraction
            // of 0.5, so the position is 30,000 ms.
            val fraction = (x / width).coerceIn(0f, 1f)
            val millis = (duration * fraction).toInt().coerceIn(0, duration)
            if (trimMode && waveformTarget != InlineFineSeekTarget.PLAYHEAD) {
                val values = adjustInlineTrimTarget(
                    currentInlineFineSeekValues(),
                    totalMillis = duration,
                    target = waveformTarget,
                    nextMillis = millis,
                )
                trimStartMillis = values.startMillis
                trimEndMillis = values.endMillis
                // The cursor follows the boundary being dragged, so the UI shows the position of
                // the edited edge.
                currentPosition = when (waveformTarget) {
                    InlineFineSeekTarget.PLAYHEAD -> currentPosition
                    InlineFineSeekTarget.TRIM_START -> values.startMillis
                    InlineFineSeekTarget.TRIM_END -> values.endMillis
                }
                trimError = null
                return
            }
            currentPosition = millis
        }

        fun finishWaveform(commit: Boolean) {
            // A committed drag seeks and may resume playback. A cancelled drag only pauses and
            // releases the authority.
            if (commit) finishInlineSeek() else pauseForLifecycle()
        }

        /**
         * Returns false without changes unless the row is ready for trim input. Seconds become
         * milliseconds, and any fraction of a millisecond is truncated; for example, 12.75 s
         * becomes 12,750 ms.
         */
        fun editTrimBoundary(target: InlineFineSeekTarget, seconds: Double): Boolean {
            if (!trimBoundaryInputReady()) return false
            val values = adjustInlineTrimTarget(
                currentInlineFineSeekValues(),
                totalMillis = duration,
                target = target,
                nextMillis = (seconds * 1_000.0).toInt(),
            )
            trimStartMillis = values.startMillis
            trimEndMillis = values.endMillis
            trimError = null
            return true
        }

        fun beginInlineFineSeek(velocity: Float) {
            // The return value is ignored here; the check below decides whether an authority was
            // actually obtained.
            if (!trimMode) beginOrdinaryScrub()
            if (!ordinaryScrubStillCurrent()) {
                finishInlineSeek()
                return
            }
            // The shuttle flag records whether the preview controller accepted the shuttle. Other
            // code reads it to suppress position anchors and trim gestures.
            playbackBookkeeping.fineSeekShuttleActive = fineSeekPreviewController.startShuttle(
                appContext,
                recording,
                normalizedVelocity = velocity,
                targetMillis = { fineSeekTargetMillis(currentInlineFineSeekValues()) },
                authority = ordinaryScrubAuthority,
            )
            if (!playbackBookkeeping.fineSeekShuttleActive) {
                // If the shuttle was not accepted, the preview is paused in trim mode, and in
                // ordinary mode the authority taken above is released.
                if (trimMode) {
                    pauseStartedMediaPlayer(true)
                } else {
                    finishOrdinaryScrub()
                }
            }
        }

        fun updateInlineFineSeekShuttle(rate: Float, pendingSeconds: Float) {
            if (ordinaryScrubStillCurrent()) {
                fineSeekShuttle(rate, pendingSeconds)
            }
        }

        fun currentInlineFineSeekValues(): InlineFineSeekValues =
            InlineFineSeekValues(currentPosition, trimStartMillis, trimEndMillis)

        /**
         * Ends any scrub or shuttle and consumes the resume flag. If the authority has been lost,
         * the row releases it and re-reads the shared state without seeking. Otherwise it releases
         * the authority and seeks, snapping to the fine-seek target in trim mode.
         */
        fun finishInlineSeek() {
            playbackBookkeeping.fineSeekPosition.reset()
            isScrubbing = false
            val resume = playbackBookkeeping.resumeAfterScrub
            playbackBookkeeping.resumeAfterScrub = false
            if (!ordinaryScrubStillCurrent()) {
                finishOrdinaryScrub()
                adoptOrdinaryState()
                return
            }
            finishOrdinaryScrub()
            if (trimMode) currentPosition = fineSeekTargetMillis(currentInlineFineSeekValues())
            // Resuming in trim mode restarts from the preview start, not from the cursor.
            seekTo(
                if (trimMode && resume) trimPlaybackStartMillis() else currentPosition,
                resume,
            )
        }

        fun fineSeekTargetMillis(values: InlineFineSeekValues): Int =
            when (if (trimMode) fineSeekTarget else InlineFineSeekTarget.PLAYHEAD) {
                InlineFineSeekTarget.PLAYHEAD -> values.cursorMillis
                InlineFineSeekTarget.TRIM_START -> values.startMillis
                InlineFineSeekTarget.TRIM_END -> values.endMillis
            }

        fun toggleFineSeekPlayback() {
            // In trim mode this play/pause action always tries to start the range preview. In
            // ordinary mode it pauses when the shared transport is playing this recording, and
            // otherwise reports the resume and plays this recording.
            if (trimMode) {
                val began = startCurrentRowPlayback(input.playbackOwner)
                if (began) input.callbacks.onExpandedPlaybackResumed(recording)
            } else {
                val state = RecordingPlayback.state.value
                if (state.playing && state.matches(recording)) {
                    RecordingPlayback.pause(recording)
                } else {
                    input.callbacks.onExpandedPlaybackResumed(recording)
                    startOrdinaryPlaybackIfNeeded()
                }
            }
        }

        fun seekTo(positionMillis: Int, resumePlayback: Boolean) {
            cancelPendingTrimStart()
            playbackBookkeeping.fineSeekPosition.reset()
            // The position is clamped into the valid range. For example, -50 becomes 0, and 90,000
            // with a 60,000 ms duration becomes 60,000.
            val clamped = positionMillis.coerceIn(0, duration.coerceAtLeast(1))
            currentPosition = clamped
            if (trimMode) trimClock = stoppedTrimClock()
            if (trimMode) {
                // In trim mode nothing plays after a seek unless the row is prepared, not
                // released, and a resume was asked for.
                if (prepared && !playbackBookkeeping.released) {
                    isPlaying = false
                    if (resumePlayback) startCurrentRowPlayback(input.playbackOwner)
                }
            } else {
                // In ordinary mode a resume also needs an active, resumed, owning row with no save
                // in progress.
                val resume = resumePlayback && input.screenActive && ownsPlaybackRow() &&
                    !trimSaving && lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
                val currentState = RecordingPlayback.state.value
                if (currentState.matches(recording)) {
                    if (!resume) {
                        val authority = RecordingPlayback.currentScrubKey(recording)
                        // A retained-idle transport that is not resuming only has its stored
                        // position updated; the service is not asked to seek.
                        if (authority?.retainedIdle == true) {
                            RecordingPlayback.updateRetainedPosition(clamped)
                            return
                        }
                    }
                    RecordingPlayback.service?.seekMatching(recording, clamped, resume)
                } else if (resume) {
                    // A recording not loaded in the shared transport is started only when
                    // resuming; otherwise only the local cursor moves.
                    RecordingPlayback.play(appContext, recording, clamped)
                }
            }
        }

        /**
         * Starts the trim-range preview and returns whether it was enqueued. The caller must be
         * the current owner of a prepared, unreleased, resumed row in trim mode with no save
         * running. The callbacks check the generation captured here, so any later
         * cancelPendingTrimStart invalidates them.
         */
        fun startCurrentRowPlayback(owner: InlinePlaybackRowOwner?): Boolean {
            cancelPendingTrimStart()
            if (disposed || !trimMode || trimSaving || playbackBookkeeping.released || !prepared) return false
            val ownerAtLaunch = owner ?: return false
            if (!input.isCurrentPlaybackOwner(ownerAtLaunch)) return false
            if (
                !input.screenActive ||
                !lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            ) {
                return false
            }
            val expectedTrimGeneration = trimStartGeneration
            // Resume from the cursor while it lies inside the trim window; otherwise restart the preview.
            val previewStartMillis = currentPosition.coerceIn(trimStartMillis, trimEndMillis)
                .takeIf { it < trimEndMillis } ?: trimPlaybackStartMillis()
            // For example, with a window of 2,000–8,000 ms, a cursor at 500 starts at 2,000. A
            // cursor at 8,000 is not inside the window, so the preview restarts from
            // trimPlaybackStartMillis.
            val playbackEnd = trimEndMillis
            currentPosition = previewStartMillis
            trimClock = stoppedTrimClock()
            trimPlaybackStarting = true
            // Any shared playback is paused first, so the preview is the only thing that can be
            // heard.
            RecordingPlayback.pauseCurrent()
            // Commits the preview start only if the run is still current, the row has not been
            // released, and the trim end has not moved since launch.
            val onCommit = {
                if (
                    !disposed && expectedTrimGeneration == trimStartGeneration &&
                    !playbackBookkeeping.released && trimEndMillis == playbackEnd
                ) {
                    currentPosition = previewStartMillis
                    trimClock = stoppedTrimClock()
                    true
                } else {
                    false
                }
            }
            val onFailed = {
                if (trimPlaybackStarting && expectedTrimGeneration == trimStartGeneration) {
                    trimPlaybackStarting = false
                }
            }
            val onStarted = {
                if (
                    trimMode && expectedTrimGeneration == trimStartGeneration &&
                    trimPlaybackStarting
                ) {
                    trimPlaybackStarting = false
                }
            }
            val isCurrent = {
                expectedTrimGeneration == trimStartGeneration &&
                    !disposed &&
                    input.screenActive &&
                    lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            }
            // An empty window, where the end is at or before the start, never starts a preview.
            val started = if (fineSeekPreviewController.closed || playbackEnd <= previewStartMillis) {
                false
            } else {
                fineSeekPreviewController.cancelCurrent()
                val generation = fineSeekPreviewController.generation.incrementAndGet()
                // Fails if the generation counter has wrapped to zero or below.
                require(generation > 0L)
                fineSeekPreviewController.playbackRuns.generation.set(generation)
                val applicationContext = appContext.applicationContext
                val enqueued = fineSeekPreviewController.enqueueLatest {
                    fineSeekPreviewController.playRange(
                        generation,
                        onFailed,
                        onStarted,
                        isCurrent,
                        onCommit,
                        applicationContext,
                        recording,
                        previewStartMillis,
                        playbackEnd,
                    )
                }
                // A run that could not be enqueued is marked finished right away, so its
                // generation does not stay open.
                if (!enqueued) fineSeekPreviewController.playbackRuns.finish(generation)
                enqueued
            }
            if (!started) {
                trimPlaybackStarting = false
            }
            return started
        }

        /**
         * Stops every kind of inline playback: pending preview starts, the shuttle, scrubbing, and
         * the transport. In trim mode, the position the running clock has reached is saved first,
         * so pausing does not jump the cursor back.
         */
        fun pauseInlinePlayback() {
            if (trimMode && !isScrubbing) {
                currentPosition = trimClock?.positionAt(SystemClock.elapsedRealtime()) ?: currentPosition
            }
            cancelPendingTrimStart()
            playbackBookkeeping.revokeResume()
            fineSeekPreviewController.stopShuttle()
            playbackBookkeeping.fineSeekShuttleActive = false
            isScrubbing = false
            // Pause failures are absorbed, so the rest of this cleanup still runs.
            runCatching { pauseStartedMediaPlayer(false) }
            finishOrdinaryScrub()
            isPlaying = false
            if (trimMode) trimClock = stoppedTrimClock()
        }

        /**
         * In trim mode this only cancels the preview. In ordinary mode, a scrub pause goes through
         * the held authority, and a plain pause goes through RecordingPlayback when no other scrub
         * owns the transport.
         */
        fun pauseStartedMediaPlayer(forScrub: Boolean) {
            if (trimMode) {
                if (prepared && !fineSeekPreviewController.closed) fineSeekPreviewController.cancelCurrent()
                return
            }
            val authority = ordinaryScrubAuthority
            if (forScrub && authority != null && ordinaryScrubStillCurrent()) {
                val scrubAuthorities = RecordingPlayback.scrubAuthorities
                if (scrubAuthorities.onFailure === authority && authority.active) {
                    val service = RecordingPlayback.service
                    if (service == null || service.destroyed) return
                    try {
                        val key = authority.key
                        if (authority.active && service.ownsRecording(recording) &&
                            service.ownership.currentGesture(key.generation, key.transportIntentRevision)
                        ) {
                            // Remember whether audio was, or was about to be, audible so the scrub can resume it.
                            val suspended = service.prepared && service.player != null && (
                                service.playing ||
                                    service.ownership.seeks.pending && service.ownership.seeks.resume &&
                                    service.ownership.wantsPlayback ||
                                    authority.resumePlayback && service.position == service.duration
                                )
                            // The transport's wish to play and any pending resume are cleared
                            // before pausing, so the transport does not resume on its own
                            // mid-scrub.
                            val ownership = service.ownership
                            ownership.wantsPlayback = false
                            ownership.seeks.resume = false
                            service.pauseTransport(false)
                            if (suspended) {
                                synchronized(authority.lock) {
                                    // The lock and the active check together ensure a revoked
                                    // authority is never marked suspended.
                                    if (authority.active) authority.playbackSuspended = true
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Errors raised while pausing are passed to the service's own failure
                        // handling instead of escaping to the gesture.
                        service.fail(e)
                    }
                }
                return
            }
            // A plain pause is skipped while another row's scrub authority is current, so this row
            // cannot pause a transport it does not control.
            if (!forScrub && (authority == null || ordinaryScrubStillCurrent())) {
                RecordingPlayback.pause(recording)
            }
        }

        /**
         * Trim playback and scrubs in progress are fully paused. Ordinary playback is left
         * running, and only the scrub authority is released.
         */
        fun pauseForLifecycle() {
            if (trimMode || isScrubbing || playbackBookkeeping.fineSeekShuttleActive) {
                pauseInlinePlayback()
            }
            finishOrdinaryScrub()
        }

        /**
         * The window is captured before pausing and releasing the player. The trimmed copy is
         * saved in the row scope, and trimSaving stays true until finishTrimSave reports the saved
         * copy or, on failure, a trim state that may have changed.
         */
        fun saveTrim() {
            if (trimSaving || disposed || closed) return
            if (!trimMode || !prepared) return
            val start = trimStartMillis
            val end = trimEndMillis
            trimSaving = true
            pauseInlinePlayback()
            releasePlayer()
            val current = recording
            val callbacks = input.callbacks
            callbacks.onBusyChange(true)
            rowScope.launch {
                val result = runCatching { saveTrimmedRecordingCopy(appContext, current, start, end) }
                finishTrimSave(callbacks) {
                    result.onSuccess { saved ->
                        leaveTrimMode()
                        callbacks.onTrimSaved(saved)
                    }.onFailure { failure ->
                        if (failure is CancellationException) throw failure
                        callbacks.onTrimStateUncertain()
                    }
                }
            }
        }

        /**
         * Always clears trimSaving and the busy flag, even when complete throws. The first failure
         * is rethrown, with any busy-callback failure attached as suppressed.
         */
        fun finishTrimSave(callbacks: NativeInlinePlayerCallbacks, complete: () -> Unit) {
            var failure: Throwable? = null
            try {
                complete()
            } catch (cleanupFailure: Throwable) {
                failure = cleanupFailure
            }
            trimSaving = false
            try {
                callbacks.onBusyChange(false)
            } catch (busyFailure: Throwable) {
                failure = failure?.also { it.addSuppressed(busyFailure) } ?: busyFailure
            }
            if (failure != null) throw failure
        }

        /**
         * Leaving trim mode releases the preview and then clears released, so the row can mirror
         * the shared transport again.
         */
        fun leaveTrimMode() {
            if (!trimMode) return
            pauseInlinePlayback()
            releasePlayer()
            trimMode = false
            trimError = null
            playbackBookkeeping.released = false
            adoptOrdinaryState()
        }

        /**
         * Ending the scrub and cancelling a pending start happen on every call. The rest runs once
         * until released is cleared again by start or leaveTrimMode.
         */
        fun releasePlayer() {
            finishOrdinaryScrub()
            cancelPendingTrimStart()
            if (playbackBookkeeping.released) return
            val wasTrim = trimMode
            playbackBookkeeping.released = true
            playbackBookkeeping.revokeResume()
            fineSeekPreviewController.stopShuttle()
            playbackBookkeeping.fineSeekShuttleActive = false
            isScrubbing = false
            playbackBookkeeping.seeks.pending = false
            playbackBookkeeping.seeks.queuedPosition = null
            playbackBookkeeping.seeks.resume = false
            if (!fineSeekPreviewController.closed) {
                fineSeekPreviewController.cancelCurrent()
            }
            prepared = false
            isPlaying = false
            if (wasTrim) {
                trimClock = stoppedTrimClock()
            }
        }

        fun startOrdinaryPlaybackIfNeeded() {
            // Without a position, the transport resumes this recording where it holds it paused,
            // and otherwise starts it (again from its start once it has played to the end).
            if (!trimMode) {
                RecordingPlayback.play(appContext, recording, null)
            }
        }

        /**
         * Freezes the trim clock at the cursor as of now. It carries the window limits and the
         * current trim generation, and uses this Revision's identity object as the timeline
         * revision.
         */
        fun stoppedTrimClock() = PlaybackPositionAnchor(
            positionMillis = currentPosition,
            sampledAtElapsedRealtimeMillis = SystemClock.elapsedRealtime(),
            playing = false,
            endMillis = trimEndMillis,
            epoch = trimStartGeneration,
            transportIdentity = trimClockIdentity,
            startMillis = trimStartMillis,
        )

        /**
         * Boundary edits also need the host view to be attached, shown and holding window focus,
         * and no scrub, shuttle, back swipe or save can be in progress.
         */
        fun trimBoundaryInputReady(): Boolean {
            val saving = trimSaving
            val window = hostView
            val activityCanInput = !playbackBookkeeping.released && input.screenActive &&
                ownsPlaybackRow() && window.isAttachedToWindow && window.isShown && window.hasWindowFocus() &&
                lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            return prepared && trimMode && !saving &&
                activityCanInput && !isScrubbing && !playbackBookkeeping.fineSeekShuttleActive && !backActive
        }

        // Previewing the end boundary starts three seconds before it, but never before the trim start.
        fun trimPlaybackStartMillis(): Int {
            val start = trimStartMillis
            val end = trimEndMillis
            if (fineSeekTarget == InlineFineSeekTarget.TRIM_END) {
                // For example, a window of 1,000–10,000 ms starts at 7,000 ms, while a window of
                // 1,000–2,500 ms starts at 1,000 ms.
                return (end - 3_000L).coerceAtLeast(start.toLong()).toInt()
            }
            return start
        }

        /**
         * True only while the row is on an active, resumed screen and still owns playback.
         */
        fun trimResultCanReachRow(): Boolean =
            input.screenActive && ownsPlaybackRow() &&
                lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

        fun reportPlaybackCleanupFailure(failure: Throwable) {
            RecordingIncidentStore.recordUnexpectedErrorInBackground(
                appContext,
                "Saved recording playback cleanup",
                failure,
            )
            // The error is recorded in the background, and a user-facing message is also posted.
            val message = appContext.getString(R.string.recording_read_cleanup_failed)
            AppFeedbackCenter.post(
                actionableErrorMessage(appContext, message, failure),
                FeedbackTone.ERROR,
            )
        }

        fun cancelPendingTrimStart() {
            // For example, the generation goes from 4 to 5, so callbacks captured with 4 stop
            // matching and do nothing.
            val generation = trimStartGeneration + 1
            trimStartGeneration = generation
            if (trimMode && prepared && !fineSeekPreviewController.closed) fineSeekPreviewController.cancelCurrent()
            trimPlaybackStarting = false
        }

        /**
         * Idempotent through disposed, which is set first so the observer and state collector stop
         * acting. Each step runs in its own try block, so later steps still run. The first failure
         * is thrown with later ones attached as suppressed.
         */
        override fun close() {
            if (disposed) return
            disposed = true
            // The deferred build is revoked first, so its next mayRead check stops it before any
            // cleanup.
            revokePendingWaveformRead()
            var cleanupFailure: Throwable? = null
            try {
                pauseForLifecycle()
            } catch (failure: Throwable) {
                cleanupFailure = failure
            }
            try {
                fineSeekPreviewController.close()
            } catch (failure: Throwable) {
                cleanupFailure = cleanupFailure?.also { it.addSuppressed(failure) } ?: failure
            }
            try {
                releasePlayer()
            } catch (failure: Throwable) {
                cleanupFailure = cleanupFailure?.also { it.addSuppressed(failure) } ?: failure
            }
            try {
                lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
            } catch (failure: Throwable) {
                cleanupFailure = cleanupFailure?.also { it.addSuppressed(failure) } ?: failure
            }
            try {
                playbackBookkeeping.initialAutoStartPending = false
                playbackBookkeeping.revokeResume()
                pauseForLifecycle()
            } catch (failure: Throwable) {
                cleanupFailure = cleanupFailure?.also { it.addSuppressed(failure) } ?: failure
            }
            try {
                playbackBookkeeping.revokeResume()
            } catch (failure: Throwable) {
                cleanupFailure = cleanupFailure?.also { it.addSuppressed(failure) } ?: failure
            }
            try {
                // Cancelling the scope last stops the state collector and any waveform build after
                // everything else has been released.
                revisionScope.cancel()
            } catch (failure: Throwable) {
                cleanupFailure = cleanupFailure?.also { it.addSuppressed(failure) } ?: failure
            }
            cleanupFailure?.let { throw it }
        }
    }
}

/**
 * Moves the boundary named by target to nextMillis within the recording and pushes the other
 * boundary along, so at least 50 ms (or the whole recording, if shorter) stays between them. The
 * playhead target moves only the cursor.
 */
internal fun adjustInlineTrimTarget(
    values: InlineFineSeekValues,
    totalMillis: Int,
    target: InlineFineSeekTarget,
    nextMillis: Int,
): InlineFineSeekValues {
    val total = totalMillis.coerceAtLeast(0)
    val gap = total.coerceAtMost(50)
    val next = nextMillis.coerceIn(0, total)
    return when (target) {
        InlineFineSeekTarget.PLAYHEAD -> InlineFineSeekValues(next, values.startMillis, values.endMillis)
        InlineFineSeekTarget.TRIM_START -> next.coerceAtMost(total - gap).let { start ->
            InlineFineSeekValues(values.cursorMillis, start, values.endMillis.coerceIn(start + gap, total))
        }
        InlineFineSeekTarget.TRIM_END -> next.coerceAtLeast(gap).let { end ->
            InlineFineSeekValues(values.cursorMillis, values.startMillis.coerceIn(0, end - gap), end)
        }
    }
}
