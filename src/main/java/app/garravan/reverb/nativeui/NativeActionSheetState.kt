package app.garravan.reverb.nativeui

import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.max
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import garravan.ui.animation.core.AnimationSpec
import garravan.ui.animation.core.animate
import garravan.ui.animation.core.spring
import garravan.ui.foundation.MutatePriority
import garravan.ui.foundation.MutatorMutex

class NativeActionSheetState(
    val density: () -> Number,
    val changed: () -> Unit,
    val dismissalAllowed: () -> Boolean,
) {
    /**
     * RestartInput represents the inputs for restarting the animation. When one of the inputs change, the coroutine will be restarted with the new values.
     */
    data class RestartInput(
        val anchors: NativeSheetAnchors?,
        val target: NativeSheetValue?,
    )

    val mutex = MutatorMutex()
    val restart = MutableStateFlow(RestartInput(null, null))

    var currentValue = NativeSheetValue.HIDDEN
    var offset = Float.NaN
    var dragTarget: NativeSheetValue? = null

    var anchors: NativeSheetAnchors? = null
    var lastVelocity = 0f
    var dismissalVetoRevision = 0L

    val dragScope: NativeSheetDragScope = object : NativeSheetDragScope {
        override fun dragTo(offset: Float, velocity: Float) {
            this@NativeActionSheetState.offset = offset
            lastVelocity = velocity
            changed()
        }
    }

    val userDragScope: NativeSheetDragScope = object : NativeSheetDragScope {
        override fun dragTo(offset: Float, velocity: Float) {
            // while dismissal is not allowed, the sheet stays pinned to the expanded anchor
            val expanded = anchors?.expanded
            // While dismissal is disallowed, every drag position is replaced by the expanded
            // anchor.
            val clampedOffset = if (!dismissalAllowed() && expanded != null) {
                expanded
            } else {
                offset
            }

            // User drags always report zero velocity. The passed velocity is discarded.
            dragScope.dragTo(clampedOffset, 0f)
        }
    }

    /**
     * Animates to a target value such as [NativeSheetValue.EXPANDED], or [NativeSheetValue.HIDDEN].
     *
     * @param targetValue The target value to animate to.
     * @param animationSpec The animation spec to use for the animation.
     * @param velocity The initial velocity of the animation. (useful for natural gestures)
     */
    suspend fun animateTo(
        targetValue: NativeSheetValue,
        animationSpec: AnimationSpec<Float>,
        velocity: Float,
    ) {
        // HIDDEN is turned into EXPANDED while dismissal is disallowed, so a programmatic hide
        // cannot bypass the veto.
        val admittedTarget = if (targetValue == NativeSheetValue.HIDDEN && !dismissalAllowed()) {
            NativeSheetValue.EXPANDED
        } else {
            targetValue
        }
        val anchors = anchors
        // If there is no anchor yet, the value is recorded without animating. measured() later
        // moves the offset to it.
        if (anchors == null || anchors.position(admittedTarget).isNaN()) {
            // we don't have an anchor for the target, so we can't animate
            currentValue = admittedTarget
            changed()
            return
        }
        val startGeneration = dismissalVetoRevision
        var vetoed = false

        try {
            mutex.mutate(MutatePriority.Default) {
                dragTarget = admittedTarget
                publishRestart()

                changed()

                // Restart on anchor changes
                restartable(targeted = true) { (anchors, inputTarget) ->
                    val target = inputTarget ?: getTargetValue()
                    val targetAnchor = anchors?.position(target) ?: Float.NaN
                    if (targetAnchor.isNaN()) return@restartable

                    // A NaN offset, meaning the sheet has never been placed, starts the animation
                    // from 0.
                    val startOffset = if (offset.isNaN()) 0f else offset
                    animate(startOffset, targetAnchor, velocity, animationSpec) { value, velocity ->
                        if (target == NativeSheetValue.HIDDEN && (!dismissalAllowed() || dismissalVetoRevision != startGeneration)) vetoed = true
                        val expanded = anchors?.expanded
                        // While vetoed, the sheet is pinned to the expanded anchor with zero
                        // velocity, ignoring the animated value. Without an expanded anchor the
                        // animation still runs toward HIDDEN.
                        if (vetoed && expanded != null) {
                            currentValue = NativeSheetValue.EXPANDED
                            // This is republished only on the first vetoed frame. The restartable
                            // block then restarts toward EXPANDED instead of re-emitting on every
                            // frame.
                            if (dragTarget == NativeSheetValue.HIDDEN) {
                                dragTarget = NativeSheetValue.EXPANDED
                                publishRestart()
                            }
                            dragScope.dragTo(expanded, 0f)
                        } else {
                            dragScope.dragTo(value, velocity)
                        }
                    }
                }
            }
        } finally {
            // This runs even on cancellation, so a stale target never outlives its animation and
            // the restart flow is reset.
            dragTarget = null
            publishRestart()

            finishClosest()
        }
    }

    /**
     * Computes the offset after dragging the sheet by the given [delta], clamped to the anchors.
     *
     * @param delta The amount to drag the sheet by.
     * @return The updated offset.
     */
    fun newOffsetForDelta(delta: Float): Float {
        val anchors = anchors
        checkNotNull(anchors)

        // When dismissal is allowed, drags may reach the lower of the two anchors on screen (the
        // larger offset). Otherwise the upper bound equals the minimum, so every delta is clamped
        // to anchors.minimum.
        val upperBound = if (dismissalAllowed()) {
            val upperAnchor = anchors.expanded
            val lowerAnchor = anchors.hidden
            if (upperAnchor != null) {
                max(upperAnchor, lowerAnchor)
            } else {
                lowerAnchor
            }
        } else {
            anchors.minimum
        }
        // A NaN offset, meaning not yet placed, is treated as 0 before the delta is applied.
        return ((if (!offset.isNaN()) offset else 0f) + delta)
            .coerceIn(anchors.minimum, upperBound)
    }

    suspend fun drag(priority: MutatePriority, block: suspend NativeSheetDragScope.() -> Unit) {
        try {
            mutex.mutate(priority) {
                restartable(targeted = false) {
                    block(userDragScope)
                }
            }
        } finally {
            // check that we are at rest on exit, and update the current value
            finishClosest()
        }
    }

    fun finishClosest() {
        // fix the current value to a pinned value if we are within 0.5 units of the target
        val anchors = anchors ?: return
        val target = anchors.nearest(offset, null)
        val distance = (this.offset - anchors.position(target)).absoluteValue
        // Values are snapped only within 0.5 units of the nearest anchor. A sheet left between
        // anchors keeps its previous currentValue.
        if (distance <= 0.5f) {
            // we are within 0.5 units of the target, so we can snap to it
            currentValue = target
        }
        changed()
    }

    fun publishRestart() {
        restart.value = RestartInput(anchors = anchors, target = dragTarget)
    }

    /**
     * Collects the flow, and if the inputs change, cancels the current job and starts a new one.
     */
    suspend fun restartable(targeted: Boolean, block: suspend ((RestartInput) -> Unit)) {
        try {
            coroutineScope {
                var lastJob: Job? = null
                restart
                    .map {
                        if (targeted) {
                            it
                        } else {
                            // Untargeted callers drop the target here, so a user drag restarts
                            // only when the anchors change, not when dragTarget changes.
                            it.copy(target = null)
                        }
                    }
                    .distinctUntilChanged()
                    .collect {
                        // The previous block is cancelled and joined before the next is launched,
                        // so two blocks never write the offset at the same time.
                        lastJob?.let { job ->
                            job.cancel(NativeSheetDragFinished())
                            job.join()
                        }
                        // UNDISPATCHED starts the block immediately inside collect, before the
                        // next emission is read.
                        lastJob = launch(start = CoroutineStart.UNDISPATCHED) {
                            block(it)
                            // The restart flow never completes, so a block that finishes normally
                            // must cancel the whole scope to end collection. The matching catch
                            // below swallows this exception.
                            this@coroutineScope.cancel(NativeSheetDragFinished())
                        }
                    }
            }
        } catch (_: NativeSheetDragFinished) {}
    }


    /*
     * Updates the anchors using the new placement.
     */
    fun measured(containerHeight: Int, sheetHeight: Int) {
        val collapsedOffset = containerHeight.toFloat()
        // A zero sheet height yields no expanded anchor. For example, container 800 and sheet 300
        // give expanded 500 and hidden 800. A sheet of 1000 clamps expanded to 0.
        val expandedOffset = if (sheetHeight != 0) {
            max(0f, containerHeight.toFloat() - sheetHeight)
        } else {
            null
        }

        val newAnchors = NativeSheetAnchors(
            hidden = collapsedOffset,
            expanded = expandedOffset,
        )

        var newTarget = NativeSheetValue.HIDDEN

        when (getTargetValue()) {
            NativeSheetValue.HIDDEN -> newTarget = NativeSheetValue.HIDDEN
            // EXPANDED is kept only when an expanded anchor exists; otherwise the target falls
            // back to HIDDEN.
            NativeSheetValue.EXPANDED -> if (expandedOffset != null) {
                newTarget = NativeSheetValue.EXPANDED
            }
        }

        // Equal anchors mean nothing changed, so the current value and the drag target are left as
        // they were.
        if (this.anchors == newAnchors) return
        this.anchors = newAnchors

        // If an animation or drag holds the mutex, the offset is not moved here. Instead, the new
        // target and anchors are published so the running restartable block restarts against them.
        val mutexLocked = (this@NativeActionSheetState.mutex.mutex as Mutex).tryLock()
        if (mutexLocked) {
            try {
                val anchor = newAnchors.position(newTarget)
                if (!anchor.isNaN()) {
                    // if we have an anchor, drag to it
                    dragScope.dragTo(anchor, 0f)
                    dragTarget = null
                }
                currentValue = newTarget
            } finally {
                // we acquired the lock, so need to release it
                (this@NativeActionSheetState.mutex.mutex as Mutex).unlock()
            }
        }

        if (!mutexLocked) {
            // we need to restart the current restart job to let it know.
            dragTarget = newTarget
        }

        publishRestart()
        changed()
    }

    fun getTargetValue(): NativeSheetValue {
        val target = dragTarget
        if (target == null) {
            if (!offset.isNaN()) {
                return computeTarget(offset, currentValue, velocity = 0f)
            } else {
                return currentValue
            }
        } else {
            return target
        }
    }

    internal fun computeTarget(offset: Float, lastValue: NativeSheetValue, velocity: Float): NativeSheetValue {
        val anchors = anchors

        if (anchors != null) {
            val lastAnchor = anchors.position(lastValue)
            // With density 2 this threshold is 250. Velocities at or beyond it pick the next
            // anchor regardless of distance.
            val velocityThreshold = 125f * density().toFloat()
            val targetValue: NativeSheetValue

            // If there is no anchor for the last value, or the offset sits exactly on it, the
            // value is unchanged.
            if (lastAnchor == offset || lastAnchor.isNaN()) {
                return lastValue
            } else if (lastAnchor < offset) {
                // Swiping down
                targetValue = anchors.nearest(offset, true)

                // A downward swipe commits once it passes 56 density units below the last anchor.
                // For example, anchor 500 at density 2 commits at offset 612 or more.
                if (velocity >= velocityThreshold || offset >= abs(lastAnchor + abs(56f * density().toFloat()))) {
                    return targetValue
                } else {
                    return lastValue
                }
            } else {
                // Swiping up
                targetValue = anchors.nearest(offset, false)

                if (velocity <= -velocityThreshold) {
                    return targetValue
                }
                // An upward swipe must travel 56 density units above the last anchor. For example,
                // anchor 800 at density 2 needs an offset of 688 or less.
                val positionalThreshold = abs(lastAnchor - abs(56f * density().toFloat()))
                val withinPositionalThreshold = if (offset >= 0f) offset > positionalThreshold else offset.absoluteValue < positionalThreshold
                return if (withinPositionalThreshold) {
                    lastValue
                } else {
                    targetValue
                }
            }
        } else {
            return lastValue
        }
    }

    companion object {
        val spatialSpec = spring<Float>(dampingRatio = 0.9f, stiffness = 700f)

        val hideSpec = spring<Float>(dampingRatio = 1f, stiffness = 3800f)

        val scrimSpec = spring<Float>(dampingRatio = 1f, stiffness = 1600f)
    }
}
