/*
 * Moves the main panel's open progress between 0 and 1 in its own child coroutine scope, and
 * shares the current target with a predictive back handler. bind records a target and a snap mode,
 * forwards the back settings, then calls animatePanel. animatePanel starts at most one job, which
 * runs from the presented value to the target, and it does nothing while a gesture or back job is
 * active. A generation counter, bumped by retireAnimation, keeps stale jobs from writing progress.
 * After close, every call returns early.
 */
package app.garravan.reverb

import androidx.activity.OnBackPressedDispatcher
import androidx.lifecycle.LifecycleOwner

import app.garravan.reverb.nativeui.NativeLibraryPredictiveBack

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import garravan.ui.animation.core.Animatable
import garravan.ui.animation.core.AnimationSpec
import garravan.ui.animation.core.SnapSpec
import garravan.ui.animation.core.tween
import garravan.ui.runtime.MonotonicFrameClock

// Keeps one owned progress coroutine and the predictive back handler of the main panel.
internal class NativeMainPanelMotion(
    opened: Boolean,
    parent: CoroutineScope,
    dispatcher: OnBackPressedDispatcher,
    owner: LifecycleOwner,
    private val changed: () -> Unit,
    animateCancellation: Boolean
) : AutoCloseable {
    /**
     * The child Job lets close cancel only these coroutines, while cancelling the parent still
     * reaches them.
     */
    private val scope = CoroutineScope(parent.coroutineContext + Job(parent.coroutineContext[Job]))
    private val animated = Animatable(if (opened) 1F else 0F)
    /**
     * New animations start from this value, and only the current generation's job writes it.
     */
    var presentedProgress = animated.value
        private set
    private var targetProgress = animated.value
    private var animationTarget = animated.value
    private var animationSnaps = false
    /**
     * requireNotNull throws at construction if the parent context carries no frame clock.
     */
    val back = NativeLibraryPredictiveBack(
        dispatcher,
        owner,
        scope,
        requireNotNull(scope.coroutineContext[MonotonicFrameClock]),
        { active, progress, _ ->
            // While a back gesture runs the panel follows it, from open at progress 0 to closed
            // at 1; when it ends, the panel moves on to its target.
            val ended = gestureActive && !active
            gestureActive = active
            if (active) {
                retireAnimation()
                presentedProgress = 1F - progress
            } else if (ended) {
                animatePanel()
            }
            changed()
        }
    )
    private var targetSnaps = false
    private var gestureActive = false
    private var closed = false
    private var animation: Job? = null
    private var animationGeneration = 0L

    init {
        back.animateCancellation = animateCancellation
        // A gesture starts from how far the panel already is from open.
        back.takeCurrentBackProgress = { 1F - presentedProgress }
    }

    fun bind(
        opened: Boolean,
        snaps: Boolean,
        requestedTarget: Float,
        backEnabled: Boolean,
        close: () -> Unit
    ) {
        if (closed) return
        // A snapping bind keeps the requested target; otherwise the target follows the open state.
        targetProgress = requestedTarget.takeIf { snaps } ?: if (opened) 1F else 0F
        // A committed back gesture that closes the panel snaps rather than tweening.
        targetSnaps = snaps || (back.committed && !opened)
        back.bind(backEnabled, close)
        animatePanel()
    }

    fun animatePanel() {
        if (closed || gestureActive || back.activeJob != null) return
        // Repeated binds with the same target and snap mode leave the running tween alone instead
        // of restarting it.
        if (
            animation?.isActive == true &&
            animationTarget == targetProgress &&
            animationSnaps == targetSnaps
        ) return
        retireAnimation()
        if (presentedProgress == targetProgress) return
        val generation = animationGeneration
        val snaps = targetSnaps
        val from = presentedProgress
        val to = targetProgress
        animationTarget = to
        animationSnaps = snaps
        lateinit var job: Job
        // A lazy start assigns animation before the body can run, so its finally block sees the
        // right reference.
        job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                // Realigns the Animatable with presentedProgress, which a retired job may have
                // left elsewhere.
                animated.snapTo(from)
                // Checked again after the suspending snap, because state may have changed
                // meanwhile.
                if (closed || gestureActive || generation != animationGeneration) return@launch
                val animationSpec: AnimationSpec<Float> = if (snaps) SnapSpec() else tween(
                    durationMillis = 220
                )
                animated.animateTo(to, animationSpec) {
                    if (generation == animationGeneration) {
                        presentedProgress = value
                        changed()
                    }
                }
            } finally {
                // A newer job's reference is left in place.
                if (generation == animationGeneration) animation = null
            }
        }
        animation = job
        job.start()
    }

    fun retireAnimation() {
        // The bump makes the cancelled job's update block and finally block ignore it.
        animationGeneration++
        animation?.cancel()
        animation = null
    }

    override fun close() {
        if (closed) return
        closed = true
        retireAnimation()
        back.close()
        scope.cancel()
    }
}
