/*
 * Runs a predictive back gesture for the native library screen and reports it as a frame of
 * (active, progress, direction). System back events reach the callback and are forwarded into the
 * channel that launchGesture creates. A coroutine on the private scope turns each event into
 * progress and publishes it. When the gesture completes, progress animates to 1 and onBack runs;
 * when it is cancelled, progress eases back to 0. activeJob, activeChannel and activeJobStarted
 * identify the current gesture, and bind must run before the callback is enabled.
 */
package app.garravan.reverb.nativeui

import androidx.activity.BackEventCompat
import androidx.activity.OnBackPressedCallback
import androidx.activity.OnBackPressedDispatcher
import androidx.lifecycle.LifecycleOwner
import app.garravan.reverb.predictiveBackCommitDurationMillis

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow

import garravan.ui.animation.core.Animatable
import garravan.ui.components.NativeActionSheetBackCallback
import garravan.ui.animation.core.FastOutSlowInEasing
import garravan.ui.animation.core.tween
import garravan.ui.runtime.MonotonicFrameClock

class NativeLibraryPredictiveBack(
    dispatcher: OnBackPressedDispatcher,
    owner: LifecycleOwner,
    parent: CoroutineScope,
    clock: MonotonicFrameClock,
    private val frame: (Boolean, Float, Float) -> Unit,
) : AutoCloseable {
    /**
     * The scope has its own Job, made a child of the parent's Job, so close can cancel it without
     * cancelling the parent; the frame clock rides in its context for the progress animations.
     */
    internal val scope = CoroutineScope(parent.coroutineContext + clock + Job(parent.coroutineContext[Job]))
    internal val progress = Animatable(0f)
    internal var edge = NoSwipeEdge
    internal var predictive = false
    internal var gestureActive = false
    var activeJob: Job? = null
    internal var activeJobStarted = false
    internal var activeChannel: Channel<BackEventCompat>? = null
    private var enabledEffect: Job? = null
    var committed = false
    private var enabled = false
    internal var cancelling = false
    var closed = false
        private set
    private var onBack: () -> Unit = NoBack
    /**
     * Created disabled, so no back event is taken until bind enables it. Its predictive-back
     * branch opens each gesture's channel through launchGesture and feeds the events into it.
     */
    private val callback: OnBackPressedCallback = NativeActionSheetBackCallback(this, 3)

    init {
        // Registering with the lifecycle owner means the dispatcher removes the callback once that
        // owner is destroyed.
        dispatcher.addCallback(owner, callback)
    }

    /**
     * Replaces onBack on every call, but only reruns the enabled effect when the enabled state
     * actually changes.
     */
    fun bind(enabled: Boolean, onBack: () -> Unit) {
        if (closed) return
        this.onBack = onBack
        // Decided before the callback is disabled: a gesture is retired only if one of the two
        // hooks is set and the gesture has not committed.
        val retireGesture = !enabled && callback.isEnabled && (
            takeCurrentBackProgress != null ||
                animateCancellation
        ) && !committed
        // A gesture job that exists but is not active, such as one created lazily and never
        // started, has nothing running to clean up after it, so cancelGesture finishes it here.
        if (!enabled && callback.isEnabled && activeJob?.isActive == false) cancelGesture()
        callback.isEnabled = enabled
        if (retireGesture) cancelGesture()
        if (this.enabled == enabled) return
        this.enabled = enabled
        // The previous effect is cancelled so only the latest toggle snaps progress and publishes.
        enabledEffect?.cancel()
        enabledEffect = scope.launch {
            if (enabled) {
                committed = false
                // While a gesture is active its coroutine owns progress, so it is not snapped back
                // to 0.
                if (!gestureActive) progress.snapTo(0f)
            } else if (!committed) {
                gestureActive = false
                edge = NoSwipeEdge
                progress.snapTo(0f)
            }
            publish()
        }
    }

    fun cancelGesture() {
        val job = activeJob
        val channel = activeChannel
        val started = activeJobStarted
        activeChannel = null
        predictive = false
        job?.cancel()
        channel?.cancel(CancellationException("onBack cancelled"))
        // A lazily created job that never ran its body never reaches finishGesture, so it is
        // finished here instead.
        if (job != null && !started) finishGesture(job, committed = false)
    }

    fun launchGesture(startProgress: Float, commitThresholdProgress: Float?): Channel<BackEventCompat> {
        val events = Channel<BackEventCompat>(Channel.BUFFERED)
        activeChannel = events
        // Starting lazily lets activeJob be assigned before the body runs, even if start executes
        // the body immediately.
        val startedJob = scope.launch(start = CoroutineStart.LAZY) {
            val owner = coroutineContext[Job]
            if (activeJob === owner) activeJobStarted = true
            var didCommit = false
            try {
                // The gesture is dropped without touching progress if bind disabled the callback
                // before the coroutine ran.
                if (!callback.isEnabled) {
                    finishGesture(owner, committed = false)
                    return@launch
                }
                committed = false
                progress.snapTo(startProgress)
                gestureActive = true
                publish()
                currentCoroutineContext().ensureActive()
                events.consumeAsFlow().collect { event ->
                    edge = event.swipeEdge
                    val raw = event.progress.coerceIn(0f, 1f)
                    // With a threshold, raw progress at the threshold maps to startProgress and 1 stays 1.
                    val mapped = commitThresholdProgress?.let { threshold ->
                        when {
                            raw == threshold -> startProgress
                            raw == 1f -> 1f
                            // With startProgress 0.1 and threshold 0.5, raw 0.25 gives 0.1 × 0.25
                            // / 0.5 = 0.05.
                            raw < threshold -> startProgress * raw / threshold
                            else -> {
                                // With the same numbers, raw 0.75 gives 0.1 + 0.25 × 0.9 / 0.5 =
                                // 0.55.
                                startProgress + ((raw - threshold) * (1f - startProgress) / (1f - threshold))
                            }
                        }
                    } ?: raw
                    progress.snapTo(mapped)
                    publish()
                    currentCoroutineContext().ensureActive()
                }
                // A remaining duration of 0 snaps straight to 1 instead of starting a zero-length
                // tween.
                val remaining = predictiveBackCommitDurationMillis(progress.value)
                if (remaining == 0) {
                    progress.snapTo(1f)
                    publish()
                } else {
                    progress.animateTo(1f, tween(remaining, easing = FastOutSlowInEasing)) { publish() }
                }
                currentCoroutineContext().ensureActive()
                // committed is set only after the animation reaches 1 and the job is still active,
                // just before onBack.
                committed = true
                didCommit = true
                onBack()
                finishGesture(owner, committed = true)
            } catch (error: CancellationException) {
                try {
                    // If this job itself was cancelled, nothing is animated; the error is rethrown
                    // after finishGesture. A cancellation that comes only from the channel eases
                    // progress back to 0 over 160 ms.
                    val owningJobCancelled = coroutineContext[Job]?.isActive == false
                    if (owningJobCancelled) throw error
                    progress.animateTo(0f, tween(160, easing = FastOutSlowInEasing)) {
                        publish()
                    }
                } catch (failure: Throwable) {
                    finishGesture(owner, committed = didCommit)
                    throw failure
                }
                finishGesture(owner, committed = didCommit)
            } catch (error: Throwable) {
                finishGesture(owner, committed = didCommit)
                throw error
            }
        }
        // Cleared before activeJob is assigned, so the new body can set it by matching its own
        // Job.
        activeJobStarted = false
        activeJob = startedJob
        startedJob.start()
        return events
    }

    fun retireGesture() {
        cancelling = false
        val job = activeJob
        val channel = activeChannel
        activeJob = null
        activeJobStarted = false
        activeChannel = null
        predictive = false
        job?.cancel()
        channel?.cancel()
    }

    fun finishGesture(owner: Job?, committed: Boolean) {
        // A stale job, meaning any job other than the current activeJob, is ignored, so it cannot
        // clear a newer gesture's state.
        if (activeJob !== owner) return
        cancelling = false
        activeJob = null
        activeJobStarted = false
        activeChannel = null
        predictive = false
        // Only clears the shared committed flag, never sets it, so a committed result is kept
        // until bind resets it.
        if (!committed) this.committed = false
        gestureActive = false
        edge = NoSwipeEdge
        publish()
    }

    fun publish() {
        // The direction is -1 for a right-edge swipe and 1 for any other edge, including
        // NoSwipeEdge.
        if (!closed) frame(gestureActive, progress.value, if (edge == BackEventCompat.EDGE_RIGHT) -1f else 1f)
    }

    /**
     * Read by bind to decide whether disabling should retire a gesture in progress.
     */
    var animateCancellation = false

    var takeCurrentBackProgress: (() -> Float?)? = null

    override fun close() {
        // Safe to call twice; after closing, publish sends no more frames and bind does nothing.
        if (closed) return
        closed = true
        callback.remove()
        retireGesture()
        scope.cancel()
    }

    private companion object {
        private val NoBack = {}

        // Swipe edge value used when no gesture edge is known.
        const val NoSwipeEdge = 2
    }
}
