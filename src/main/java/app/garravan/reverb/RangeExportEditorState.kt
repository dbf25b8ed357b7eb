/*
 * Holds the editable state of a range-export screen. It covers the start and end seconds, the
 * waveform buffers, the preview playback flags and the duration-wheel interaction, and each
 * observable field is built through rangeUiState together with onUiStateChanged. Gestures and the
 * duration wheel write into startSeconds and endSeconds. Those values are clamped against the
 * timeline duration, or against the snapshot lease duration once a snapshot is present. Preview
 * audio runs through TimelineAudioPreviewController. startPreview, pausePreview and
 * beginScrubPlaybackHandoff each bump previewClockEpoch, so samples from an older preview run are
 * dropped. pausePreview freezes the playback anchor where it stands, while startPreview builds a
 * new anchor and queues a run whose callbacks update isPlaying and the anchor.
 */
package app.garravan.reverb

import android.os.SystemClock
import garravan.ui.common.PlaybackPositionAnchor
import garravan.ui.reverb.RangeEditTarget
import garravan.ui.runtime.getValue
import garravan.ui.runtime.mutableFloatStateOf
import garravan.ui.runtime.mutableIntStateOf
import garravan.ui.runtime.mutableStateOf
import garravan.ui.runtime.setValue

/**
 * onPreviewControllerError goes only to the controller, while onPreviewFailure is called from a
 * started preview's failure callback after the anchor has been frozen.
 */
class RangeExportEditorState(
    durationSeconds: Float,
    val rememberedRangeExport: RememberedRangeExport?,
    onPreviewControllerError: (Throwable) -> Unit,
    private val onPreviewFailure: (Throwable) -> Unit,
    onUiStateChanged: () -> Unit,
) {
    val previewController = TimelineAudioPreviewController(onPreviewControllerError)
    /**
     * Stays null until a snapshot is assigned. startPreview does nothing without it, and
     * durationActionAvailable is false while it is null.
     */
    var snapshot by rangeUiState(mutableStateOf<ReverbService.TimelineSnapshot?>(null), onUiStateChanged)
    var durationSeconds by rangeUiState(
        mutableFloatStateOf(rangeTimelineDurationSeconds(durationSeconds)),
        onUiStateChanged,
    )
    /**
     * A plain var rather than observable state, so changing it does not call onUiStateChanged.
     */
    var restoreRememberedRangeOnFirstSnapshot = rememberedRangeExport != null
    /**
     * Must stay below durationSeconds, because property initializers run in declaration order and
     * this one reads the normalized duration.
     */
    private val initialRangeEdits = restoreRememberedRangeExport(this.durationSeconds, rememberedRangeExport)
    var startSeconds by rangeUiState(mutableFloatStateOf(initialRangeEdits.startSeconds), onUiStateChanged)
    var endSeconds by rangeUiState(mutableFloatStateOf(initialRangeEdits.endSeconds), onUiStateChanged)
    var lastTarget by rangeUiState(mutableStateOf(RangeEditTarget.START), onUiStateChanged)
    var coarseWaveform by rangeUiState(mutableStateOf(FloatArray(96)), onUiStateChanged)
    var coarseWaveformBuiltCount by rangeUiState(mutableIntStateOf(0), onUiStateChanged)
    var detailWaveform by rangeUiState(mutableStateOf(FloatArray(512)), onUiStateChanged)
    var detailWaveformBuiltCount by rangeUiState(mutableIntStateOf(0), onUiStateChanged)
    var waveformPass by rangeUiState(mutableStateOf(RangeWaveformPass.COARSE), onUiStateChanged)
    var waveformLoading by rangeUiState(mutableStateOf(true), onUiStateChanged)
    var isPlaying by rangeUiState(mutableStateOf(false), onUiStateChanged)
    var playbackAnchor by rangeUiState(mutableStateOf<PlaybackPositionAnchor?>(null), onUiStateChanged)
    /**
     * A new object for each state instance, stamped on every anchor built here, so anchors from
     * another editor instance carry a different identity.
     */
    val previewClockIdentity = Any()
    var isScrubbing by rangeUiState(mutableStateOf(false), onUiStateChanged)
    var selectionDurationInteraction by rangeUiState(
        mutableStateOf(RangeDurationWheelInteraction(0, 0L)),
        onUiStateChanged,
    )
    /**
     * Not observable. onSample applies a sample only while the generation it captured still equals
     * this counter, so any later start, pause or scrub makes that run's samples stale.
     */
    var previewClockEpoch = 0L
    var previewStarting = false
    var fineAdjustShuttleActive = false
    var resumeAfterScrub = false

    /**
     * Turning playback off pauses the preview at once, but turning it back on starts nothing.
     */
    var playbackAllowed = true
        set(value) {
            field = value
            if (!value) pausePreview()
        }
    val fineSeekPosition = FineSeekPosition()

    /**
     * With a snapshot present, the length comes from the snapshot's exact lease duration through
     * the rangeSnapshot helpers, not from the float fields alone.
     */
    val selectionDurationExactSeconds: Double
        get() {
            val activeSnapshot = snapshot
            if (activeSnapshot != null) {
                val start = startSeconds
                val end = endSeconds
                val snapshotDurationExact = activeSnapshot.lease.durationSeconds
                return snapshotDurationExact.rangeSnapshotEndSeconds(start, end) -
                    snapshotDurationExact.rangeSnapshotStartSeconds(start, end)
            }
            return rangeSelectionDurationExactSeconds(
                startSeconds = startSeconds,
                endSeconds = endSeconds,
            )
        }
    /**
     * The duration action is offered only when no wheel interaction is running, nothing is being
     * scrubbed and the shuttle is idle.
     */
    val durationActionAvailable: Boolean
        get() = playbackAllowed &&
            snapshot != null &&
            selectionDurationInteraction.target == null &&
            !isScrubbing &&
            !fineAdjustShuttleActive

    /**
     * Before the selection is mutated, the handoff runs with used = true, which cancels the
     * preview and clears isPlaying. The interaction is read lazily each time it is needed.
     */
    fun inputGesture(
        mutateSelectionDuration: () -> Boolean,
        commit: (Boolean) -> Unit,
    ): RangeInputGesture = RangeInputGesture(
        {
            beginScrubPlaybackHandoff(used = true)
            mutateSelectionDuration()
        },
        { selectionDurationInteraction },
        commit,
    )

    /**
     * Revoking the pending wheel commit stops a wheel value meant for the old side from being
     * applied to the new one, because setSelectionDuration requires commitAllowed.
     */
    fun selectTarget(target: RangeEditTarget) {
        fineSeekPosition.reset()
        invalidateSelectionDurationCommit()
        lastTarget = target
    }

    /**
     * Each edit takes a generation one higher than the last, targets lastTarget and allows
     * commits. The preview is paused while the wheel is in use.
     */
    fun beginSelectionDurationEdit() {
        val current = selectionDurationInteraction
        selectionDurationInteraction = RangeDurationWheelInteraction(
            lastTarget,
            true,
            current.generation + 1L,
        )
        pausePreview()
    }

    /**
     * Ends the wheel interaction: no target and no commits, so later wheel values are dropped and
     * the duration action is offered again. The generation is kept for the next edit.
     */
    fun endSelectionDurationEdit() {
        selectionDurationInteraction = RangeDurationWheelInteraction(0, selectionDurationInteraction.generation)
    }

    /**
     * Only commitAllowed is flipped; target and generation are kept. When there is no target, or
     * commits are already off, the same instance is assigned back.
     */
    fun invalidateSelectionDurationCommit() {
        var current = selectionDurationInteraction
        val target = current.target
        if (target != null && current.commitAllowed) {
            current = RangeDurationWheelInteraction(
                target,
                false,
                current.generation,
            )
        }
        selectionDurationInteraction = current
    }

    // Longest duration the wheel may reach for the edited side, capped by the requested bound.
    fun selectionDurationWheelLimitExactSeconds(lowerBound: Double): Double {
        val currentEdits = currentEditValues()
        val selectedTarget = selectionDurationInteraction.target ?: lastTarget
        val timelineDurationSeconds = durationSeconds
        val snapshotDurationExact = snapshot?.lease?.durationSeconds
        val endSeconds = currentEdits.endSeconds
        val startSeconds = currentEdits.startSeconds
        // A NaN, infinite or negative bound becomes 0, which forces the result to 0.
        val boundedLowerSeconds = lowerBound.takeIf { it.isFinite() }?.coerceAtLeast(0.0) ?: 0.0
        val maximumSeconds = if (snapshotDurationExact != null) {
            if (
                snapshotDurationExact.isFinite() &&
                snapshotDurationExact > 0.0 &&
                startSeconds.isFinite() &&
                endSeconds.isFinite()
            ) {
                when (selectedTarget) {
                    // Moving the start can at most reach 0, so the limit equals the snapshot end;
                    // an end of 10 s gives 10.
                    RangeEditTarget.START ->
                        snapshotDurationExact.rangeSnapshotEndSeconds(startSeconds, endSeconds)
                    // The limit for the end is what remains after the start; a 30 s snapshot with
                    // the start at 4 s gives 26.
                    RangeEditTarget.END -> (snapshotDurationExact -
                        snapshotDurationExact.rangeSnapshotStartSeconds(startSeconds, endSeconds))
                        .takeIf { it.isFinite() }
                        ?.coerceAtLeast(0.0)
                        ?: 0.0
                }
            } else {
                // A non-positive or non-finite snapshot length, or non-finite edits, leave no room
                // at all.
                0.0
            }
        } else {
            // Without a snapshot, the float timeline is used. The start is clamped into [0,
            // duration] and the end into [start, duration]; for a 20 s timeline, start 25 and end
            // 30 become 20 and 20, giving limits of 20 for START and 0 for END.
            val boundaryFallbackMaximumSeconds = timelineDurationSeconds
                .takeIf { it.isFinite() }
                ?.coerceAtLeast(0f)
                ?.toDouble()
                ?: 0.0
            val boundedStartSeconds = startSeconds
                .takeIf { it.isFinite() }
                ?.toDouble()
                ?.coerceIn(0.0, boundaryFallbackMaximumSeconds)
                ?: 0.0
            val boundedEndSeconds = endSeconds
                .takeIf { it.isFinite() }
                ?.toDouble()
                ?.coerceIn(boundedStartSeconds, boundaryFallbackMaximumSeconds)
                ?: boundedStartSeconds
            when (selectedTarget) {
                RangeEditTarget.START -> boundedEndSeconds
                RangeEditTarget.END ->
                    (boundaryFallbackMaximumSeconds - boundedStartSeconds).coerceAtLeast(0.0)
            }
        }
        // The smaller value wins; a bound of 12 against a maximum of 26 returns 12.
        return minOf(boundedLowerSeconds, maximumSeconds)
    }

    /**
     * Nothing changes unless a wheel interaction has a target and still allows commits.
     */
    fun setSelectionDuration(seconds: Float) {
        val interaction = selectionDurationInteraction
            .takeIf { state -> state.target != null && state.commitAllowed }
            ?: return
        val selectedTarget = interaction.target ?: return
        fineSeekPosition.reset()
        val currentEdits = currentEditValues()
        val timelineDurationSeconds = durationSeconds
            .takeIf(Float::isFinite)
            ?.coerceAtLeast(0f)
            ?: 0f
        // The minimum is 0.05 s, or the whole timeline if that is shorter, so a zero-length
        // timeline gives a minimum of 0.
        val minimumDurationSeconds = minOf(0.05f, timelineDurationSeconds)
        val boundedStartSeconds = currentEdits.startSeconds.coerceIn(0f, timelineDurationSeconds)
        val boundedEndSeconds = currentEdits.endSeconds
            .coerceIn(boundedStartSeconds, timelineDurationSeconds)
        val currentDurationSeconds = (boundedEndSeconds - boundedStartSeconds)
            .coerceAtLeast(minimumDurationSeconds)
        // A non-finite request keeps the current length instead of moving either side.
        val requestedDurationSeconds = seconds
            .takeIf(Float::isFinite)
            ?.coerceAtLeast(minimumDurationSeconds)
            ?: currentDurationSeconds
        val adjustedStartSeconds: Float
        val adjustedEndSeconds: Float
        when (selectedTarget) {
            RangeEditTarget.START -> {
                adjustedEndSeconds = boundedEndSeconds
                // With the end at 10 s, a 3 s request puts the start at 7. A 20 s request gives
                // -10, which is clamped to 0, and the start never comes closer than the minimum to
                // the end.
                val upperStartBound = (boundedEndSeconds - minimumDurationSeconds)
                    .coerceAtLeast(0f)
                adjustedStartSeconds = (boundedEndSeconds - requestedDurationSeconds)
                    .coerceIn(0f, upperStartBound)
            }
            RangeEditTarget.END -> {
                adjustedStartSeconds = boundedStartSeconds
                // With the start at 4 s on a 30 s timeline, a 3 s request puts the end at 7. A
                // 0.01 s request is raised to 0.05, which gives 4.05.
                val upperEndBound = (boundedStartSeconds + minimumDurationSeconds)
                    .coerceAtMost(timelineDurationSeconds)
                adjustedEndSeconds = (requestedDurationSeconds + boundedStartSeconds)
                    .coerceIn(upperEndBound, timelineDurationSeconds)
            }
        }
        // Both sides go through ensurePositiveRangeSelection, told which side was edited, before
        // either field is written.
        val adjusted = ensurePositiveRangeSelection(
            RangeEditValues(adjustedStartSeconds, adjustedEndSeconds),
            durationSeconds = timelineDurationSeconds,
            minimumDurationSeconds = minimumDurationSeconds,
            preferEnd = selectedTarget == RangeEditTarget.END,
        )
        startSeconds = adjusted.startSeconds
        endSeconds = adjusted.endSeconds
    }

    fun currentEditValues(): RangeEditValues = RangeEditValues(startSeconds, endSeconds)

    /** Writes an edit's start and end into the editor. */
    fun applyEditUpdate(update: RangeEditUpdate) {
        startSeconds = update.values.startSeconds
        endSeconds = update.values.endSeconds
    }

    fun targetValue(target: RangeEditTarget): Float = when (target) {
        RangeEditTarget.START -> startSeconds
        RangeEditTarget.END -> endSeconds
    }

    /**
     * Drops the anchor and bumps the epoch so running samples are ignored. It records whether a
     * preview was playing or starting so it can be resumed later. The controller is cancelled in
     * that case or when used is true, and isScrubbing is set either way.
     */
    fun beginScrubPlaybackHandoff(used: Boolean) {
        previewClockEpoch += 1L
        playbackAnchor = null
        resumeAfterScrub = isPlaying || previewStarting
        if (resumeAfterScrub || used) {
            previewStarting = false
            if (!previewController.closed) {
                previewController.cancelCurrent()
            }
            isPlaying = false
        }
        isScrubbing = true
    }

    /**
     * Freezes the anchor at the position it has reached now and stamps the new epoch. Scrub,
     * resume and shuttle flags are cleared too, so a pause also ends any scrub handoff.
     */
    fun pausePreview() {
        previewClockEpoch += 1L
        val sampledAt = SystemClock.elapsedRealtime()
        playbackAnchor = playbackAnchor?.let { anchor ->
            anchor.copy(
                positionMillis = anchor.positionAt(sampledAt),
                sampledAtElapsedRealtimeMillis = sampledAt,
                playing = false,
                epoch = previewClockEpoch,
            )
        }
        fineSeekPosition.reset()
        previewStarting = false
        resumeAfterScrub = false
        isScrubbing = false
        fineAdjustShuttleActive = false
        if (!previewController.closed) {
            previewController.cancelCurrent()
        }
        isPlaying = false
    }

    /**
     * Returns silently, leaving the flags untouched, when playback is off, no snapshot exists or
     * the timeline is empty.
     */
    fun startPreview() {
        if (!playbackAllowed) return
        val activeSnapshot = snapshot ?: return
        if (durationSeconds <= 0f) return
        val startValue = startSeconds
        val endValue = endSeconds
        // While the end is being edited, the preview starts three seconds before it but never
        // before the start. With start 2 and end 10 it plays from 7; with end 4 it plays from 2.
        val editingEndPreroll = lastTarget == RangeEditTarget.END
        val boundedStartSeconds = startValue
            .takeIf(Float::isFinite)
            ?.coerceAtLeast(0f)
            ?: 0f
        val boundedEndSeconds = endValue
            .takeIf(Float::isFinite)
            ?.coerceAtLeast(boundedStartSeconds)
            ?: boundedStartSeconds
        // While the end is edited, only the last three seconds before it are previewed.
        val previewStartSeconds = if (editingEndPreroll) {
            (boundedEndSeconds - 3f).coerceAtLeast(boundedStartSeconds)
        } else {
            boundedStartSeconds
        }
        // Every callback captures this generation, and only onSample compares it against the
        // epoch.
        val generation = previewClockEpoch + 1L
        previewClockEpoch = generation
        val startExactSeconds = previewStartSeconds.toDouble()
        // Milliseconds are truncated, so 7.0009 s becomes 7000.
        val startMs = (startExactSeconds * 1000.0).toInt()
        val endExactSeconds = boundedEndSeconds.toDouble()
        val endMs = (1000.0 * endExactSeconds).toInt()
        // The anchor is held at the start and not running until the first sample arrives.
        playbackAnchor = PlaybackPositionAnchor(
            positionMillis = startMs,
            sampledAtElapsedRealtimeMillis = SystemClock.elapsedRealtime(),
            playing = false,
            endMillis = endMs,
            epoch = generation,
            transportIdentity = previewClockIdentity,
            startMillis = startMs,
        )
        previewStarting = false
        isPlaying = false
        isScrubbing = false
        // RecordingPlayback is asked to pause its current playback before the preview is queued.
        RecordingPlayback.pauseCurrent()
        val onOk: () -> Unit = {
            previewStarting = false
            isPlaying = true
        }
        // Pins the anchor to the end position once the run completes.
        val onFinished: () -> Unit = {
            previewStarting = false
            isPlaying = false
            playbackAnchor = PlaybackPositionAnchor(
                positionMillis = endMs,
                sampledAtElapsedRealtimeMillis = SystemClock.elapsedRealtime(),
                playing = false,
                endMillis = endMs,
                epoch = generation,
                transportIdentity = previewClockIdentity,
                startMillis = startMs,
            )
        }
        // Freezes the anchor where it had got to, then reports the error.
        val onFailure: (Throwable) -> Unit = { error ->
            previewStarting = false
            isPlaying = false
            val sampledAt = SystemClock.elapsedRealtime()
            playbackAnchor = playbackAnchor?.let { anchor ->
                anchor.copy(
                    positionMillis = anchor.positionAt(sampledAt),
                    sampledAtElapsedRealtimeMillis = sampledAt,
                    playing = false,
                )
            }
            onPreviewFailure(error)
        }
        // A sample at 7.5 s queued to 8.2 s, with endMs at 10000, gives a position of 7500 and an
        // end of 8200. The end is never below the position or past endMs.
        val onSample: (PreviewPlaybackSample) -> Unit = { sample ->
            if (generation == previewClockEpoch) {
                val positionMs = (sample.positionSeconds * 1_000.0)
                    .toInt()
                    .coerceIn(startMs, endMs)
                playbackAnchor = PlaybackPositionAnchor(
                    positionMillis = positionMs,
                    sampledAtElapsedRealtimeMillis = sample.sampledAtElapsedRealtimeMillis,
                    playing = true,
                    endMillis = (sample.queuedUntilSeconds * 1_000.0)
                        .toInt()
                        .coerceIn(positionMs, endMs),
                    epoch = generation,
                    transportIdentity = previewClockIdentity,
                    startMillis = startMs,
                )
            }
        }
        var started = false
        if (!previewController.closed) {
            previewController.cancelCurrent()
            // The controller's own generation counter identifies this request; playbackRuns is set
            // to it before queueing.
            val requestGeneration = previewController.generation.incrementAndGet()
            // Times are clamped to the snapshot length. With a 9.5 s lease, a request for 7 to 10
            // s plays 7 to 9.5, and an empty span queues nothing.
            val previewStartExactSeconds = startExactSeconds
                .coerceIn(0.0, activeSnapshot.lease.durationSeconds)
            val previewEndExactSeconds = endExactSeconds
                .coerceIn(previewStartExactSeconds, activeSnapshot.lease.durationSeconds)
            if (previewEndExactSeconds > previewStartExactSeconds) {
                val playbackRuns = previewController.playbackRuns
                require(requestGeneration > 0L)
                playbackRuns.generation.set(requestGeneration)
                // enqueueLatest reports whether the run was accepted; a refused run is finished at
                // once so its generation is closed.
                started = previewController.enqueueLatest {
                    previewController.runPreview(
                        requestGeneration,
                        onOk,
                        onFinished,
                        onFailure,
                        onSample,
                        activeSnapshot,
                        previewStartExactSeconds,
                        previewEndExactSeconds,
                    )
                }
                if (!started) {
                    previewController.playbackRuns.finish(requestGeneration)
                }
            }
        }
        // True only when a run was queued; onOk later clears it and sets isPlaying.
        previewStarting = started
    }
}
