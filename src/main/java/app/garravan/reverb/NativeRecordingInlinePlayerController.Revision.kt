/*
 * Holds the playback, scrubbing, trim-editing and waveform state for one revision of a saved
 * recording in an inline player row, with a MediaPlayer behind it. start() sets up the player,
 * registers a lifecycle observer and launches two coroutines in revisionScope: one prepares the
 * player and sets the duration and trim range, and the other collects progressive waveform
 * updates. UI callbacks in presentationActions and the fineSeek lambdas move currentPosition or
 * the trim bounds and usually end in seekTo. seekTo works with the seek-complete listener through
 * playbackBookkeeping.seeks so that only one seek runs at a time. close() releases the player,
 * removes the observer and cancels revisionScope, and the disposed and released flags stop cleanup
 * from running twice.
 */
package app.garravan.reverb

import android.media.AudioAttributes
import android.media.MediaPlayer
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import app.garravan.reverb.nativeui.LibraryPlayerActions
import app.garravan.reverb.nativeui.ProgressiveWaveformData
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Call start() once after construction and close() when the row drops this revision.
 */
class Revision(
    private val controller: NativeRecordingInlinePlayerController,
    val recording: RecordingEntity,
) : AutoCloseable {
    // Identity of this recording revision.
    val key: String = buildString {
        // Joins id, fileIdentity, sizeBytes, durationMillis and lastSeenAtMillis with '|', so a
        // change to any of these fields gives a different key.
        append(recording.id)
        append('|')
        append(recording.fileIdentity)
        append('|')
        append(recording.sizeBytes)
        append('|')
        append(recording.durationMillis)
        append('|')
        append(recording.lastSeenAtMillis)
    }
    // Child job of the row scope, so closing this revision cancels only its own work.
    val revisionScope: CoroutineScope = CoroutineScope(
        controller.rowScope.coroutineContext + Job(
            controller.rowScope.coroutineContext[Job],
        ),
    )
    /**
     * Holds the state that is not observed by the UI: the released flag, pending auto-start,
     * resume-after-scrub, the seek queue and the shuttle flag.
     */
    val playbackBookkeeping = InlinePlayerBookkeeping()
    var mediaPlayer: MediaPlayer? by controller.observed(null)
    var prepared by controller.observed(false)
    var isPlaying by controller.observed(false)
    var currentPosition by controller.observed(0)
    /**
     * Clamps the stored duration into [1, Int.MAX_VALUE], so it fits an Int and is never zero. For
     * example, 0 becomes 1 and 3_000_000_000 becomes 2147483647. A successful prepare replaces
     * this value.
     */
    var duration by controller.observed(
        recording.durationMillis.coerceIn(1L, Int.MAX_VALUE.toLong()).toInt(),
    )
    var isScrubbing by controller.observed(false)
    /**
     * An AtomicReference, so releasePlayer can take and clear the source in one getAndSet(null).
     * Only one caller ever sees the non-null value and closes it.
     */
    val pinnedMediaSource = AtomicReference<InlinePlayerMediaSource?>(null)
    var trimMode by controller.observed(false)
    var trimStartMillis by controller.observed(0)
    /**
     * Starts at the initial duration, so the first trim range covers the whole recording.
     */
    var trimEndMillis by controller.observed(duration)
    var trimError by controller.observed<String?>(null)
    var fineSeekTarget by controller.observed(InlineFineSeekTarget.PLAYHEAD)
    /**
     * The 96- and 512-entry zero buffers show until the first waveform update arrives. The built
     * counts say how many leading entries are real.
     */
    var coarseWaveform by controller.observed(FloatArray(96))
    var coarseBuiltCount by controller.observed(0)
    var detailWaveform by controller.observed(FloatArray(512))
    var detailBuiltCount by controller.observed(0)
    var waveformPass by controller.observed(RangeWaveformPass.COARSE)
    var waveformLoading by controller.observed(true)
    var waveformMorphStarted by controller.observed(false)
    /**
     * Not observed. It picks which value moveWaveform drags in trim mode, and with the default
     * PLAYHEAD, drags move only the playhead.
     */
    var waveformTarget: InlineFineSeekTarget = InlineFineSeekTarget.PLAYHEAD
    /**
     * The last* fields cache the previous update, so the collector reassigns the observed waveform
     * fields only when something changed.
     */
    var lastWaveform: ProgressiveWaveformData? = null
    var lastCoarse: FloatArray? = null
    /**
     * The -1 start value means the first update counts as a change even when its count is 0.
     */
    var lastCoarseCount: Int = -1
    var lastDetail: FloatArray? = null
    var lastDetailCount: Int = -1
    var lastPass: RangeWaveformPass? = null
    val fineSeekPreviewController = TimelineAudioPreviewController { controller.appContext }
    /**
     * On pause the observer stops playback. On resume it rechecks auto-start through
     * bindExpansion, but only while the screen is active.
     */
    val lifecycleObserver = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_PAUSE) {
            pauseInlinePlayback()
        } else if (event == Lifecycle.Event.ON_RESUME && controller.input.screenActive) {
            bindExpansion()
        }
    }
    var autoEffect: Job? = null
    var autoEffectInitialized = false
    var autoEffectOwner: InlinePlaybackRowOwner? = null
    var autoEffectPrepared = false
    var autoEffectScreenActive = false
    var progressEffect: Job? = null
    var progressEffectInitialized = false
    var progressEffectPlaying = false
    var progressEffectScrubbing = false
    var trimEffect: Job? = null
    var trimEffectDuration = 0
    var trimEffectInitialized = false
    var trimEffectPrepared = false
    var trimEffectRequested = false
    /**
     * Set by close(). The prepared listener checks it, so a prepare that finishes after close does
     * not rebind.
     */
    var disposed = false
    /**
     * Routes waveform gestures and trim edits to this revision. Zoom goes to ReverbService and
     * preview goes through the controller.
     */
    val presentationActions = LibraryPlayerActions(
        onWaveformPress = ::beginWaveform,
        onWaveformDrag = ::moveWaveform,
        onWaveformRelease = ::finishWaveform,
        onWaveformZoom = { ReverbService.toggleWaveformLoading(this) },
        onTrimBoundaryEdit = ::editTrimBoundary,
        onWaveformPreview = { controller.onWaveformSeek(this) },
        onSaveTrim = ::saveTrim,
    )
    val fineSeekTogglePlayback = ::toggleFineSeekPlayback
    val fineSeekInteractionStart = { playbackBookkeeping.fineSeekPosition.reset() }
    val fineSeekBeginAdjust = ::beginInlineFineSeek
    /**
     * Moves only the playhead and clamps it to [0, duration]; for example, 4900 + 300 with a
     * duration of 5000 gives 5000. The player itself is moved later, when endInlineFineSeek calls
     * seekTo.
     */
    val fineSeekAdjust = { deltaMillis: Int ->
        currentPosition = (currentPosition + deltaMillis).coerceIn(0, duration)
    }
    val fineSeekUpdateShuttle = ::updateInlineFineSeekShuttle
    val fineSeekEndAdjust = ::endInlineFineSeek
    val fineSeekCancelAdjust = ::pauseInlinePlayback
    var presentationFineSeekTarget = waveformTarget
    /**
     * Built once at construction from key and the waveformTarget value at that time.
     */
    var presentationFineSeekKey = "$key:$waveformTarget"

    fun start() {
        // Clears released, so releasePlayer and the pause and seek paths work on the new player.
        // Auto-start stays pending until bindExpansion recomputes it.
        playbackBookkeeping.released = false
        playbackBookkeeping.initialAutoStartPending = true
        val player = MediaPlayer()
        // If any setup step throws, the player is released, any release failure is attached as
        // suppressed, and the first error is rethrown. mediaPlayer then stays unassigned.
        runCatching {
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build(),
            )
            player.setOnPreparedListener {
                if (!disposed) bindExpansion()
            }
            player.setOnSeekCompleteListener { completedPlayer ->
                // Run the newest queued seek before deciding whether to resume.
                val seeks = playbackBookkeeping.seeks
                // A newer target queued during the last seek is issued now, and the listener
                // returns. seeks.pending stays true, so later seekTo calls keep queuing instead of
                // seeking at the same time.
                val queued = seeks.queuedPosition
                if (queued != null) {
                    seeks.queuedPosition = null
                    completedPlayer.seekTo(queued)
                    return@setOnSeekCompleteListener
                }
                seeks.pending = false
                val owner = playbackBookkeeping.seekResumeOwner
                playbackBookkeeping.seekResumeOwner = null
                // Resumes only if seekTo asked for it and the owner captured then is still the
                // current playback owner.
                if (seeks.resume && owner != null && controller.input.isCurrentPlaybackOwner(owner)) {
                    completedPlayer.start()
                    isPlaying = true
                }
                // Cleared on every completed seek that is not followed by a queued one, so a stale
                // resume flag cannot carry over.
                seeks.resume = false
            }
            player.setOnCompletionListener {
                isPlaying = false
                // At natural completion the playhead is pinned to the end.
                currentPosition = duration
            }
            player.setOnErrorListener { _, _, _ ->
                releasePlayer()
                controller.input.callbacks.onPlaybackFailed()
                true
            }
        }.getOrElse { setupFailure ->
            runCatching { player.release() }.onFailure(setupFailure::addSuppressed)
            throw setupFailure
        }
        // Assigned only after all listeners were set without error.
        mediaPlayer = player
        controller.lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
        bindExpansion()
        // When the screen is inactive this pauses at once. The player call is skipped because
        // prepared is still false, but the resume and shuttle flags are cleared.
        if (!controller.input.screenActive) pauseInlinePlayback()
        revisionScope.launch {
            controller.withPlaybackLifecycle(Lifecycle.State.STARTED) {
                // Runs while the lifecycle is at least STARTED. On success it marks the player
                // prepared, replaces the estimated duration and resets trim to the full range.
                controller.prepareRecordingForPlayback(player, recording, this@Revision)
                    .fold(
                        onSuccess = { duration ->
                            prepared = true
                            this@Revision.duration = duration
                            trimStartMillis = 0
                            trimEndMillis = duration
                        },
                        onFailure = controller.presentPlaybackFailure(recording.id),
                    )
            }
        }
        revisionScope.launch {
            controller.withPlaybackLifecycle(Lifecycle.State.CREATED) {
                // Runs while the lifecycle is at least CREATED, so waveform building is tied to a
                // lower state than player preparation.
                controller.buildWaveformProgressively(recording, this@Revision)
                    .onSuccess { waveform ->
                        waveform.collect { update ->
                            waveformPass = update.pass
                            lastPass = update.pass
                            // Compares by reference, so the same array instance still counts as
                            // changed when its built count grows.
                            if (update.coarse !== lastCoarse || update.coarseCount != lastCoarseCount) {
                                coarseWaveform = update.coarse
                                coarseBuiltCount = update.coarseCount
                                lastCoarse = update.coarse
                                lastCoarseCount = update.coarseCount
                            }
                            if (update.detail !== lastDetail || update.detailCount != lastDetailCount) {
                                detailWaveform = update.detail
                                detailBuiltCount = update.detailCount
                                lastDetail = update.detail
                                lastDetailCount = update.detailCount
                            }
                            lastWaveform = update
                            // Cleared after the first update, whichever pass produced it.
                            waveformLoading = false
                        }
                    }.onFailure(controller.presentWaveformFailure(recording.id))
            }
        }
    }

    fun bindExpansion() {
        // Playback is allowed only when the screen is active and this row owns playback.
        val hostReady = controller.input.screenActive && ownsPlaybackRow()
        // Auto-start stays pending only if playback is allowed and no trim is active, requested or
        // being saved.
        playbackBookkeeping.initialAutoStartPending =
            hostReady &&
            !trimMode &&
            !controller.input.trimRequested &&
            !controller.trimSaving
        if (!hostReady) {
            // The host is not ready, so any pending resume is dropped and playback pauses.
            playbackBookkeeping.revokeResume()
            pauseInlinePlayback()
        } else if (!playbackBookkeeping.initialAutoStartPending) {
            // Auto-start is blocked, so the owner's one-time auto-start is spent.
            controller.input.playbackOwner?.let {
                if (it.initialAutoStartAvailable) {
                    it.initialAutoStartAvailable = false
                }
            }
        }
    }

    override fun close() {
        // Returns early on repeat calls, which makes close idempotent.
        if (disposed) return
        fineSeekPreviewController.close()
        // Set before releasePlayer, so a prepared callback that arrives during cleanup does
        // nothing.
        disposed = true
        releasePlayer()
        controller.lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
        playbackBookkeeping.initialAutoStartPending = false
        playbackBookkeeping.revokeResume()
        pauseInlinePlayback()
        playbackBookkeeping.revokeResume()
        // Cancelled last. Its Job is a child of the row's Job, so this cancels only this
        // revision's coroutines.
        revisionScope.cancel()
    }

    fun currentInlineFineSeekValues(): InlineFineSeekValues =
        InlineFineSeekValues(currentPosition, trimStartMillis, trimEndMillis)

    fun fineSeekTargetMillis(values: InlineFineSeekValues): Int =
        when (if (trimMode) fineSeekTarget else InlineFineSeekTarget.PLAYHEAD) {
            InlineFineSeekTarget.PLAYHEAD -> values.cursorMillis
            InlineFineSeekTarget.TRIM_START -> values.startMillis
            InlineFineSeekTarget.TRIM_END -> values.endMillis
        }

    fun finishInlineSeek() {
        playbackBookkeeping.fineSeekPosition.reset()
        isScrubbing = false
        val resumeAfterScrub = playbackBookkeeping.resumeAfterScrub
        playbackBookkeeping.resumeAfterScrub = false
        if (trimMode) {
            // In trim mode the playhead snaps to the selected boundary before seeking.
            currentPosition = fineSeekTargetMillis(currentInlineFineSeekValues())
        }
        // When resuming in trim mode, playback restarts from trimPlaybackStartMillis rather than
        // from the snapped position.
        seekTo(if (trimMode && resumeAfterScrub) trimPlaybackStartMillis() else currentPosition, resumeAfterScrub)
    }

    fun beginWaveform(touchX: Float, width: Float) {
        // In trim mode a press is ignored unless boundary input is ready. Outside trim mode it
        // always moves the playhead.
        if (trimMode && !trimBoundaryInputReady()) return
        moveWaveform(touchX, width)
    }

    fun finishWaveform(commit: Boolean) {
        // Dragging only moves currentPosition. A committed release outside trim mode performs the
        // real seek and keeps the current playing state.
        if (commit && !trimMode) seekTo(currentPosition, isPlaying)
    }

    fun editTrimBoundary(
        target: InlineFineSeekTarget,
        deltaMillis: Double,
    ): Boolean {
        // Returns false so the caller knows nothing changed. The playhead target is never edited
        // here.
        if (target == InlineFineSeekTarget.PLAYHEAD || !trimBoundaryInputReady()) return false
        val values = currentInlineFineSeekValues()
        val boundary = if (target == InlineFineSeekTarget.TRIM_START) values.startMillis else values.endMillis
        val adjusted = adjustInlineTrimTarget(
            values,
            duration,
            target,
            (boundary + deltaMillis).toInt().coerceIn(0, duration),
        )
        trimStartMillis = adjusted.startMillis
        trimEndMillis = adjusted.endMillis
        trimError = null
        return true
    }

    fun saveTrim() {
        controller.saveTrim(this)
    }

    fun toggleFineSeekPlayback() {
        if (isPlaying) {
            pauseInlinePlayback()
        } else {
            // In trim mode playback starts from trimPlaybackStartMillis; otherwise it starts from
            // the playhead.
            seekTo(if (trimMode) trimPlaybackStartMillis() else currentPosition, true)
        }
    }

    fun beginInlineFineSeek(anchor: Float) {
        // Read before pausing, because pauseInlinePlayback sets isPlaying to false.
        val resume = isPlaying
        pauseInlinePlayback()
        playbackBookkeeping.resumeAfterScrub = resume
        isScrubbing = true
    }

    fun updateInlineFineSeekShuttle(offset: Float, speed: Float) {
        // The shuttle counts as active whenever speed is non-zero. The flag blocks trim boundary
        // input while it is set.
        playbackBookkeeping.fineSeekShuttleActive = speed != 0f
    }

    fun endInlineFineSeek() {
        fineSeekPreviewController.stopShuttle()
        playbackBookkeeping.fineSeekShuttleActive = false
        finishInlineSeek()
    }

    fun moveWaveform(touchX: Float, width: Float) {
        // Clamping maps touches past either edge to the start or end. For example, touchX 50 on a
        // width of 200 with a duration of 8000 gives 0.25, which is 2000.
        val fraction = (touchX / width).coerceIn(0f, 1f)
        val position = (duration * fraction).toInt().coerceIn(0, duration)
        // With a trim boundary selected, the drag moves that boundary and the playhead follows it.
        if (trimMode && waveformTarget != InlineFineSeekTarget.PLAYHEAD) {
            val adjusted = adjustInlineTrimTarget(
                values = currentInlineFineSeekValues(),
                newDuration = duration,
                target = waveformTarget,
                targetMillis = position,
            )
            trimStartMillis = adjusted.startMillis
            trimEndMillis = adjusted.endMillis
            currentPosition = when (waveformTarget) {
                // Needed for an exhaustive when; the if above already rules out PLAYHEAD.
                InlineFineSeekTarget.PLAYHEAD -> currentPosition
                InlineFineSeekTarget.TRIM_START -> adjusted.startMillis
                InlineFineSeekTarget.TRIM_END -> adjusted.endMillis
            }
            trimError = null
        } else {
            currentPosition = position
        }
    }

    fun ownsPlaybackRow(): Boolean {
        val input = controller.input
        val playbackOwner = input.playbackOwner
        // Returns false when there is no playback owner.
        return playbackOwner != null && input.isCurrentPlaybackOwner(playbackOwner)
    }

    fun pauseInlinePlayback() {
        playbackBookkeeping.revokeResume()
        fineSeekPreviewController.stopShuttle()
        playbackBookkeeping.fineSeekShuttleActive = false
        isScrubbing = false
        runCatching {
            // The player is paused only when prepared and not released, and a failure is
            // swallowed. isPlaying is cleared either way.
            mediaPlayer?.takeIf { prepared && !playbackBookkeeping.released }?.pause()
        }
        isPlaying = false
    }

    fun releasePlayer() {
        // Idempotent. The seek fields below are cleared so no queued seek or resume outlives the
        // player.
        if (playbackBookkeeping.released) return
        playbackBookkeeping.released = true
        playbackBookkeeping.revokeResume()
        fineSeekPreviewController.stopShuttle()
        playbackBookkeeping.fineSeekShuttleActive = false
        isScrubbing = false
        val seeks = playbackBookkeeping.seeks
        seeks.pending = false
        seeks.queuedPosition = null
        seeks.resume = false
        val player = mediaPlayer
        // Cleared before stop and release, so other paths no longer see the player.
        mediaPlayer = null
        if (player != null) {
            runCatching { player.stop() }
        }
        if (player != null) {
            // A stop failure is ignored. A release failure is reported, and any error from
            // reporting is also swallowed.
            runCatching { player.release() }.onFailure {
                runCatching { reportPlaybackCleanupFailure(it) }
            }
        }
        // Runs even when there was no player, so a source pinned during preparation is still
        // closed.
        runCatching { pinnedMediaSource.getAndSet(null)?.close() }.onFailure {
            runCatching { reportPlaybackCleanupFailure(it) }
        }
        prepared = false
        isPlaying = false
    }

    fun reportPlaybackCleanupFailure(e: Throwable) {
        // Logs the error to the incident store and shows an error message to the user.
        RecordingIncidentStore.recordUnexpectedErrorInBackground(
            controller.appContext,
            "Saved recording playback cleanup",
            e,
        )
        AppFeedbackCenter.post(
            controller.appContext.getString(R.string.recording_read_cleanup_failed),
            FeedbackTone.ERROR,
        )
    }

    fun seekTo(positionMillis: Int, resume: Boolean) {
        playbackBookkeeping.fineSeekPosition.reset()
        // The target is clamped to [0, max(duration, 1)]; for example, -50 becomes 0, and 9000
        // with a duration of 8000 becomes 8000. The UI position updates even before prepare, but
        // the player is touched only when prepared and not released.
        val target = positionMillis.coerceIn(0, duration.coerceAtLeast(1))
        currentPosition = target
        if (!prepared || playbackBookkeeping.released) return
        val player = mediaPlayer ?: return
        runCatching {
            if (player.isPlaying) player.pause()
            isPlaying = false
            val input = controller.input
            // An owner is captured only if resuming is allowed right now. The seek-complete
            // listener checks again that this owner is still current.
            val resumeOwner = input.playbackOwner?.takeIf {
                resume &&
                    input.screenActive &&
                    input.isCurrentPlaybackOwner(it) &&
                    !controller.trimSaving &&
                    controller.lifecycleOwner.lifecycle.currentState >= Lifecycle.State.RESUMED
            }
            playbackBookkeeping.seekResumeOwner = resumeOwner
            val seeks = playbackBookkeeping.seeks
            seeks.resume = resumeOwner != null
            // While a seek is in flight only the newest target is kept for later.
            val seekNow = if (seeks.pending) {
                seeks.queuedPosition = target
                null
            } else {
                seeks.pending = true
                target
            }
            if (seekNow != null) player.seekTo(seekNow)
        }.onFailure {
            // Any failure while seeking releases the player and reports a playback failure.
            releasePlayer()
            controller.input.callbacks.onPlaybackFailed()
        }
    }

    /**
     * Boundary edits need a prepared, unreleased player in trim mode, a focused and visible host
     * row, a RESUMED lifecycle, and no scrub, shuttle, back gesture or save in progress.
     */
    fun trimBoundaryInputReady(): Boolean {
        val playerReady = prepared && mediaPlayer != null
        val inTrimMode = trimMode
        val trimSaving = controller.trimSaving
        val hostView = controller.hostView
        val released = playbackBookkeeping.released
        val hostFocused = controller.input.screenActive && ownsPlaybackRow() &&
            hostView.isAttachedToWindow && hostView.isShown && hostView.hasWindowFocus()
        val resumed = controller.lifecycleOwner.lifecycle.currentState >= Lifecycle.State.RESUMED
        val busy = isScrubbing || playbackBookkeeping.fineSeekShuttleActive || controller.backActive
        return playerReady && inTrimMode && !trimSaving && !released && hostFocused && resumed && !busy
    }

    // With the end boundary selected, playback starts three seconds before it.
    fun trimPlaybackStartMillis(): Int {
        val start = trimStartMillis
        val end = trimEndMillis
        // Uses Long arithmetic and never starts before the start boundary. For example, start 1000
        // and end 10000 give 7000, while start 1000 and end 2500 give 1000.
        return if (fineSeekTarget == InlineFineSeekTarget.TRIM_END) {
            (end - 3000L).coerceAtLeast(start.toLong()).toInt()
        } else {
            start
        }
    }
}
