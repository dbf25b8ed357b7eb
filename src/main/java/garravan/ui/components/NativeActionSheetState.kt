/*
 * Tracks a bottom sheet's vertical offset between a hidden and an expanded anchor, and moves it by
 * spring animation or user drag. Every move runs under one MutatorMutex, so an animation and a
 * drag never write offset at the same time. Each write goes through a drag scope that stores
 * offset and velocity and calls changed. Anchor or target changes made during a move are published
 * to a StateFlow, which restarts the running animation toward the new end. While dismissalAllowed
 * is false the sheet is held on the expanded anchor, and finishClosest settles currentValue after
 * each move.
 */
package garravan.ui.components

import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import garravan.ui.animation.core.AnimationSpec
import garravan.ui.animation.core.AnimationState
import garravan.ui.animation.core.AnimationVector1D
import garravan.ui.animation.core.SpringSpec
import garravan.ui.animation.core.VectorConverter
import garravan.ui.animation.core.animateTo
import garravan.ui.animation.core.spring
import garravan.ui.foundation.MutatePriority
import garravan.ui.foundation.MutatorMutex
import app.garravan.reverb.nativeui.NativeSheetDragScope

class NativeActionSheetState(
    val density: () -> Float,
    val changed: () -> Unit,
    val dismissalAllowed: () -> Boolean,
) {
    private val mutex = MutatorMutex()
    /**
     * NaN until the first position is set; readers treat NaN as 0f.
     */
    var offset: Float = Float.NaN
    var currentValue: NativeSheetValue = NativeSheetValue.HIDDEN
    var anchors: NativeSheetAnchors? = null
    /**
     * Set while an animation or a blocked re-measure is pending; it overrides targetValue and is
     * cleared when animateTo ends.
     */
    var dragTarget: NativeSheetValue? = null
    var lastVelocity: Float = 0f
    /**
     * Bumped on each veto so a running animateTo can tell that a veto happened after it started.
     */
    var dismissalVetoRevision: Long = 0L

    internal data class RestartInput(
        val anchors: NativeSheetAnchors?,
        val target: NativeSheetValue?,
    )

    private val restart = MutableStateFlow(RestartInput(null, null))

    private val dragScope =
        object : NativeSheetDragScope {
            override fun dragTo(
                delta: Float,
                velocity: Float,
            ) {
                // The value is stored as the absolute offset, not added to the current one.
                offset = delta
                lastVelocity = velocity
                changed()
            }
        }

    private val userDragScope =
        object : NativeSheetDragScope {
            override fun dragTo(
                delta: Float,
                velocity: Float,
            ) {
                // While dismissal is vetoed, user drags are pinned to the expanded anchor.
                val maximum = (anchors?.expanded).takeIf { !dismissalAllowed() }
                // Velocity is always recorded as 0 for user drags.
                dragScope.dragTo(maximum ?: delta, 0f)
            }
        }

    val targetValue: NativeSheetValue
        get() = dragTarget ?: when {
            offset.isNaN() -> currentValue
            else -> computeTarget(offset, currentValue, velocity = 0f)
        }

    /**
     * Commits away from current only past a 56-density band or on a fast release. With density 2
     * (threshold 250, band 112) and HIDDEN at 1000, a slow upward offset of 950 stays HIDDEN
     * because 950 > 888, while 850 commits. With EXPANDED at 400, a slow downward offset of 480
     * stays EXPANDED because 480 < 512.
     */
    internal fun computeTarget(offset: Float, current: NativeSheetValue, velocity: Float): NativeSheetValue {
        val anchors = anchors ?: return current
        val currentOffset = anchors.position(current)
        // Release velocity (scaled by density) that always commits to the nearest anchor.
        val threshold = density() * 125f
        return when {
            currentOffset == offset || currentOffset.isNaN() -> current
            !(currentOffset < offset) -> anchors.nearest(offset, false).also {
                if (!(velocity <= -threshold)) {
                    val startBand = abs(currentOffset - abs(density() * 56f))
                    val rejected = if (offset < 0f) abs(offset) < startBand else offset > startBand
                    if (rejected) return current
                }
            }
            else -> anchors.nearest(offset, true).also {
                if (!(velocity >= threshold) && offset < abs(abs(density() * 56f) + currentOffset)) {
                    return current
                }
            }
        }
    }

    fun measured(container: Int, sheet: Int) {
        val hidden = container.toFloat()
        // Example: container 2000 and sheet 800 give anchors 2000 and 1200. A sheet taller than
        // the container clamps expanded to 0, and a zero-height sheet has no expanded anchor.
        val expanded = if (sheet == 0) null else max(0f, hidden - sheet)
        val nextAnchors = NativeSheetAnchors(hidden, expanded)
        // Resolved against the old anchors, so a pending EXPANDED target falls back to HIDDEN when
        // the new layout has no expanded anchor.
        val target = when (targetValue) {
            NativeSheetValue.HIDDEN -> NativeSheetValue.HIDDEN
            NativeSheetValue.EXPANDED -> expanded?.let { NativeSheetValue.EXPANDED } ?: NativeSheetValue.HIDDEN
        }
        if (anchors == nextAnchors) return
        anchors = nextAnchors
        // Fails while an animation or drag holds the mutex. The target then goes into dragTarget,
        // and publishRestart lets the running animation restart toward it.
        val owned = mutex.tryMutate {
            val position = nextAnchors.position(target)
            if (!position.isNaN()) {
                dragScope.dragTo(position, 0f)
                dragTarget = null
            }
            currentValue = target
        }
        if (!owned) {
            dragTarget = target
        }
        publishRestart()
        changed()
    }

    /**
     * Reuses the last recorded velocity and ignores later vetoes, since the target is already
     * EXPANDED.
     */
    suspend fun show() = animateTo(NativeSheetValue.EXPANDED, spatialSpec, lastVelocity, cancelOnDismissalVeto = false)

    /**
     * Settles on the anchor that the offset and release velocity commit to; a HIDDEN target uses
     * the hide spring and is subject to the dismissal veto.
     */
    suspend fun settle(velocity: Float) {
        val target = if (offset.isNaN()) currentValue else computeTarget(offset, currentValue, velocity)
        if (target == NativeSheetValue.HIDDEN) {
            animateTo(target, hideSpec, velocity, cancelOnDismissalVeto = true)
        } else {
            animateTo(target, spatialSpec, velocity, cancelOnDismissalVeto = false)
        }
    }

    /** Animates to HIDDEN with the hide spring; a dismissal veto turns it back to expanded. */
    suspend fun hide() = animateTo(NativeSheetValue.HIDDEN, hideSpec, lastVelocity, cancelOnDismissalVeto = true)

    suspend fun animateTo(
        target: NativeSheetValue,
        spec: AnimationSpec<Float>,
        velocity: Float,
        cancelOnDismissalVeto: Boolean,
    ) {
        // A hide requested during a veto is turned into an expand.
        val admittedTarget = if (target == NativeSheetValue.HIDDEN && !dismissalAllowed()) {
            NativeSheetValue.EXPANDED
        } else {
            target
        }
        val nextAnchors = anchors
        // Without a usable anchor there is nothing to animate, so only the logical value is
        // switched.
        if (nextAnchors == null || nextAnchors.position(admittedTarget).isNaN()) {
            currentValue = admittedTarget
            changed()
            return
        }
        val vetoRevision = dismissalVetoRevision
        var vetoCommitted = false
        try {
            mutex.mutate(MutatePriority.Default) {
                dragTarget = admittedTarget
                publishRestart()
                changed()
                // Each distinct anchors/target pair restarts the spring from the current offset
                // with the initial velocity, so a re-measure mid-flight retargets the animation.
                restartable(inputs = true) { request ->
                    val animationTarget = request.target ?: targetValue
                    request.anchors?.position(animationTarget)?.takeIf { !it.isNaN() }?.let { endOffset ->
                        val startOffset = if (offset.isNaN()) 0f else offset
                        AnimationState(Float.VectorConverter, startOffset, AnimationVector1D(velocity)).animateTo(
                            targetValue = endOffset,
                            animationSpec = spec,
                        ) {
                            val keepsTarget =
                                !cancelOnDismissalVeto && animationTarget != NativeSheetValue.HIDDEN
                            // A veto counts if dismissal is disallowed now or was vetoed at any
                            // point since this call began.
                            val vetoed = !keepsTarget &&
                                !(dismissalAllowed() && vetoRevision == dismissalVetoRevision)
                            val expanded = request.anchors?.expanded
                            // In cancelling mode the sheet snaps to expanded and the animation
                            // stops.
                            if (cancelOnDismissalVeto && vetoed && expanded != null) {
                                retainExpandedAfterVeto(expanded)
                                cancelAnimation()
                            } else {
                                // This flag lives outside the restartable block, so after a hide
                                // is vetoed, later frames and restarts keep pinning to expanded.
                                if (animationTarget == NativeSheetValue.HIDDEN && vetoed) {
                                    vetoCommitted = true
                                }
                                if (vetoCommitted && expanded != null) {
                                    retainExpandedAfterVeto(expanded)
                                } else {
                                    dragScope.dragTo(value, this.velocity)
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            // Runs on cancellation as well, so a stale target never outlives the animation.
            dragTarget = null
            publishRestart()
            finishClosest()
        }
    }

    private fun retainExpandedAfterVeto(expanded: Float) {
        currentValue = NativeSheetValue.EXPANDED
        // Replacing a pending HIDDEN target restarts any running animation toward expanded.
        if (dragTarget == NativeSheetValue.HIDDEN) {
            dragTarget = NativeSheetValue.EXPANDED
            publishRestart()
        }
        dragScope.dragTo(expanded, 0f)
    }

    fun dismissalAdmissionChanged() {
        // Only a change to disallowed is acted on. The revision is bumped even before anchors
        // exist.
        if (dismissalAllowed()) return
        dismissalVetoRevision++
        val expanded = anchors?.expanded ?: return
        // A sheet that is already hidden and not being hidden is left where it is.
        if (currentValue == NativeSheetValue.HIDDEN && dragTarget != NativeSheetValue.HIDDEN) return
        retainExpandedAfterVeto(expanded)
    }

    suspend fun drag(priority: MutatePriority, block: suspend NativeSheetDragScope.() -> Unit) =
        try {
            mutex.mutate(priority) { userDragScope.block() }
        } finally {
            finishClosest()
        }

    fun newOffsetForDelta(delta: Float): Float {
        val nextAnchors = checkNotNull(anchors)
        val ceiling = when {
            // When dismissal is disallowed the ceiling equals minimum, so every drag clamps to a
            // single value.
            dismissalAllowed() -> nextAnchors.expanded?.let { max(it, nextAnchors.hidden) } ?: nextAnchors.hidden
            else -> nextAnchors.minimum
        }
        // Example: with hidden 2000, offset 1900 and delta 300, the result is clamped to 2000.
        return (if (offset.isNaN()) 0f else offset).plus(delta).coerceIn(nextAnchors.minimum, ceiling)
    }

    private fun publishRestart() {
        restart.value = RestartInput(anchors = anchors, target = dragTarget)
    }

    // Runs block for each distinct restart input, cancelling and joining the previous run first.
    private suspend fun restartable(inputs: Boolean, block: suspend (RestartInput) -> Unit) {
        // The previous job is cancelled with NativeSheetDragFinished, and that exception is
        // swallowed here so it ends the run quietly.
        try {
            coroutineScope {
                var job: Job? = null
                restart.map {
                    // With inputs false only anchor changes cause a restart.
                    if (inputs) it else RestartInput(anchors = it.anchors, target = null)
                }.distinctUntilChanged().collect { input ->
                    job?.apply {
                        cancel(NativeSheetDragFinished())
                        join()
                    }
                    // UNDISPATCHED runs block at once, up to its first suspension, so the restart
                    // takes effect without waiting for a dispatch.
                    job = launch(start = CoroutineStart.UNDISPATCHED) {
                        block(input)
                        // The restart flow never completes, so a block that finishes ends the
                        // collection; the catch below swallows this.
                        this@coroutineScope.cancel(NativeSheetDragFinished())
                    }
                }
            }
        } catch (ignored: NativeSheetDragFinished) {
        }
    }

    private fun finishClosest() {
        val nextAnchors = anchors ?: return
        val target = nextAnchors.nearest(offset, null)
        // currentValue only changes when the offset is within half a pixel of an anchor. A NaN
        // offset never passes this check.
        if (abs(offset - nextAnchors.position(target)) <= 0.5f) currentValue = target
        changed()
    }

    companion object {
        /**
         * A damping ratio below 1 lets the expand spring overshoot slightly. The specs with
         * damping 1 settle without overshoot, and a higher stiffness makes them settle faster.
         */
        val spatialSpec: SpringSpec<Float> = spring(
            dampingRatio = 0.9f,
            stiffness = 700f,
        )
        val hideSpec: SpringSpec<Float> = spring(
            dampingRatio = 1f,
            stiffness = 3_800f,
        )
        val scrimSpec: SpringSpec<Float> = spring(
            dampingRatio = 1f,
            stiffness = 1_600f,
        )
    }
}
