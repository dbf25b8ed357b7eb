/*
 * Connects one range-export editor state to the host lifecycle, app-wide playback and two motions
 * that run on the window's frame clock, and turns that state into a presentation passed to the
 * render callback. When the state changes, it sends an invalidation request, and the invalidation
 * object calls refreshAndRender. That method rebinds the waveform motion if the waveform changed,
 * then calls renderCurrent. The opening and waveform motions also call renderCurrent on each
 * frame. The closed flag guards every entry point, and close tears everything down. Callers must
 * set sourceGeometry and targetBounds before startOpeningWhenMeasured can start the opening.
 */
package app.garravan.reverb

import android.content.Context
import kotlin.math.abs
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import garravan.ui.MotionDurationScale
import garravan.ui.components.waveform.ProgressiveWaveformData
import garravan.ui.components.waveform.ProgressiveWaveformFrame
import garravan.ui.geometry.Rect
import garravan.ui.reverb.NativeInlineWaveformMotion
import garravan.ui.reverb.NativeRangeExportPresentation
import garravan.ui.reverb.RangeMorphSourceGeometry
import garravan.ui.reverb.ReverbRangeOpeningMotion
import garravan.ui.reverb.start
import garravan.ui.runtime.MonotonicFrameClock

/**
 * Owns one range-export editor: its state, its opening and waveform motions, and the presentation
 * handed to [onRender].
 */
class NativeRangeExportOwner(
    context: Context,
    private val lifecycleOwner: LifecycleOwner,
    internal val selectedBuffer: ReverbService.BufferSlot,
    initialDuration: Float,
    scope: CoroutineScope,
    visualizerVisible: Boolean,
    onRender: (RangeExportEditorState, NativeRangeExportPresentation) -> Unit,
) : AutoCloseable {
    private val appContext = context.applicationContext
    /**
     * A SupervisorJob is parented to the caller's Job, so cancelling the caller still cancels this
     * scope, while cancelling this scope in close leaves the caller running and one failing child
     * does not cancel its siblings.
     */
    private val scope = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]))

    // Range animations must run on the owning window's frame clock.
    private val animationClock = requireNotNull(this.scope.coroutineContext[MonotonicFrameClock.Key]) {
        "Range rendering must inherit the owning window's frame clock"
    }
    internal val state = RangeExportEditorState(
        initialDuration,
        run {
            // Missing preferences read as -1, so the range is restored only when the first value
            // is positive and the second is zero or more. For example, a stored first value of 0
            // gives no remembered range.
            val (firstKey, secondKey) = RecorderPreferences.rememberedRangeExportKeys(selectedBuffer)
            val recorderPreferences = RecorderPreferences.getRecorderPreferences(context)
            val firstValue = recorderPreferences.safeLong(firstKey, -1L)
            val secondValue = recorderPreferences.safeLong(secondKey, -1L)
            // Only a previously remembered range is restored.
            if (firstValue > 0L && secondValue >= 0L) RememberedRangeExport(firstValue, secondValue) else null
        },
        { failure ->
            RecordingIncidentStore.recordUnexpectedErrorInBackground(
                appContext,
                "Range preview resource cleanup",
                failure,
            )
            // Both failure callbacks record an incident in the background and post an error
            // message to the user; only the label and the message resource differ.
            AppFeedbackCenter.post(
                actionableErrorMessage(appContext, appContext.getString(R.string.audio_preview_release_failed), failure),
                FeedbackTone.ERROR,
            )
        },
        { failure ->
            RecordingIncidentStore.recordUnexpectedErrorInBackground(
                appContext,
                "Range preview playback",
                failure,
            )
            AppFeedbackCenter.post(
                actionableErrorMessage(appContext, appContext.getString(R.string.audio_preview_failed), failure),
                FeedbackTone.ERROR,
            )
        },
        {
            // The field is read when the lambda runs, not when it is created, so requests made
            // before init assigns the invalidation, or after close clears it, are dropped.
            val invalidation = invalidation
            if (invalidation != null && !invalidation.closed.get()) {
                invalidation.requests.trySend(Unit)
            }
        },
    )
    /**
     * Changing these public fields does not render anything by itself; renderCurrent reads them on
     * its next call.
     */
    var visualizerVisible = visualizerVisible
    var currentSnapshot: ReverbService.TimelineSnapshot? = null
    var maximumDurationSeconds = 0.0
    var sourceGeometry: RangeMorphSourceGeometry? = null
    var targetBounds: Rect? = null
    var backProgress = 0f

    /**
     * Opening frames are drawn only after the first refreshAndRender has created waveform data.
     */
    private val opening = ReverbRangeOpeningMotion(
        frames = animationClock,
        scope = this.scope,
        durationScale = { this.scope.coroutineContext[MotionDurationScale.Key]?.scaleFactor ?: 1f },
        render = {
            if (!closed && waveformData != null) renderCurrent()
        },
    )

    /**
     * This flag is true while refreshAndRender binds the waveform motion, so the motion's callback
     * skips rendering and refreshAndRender renders once afterwards.
     */
    private var updatingWaveform = false
    private var waveformData: ProgressiveWaveformData? = null
    private var waveformCoarse: FloatArray? = null
    private var waveformDetail: FloatArray? = null
    private var waveformLoading: Boolean? = null
    private var waveformFrame = ProgressiveWaveformFrame(0f, 0f, 0f, 0f, 0f, 0f, true)
    val waveformMotion = NativeInlineWaveformMotion(
        frames = animationClock,
        scope = this.scope,
        durationScale = { this.scope.coroutineContext[MotionDurationScale.Key]?.scaleFactor ?: 1f },
        publish = { frame ->
            waveformFrame = frame
            if (!updatingWaveform && waveformData != null && !closed) renderCurrent()
        },
    )

    var waveformJob: Job? = null
    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        when (event) {
            // On resume, playback is allowed only while the visualizer is visible; pause and stop
            // both forbid playback and pause any running preview.
            Lifecycle.Event.ON_RESUME -> state.playbackAllowed = this.visualizerVisible
            Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> {
                state.playbackAllowed = false
                state.pausePreview()
            }
            else -> Unit
        }
    }
    internal var invalidation: NativeRangeUiInvalidation? = null
    var onRender: (RangeExportEditorState, NativeRangeExportPresentation) -> Unit = onRender
    internal var closed = false

    init {
        invalidation = NativeRangeUiInvalidation(
            scope = this.scope,
            render = ::refreshAndRender,
        )
        // The initial permission comes from the current lifecycle state, so an owner that is
        // already resumed can play without waiting for an event.
        state.playbackAllowed = this.visualizerVisible && lifecycleOwner.lifecycle.currentState >= Lifecycle.State.RESUMED
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
        // Starting playback elsewhere pauses the range preview.
        this.scope.launch(start = CoroutineStart.UNDISPATCHED) {
            RecordingPlayback.state.collect { playback ->
                if (!closed && playback.wantsPlayback) {
                    state.pausePreview()
                }
            }
        }
    }

    /** Takes the content view's current inputs; the render follows on the next invalidation. */
    fun renderOwner(
        snapshot: ReverbService.TimelineSnapshot?,
        sourceGeometry: RangeMorphSourceGeometry?,
        maximumDurationSeconds: Double,
        backProgress: Float,
        visualizerVisible: Boolean,
        onRender: (RangeExportEditorState, NativeRangeExportPresentation) -> Unit,
    ) {
        if (snapshot !== currentSnapshot) attachSnapshot(snapshot)
        currentSnapshot = snapshot
        this.sourceGeometry = sourceGeometry
        this.maximumDurationSeconds = maximumDurationSeconds
        this.backProgress = backProgress
        if (visualizerVisible != this.visualizerVisible) {
            this.visualizerVisible = visualizerVisible
            state.playbackAllowed = !closed && visualizerVisible &&
                lifecycleOwner.lifecycle.currentState >= Lifecycle.State.RESUMED
            if (!visualizerVisible) state.pausePreview()
        }
        this.onRender = onRender
    }

    /**
     * Hands a newly frozen buffer to the editor: its length becomes the timeline, the first one
     * restores the remembered range (or the whole buffer), and its waveform is built in two
     * passes from the snapshot's audio.
     */
    private fun attachSnapshot(snapshot: ReverbService.TimelineSnapshot?) {
        waveformJob?.cancel()
        state.pausePreview()
        val first = state.snapshot == null
        state.snapshot = snapshot
        if (snapshot == null || closed) return
        val duration = snapshot.lease.durationSeconds
        state.durationSeconds = rangeTimelineDurationSeconds(duration.toFloat())
        if (first) {
            val remembered = state.rememberedRangeExport.takeIf { state.restoreRememberedRangeOnFirstSnapshot }
            state.restoreRememberedRangeOnFirstSnapshot = false
            val restored = restoreRememberedRangeExport(state.durationSeconds, remembered)
            state.startSeconds = restored.startSeconds
            state.endSeconds = restored.endSeconds
        }
        state.coarseWaveform = FloatArray(RangeWaveformPass.COARSE.bucketCount)
        state.coarseWaveformBuiltCount = 0
        state.detailWaveform = FloatArray(RangeWaveformPass.DETAIL.bucketCount)
        state.detailWaveformBuiltCount = 0
        state.waveformPass = RangeWaveformPass.COARSE
        state.waveformLoading = true
        waveformJob = scope.launch {
            constructRangeWaveform(
                {
                    coroutineScope {
                        val applySnapshot = DispatchReference(state, 8)
                        runProgressiveWaveformPasses(
                            { pass ->
                                // The detail pass starts from an empty detail waveform.
                                if (pass == RangeWaveformPass.DETAIL) {
                                    state.waveformPass = RangeWaveformPass.DETAIL
                                    state.detailWaveformBuiltCount = 0
                                }
                            },
                            { pass, waveform -> applySnapshot(pass, waveform) },
                        ) { pass, publish -> readSnapshotWaveformPass(snapshot, duration, pass, publish) }
                    }
                    state.waveformLoading = false
                    ProgressiveWaveformData(state.coarseWaveform, state.coarseWaveformBuiltCount, state.detailWaveform, state.detailWaveformBuiltCount, true)
                },
                { failure ->
                    state.waveformLoading = false
                    RecordingIncidentStore.recordUnexpectedErrorInBackground(appContext, "Range waveform", failure)
                },
                {},
            )
        }
    }

    /**
     * Setting closed first makes callbacks fired during teardown return early. Playback is
     * forbidden before the preview is paused, and the preview controller is closed last. A second
     * call does nothing.
     */
    override fun close() {
        if (closed) return
        closed = true
        lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
        invalidation?.close()
        invalidation = null
        opening.close()
        waveformMotion.close()
        scope.cancel()
        state.playbackAllowed = false
        state.pausePreview()
        state.previewController.close()
    }

    fun startOpeningWhenMeasured() {
        // The opening starts at most once, and only after both the source geometry and the target
        // bounds are known.
        if (sourceGeometry == null || targetBounds == null || opening.started || opening.closed) return
        opening.start()
    }

    fun refreshAndRender() {
        if (closed) return
        val coarse = state.coarseWaveform
        val coarseCount = state.coarseWaveformBuiltCount
        val detail = state.detailWaveform
        val detailCount = state.detailWaveformBuiltCount
        val detailAvailable = state.waveformPass == RangeWaveformPass.DETAIL
        val data = waveformData
        // The arrays are compared by identity and the built counts by value. For example, the same
        // coarse array whose built count grows from 100 to 120 still rebuilds the data, because
        // the pool size no longer matches.
        val waveformUnchanged = data != null &&
            waveformCoarse === coarse &&
            data.coarse.builtCount == coarseCount &&
            waveformDetail === detail &&
            data.detail.builtCount == detailCount &&
            data.detailAvailable == detailAvailable
        // A change only in the loading flag rebinds the existing data without rebuilding it; bind
        // is called with animate false.
        if (!waveformUnchanged || waveformLoading != state.waveformLoading) {
            if (!waveformUnchanged) {
                waveformData = ProgressiveWaveformData(coarse, coarseCount, detail, detailCount, detailAvailable)
                waveformCoarse = coarse
                waveformDetail = detail
            }
            waveformLoading = state.waveformLoading
            updatingWaveform = true
            try {
                waveformMotion.bind(checkNotNull(waveformData), state.waveformLoading, fillReplacement = false)
            } finally {
                updatingWaveform = false
            }
        }
        renderCurrent()
    }

    fun renderCurrent() {
        if (closed) return
        val waveform = waveformData ?: return
        // Start at 2 s and end at 6 s of an 8 s recording give fractions 0.25 and 0.75.
        val startFraction = state.startSeconds / state.durationSeconds
        val endFraction = state.endSeconds / state.durationSeconds
        // A back gesture scales the opening down. Opening 1 with back progress 0.25 gives 0.75
        // morph, and the waveform part maps 0.07 to 0 and 1 to 1, so 0.535 becomes 0.5.
        val morphProgress = opening.opening.value * (1f - backProgress.coerceIn(0f, 1f))
        val waveformProgress = ((morphProgress - 0.07f) / 0.93f).coerceIn(0f, 1f)
        val retainedFrame = opening.previousWaveformFrame
        val retainedFrameUnchanged = retainedFrame != null &&
            retainedFrame.morphProgress == waveformProgress &&
            retainedFrame.startFraction == startFraction &&
            retainedFrame.endFraction == endFraction &&
            retainedFrame.visibleCoarseFraction == waveformFrame.visibleCoarseFraction &&
            retainedFrame.visibleDetailFraction == waveformFrame.visibleDetailFraction &&
            retainedFrame.wobblePhaseSeconds == waveformFrame.wobblePhaseSeconds
        // Reuse the previous frame while nothing that shapes it has changed.
        val renderedWaveformFrame = if (retainedFrameUnchanged) retainedFrame!! else ProgressiveWaveformFrame(
            waveformProgress,
            waveformFrame.visibleCoarseFraction,
            waveformFrame.visibleDetailFraction,
            waveformFrame.wobblePhaseSeconds,
            startFraction,
            endFraction,
            true,
        ).also { opening.previousWaveformFrame = it }
        // The opening counts as finished at 0.98. The eleventh value ramps from morph 0.46 to
        // 0.88, so a morph of 0.75 gives about 0.69.
        onRender(
            state,
            NativeRangeExportPresentation(
                sourceGeometry,
                targetBounds,
                opening.started,
                opening.opening.value >= 0.98f,
                backProgress,
                visualizerVisible,
                currentSnapshot != null,
                maximumDurationSeconds,
                ((morphProgress - 0.46f) / 0.42f).coerceIn(0f, 1f),
                waveform,
                renderedWaveformFrame,
                false,
            ),
        )
    }
}

/**
 * Publishes the peak level of each of pass's buckets of snapshot, read as mono PCM16 at 8 kHz from
 * at most the first 4096 frames of the bucket, the way a recording's pass reads its file.
 */
private fun readSnapshotWaveformPass(
    snapshot: ReverbService.TimelineSnapshot,
    durationSeconds: Double,
    pass: RangeWaveformPass,
    publish: (Int, Float) -> Boolean,
) {
    for (bucket in 0 until pass.bucketCount) {
        checkPcmConversionNotInterrupted()
        val start = durationSeconds * bucket / pass.bucketCount
        val end = minOf(durationSeconds * (bucket + 1) / pass.bucketCount, start + 4096.0 / 8_000)
        val bytes = snapshot.readUnityRangePcm16(start, end, 8_000, 1, 0.0, durationSeconds)
        var peak = 0f
        if (bytes != null) {
            var offset = 0
            while (offset + 1 < bytes.size) {
                peak = maxOf(peak, abs(PcmNormalizer.decodeSample(bytes, offset, PcmSampleFormat.PCM_16)))
                offset += 2
            }
        }
        if (!publish(bucket, peak.coerceIn(0f, 1f))) return
    }
}
