/*
 * Animates RecyclerView item adds, removes and moves with spring physics: alpha fades toward 1 or
 * 0, and translation springs back to zero. The animate callbacks only record a Motion for each
 * holder in the active map and set the view's starting state. runPendingAnimations then marks
 * those motions started and launches one coroutine that takes frame times from the clock and calls
 * frame until the map is empty. Each frame advances every started motion, dispatches per-holder
 * finish callbacks, and pruneFinished drops idle entries, stops the loop and reports that all
 * animations are done. A remove, a move, or an add that interrupts a remove starts from the view's
 * current value and the prior velocity.
 */
package app.garravan.reverb.nativeui

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import garravan.ui.animation.core.AnimationVector1D
import garravan.ui.animation.core.AnimationVector2D
import garravan.ui.animation.core.TargetBasedAnimation
import garravan.ui.animation.core.VectorConverter
import garravan.ui.animation.core.spring
import garravan.ui.runtime.MonotonicFrameClock
import garravan.ui.unit.IntOffset

/**
 * durationScale is read on every frame and must not be negative, or frame throws; 0 makes every
 * animation end on the next frame.
 */
class ReverbIncidentItemAnimator(
    private val frames: MonotonicFrameClock,
    private val scope: CoroutineScope,
    private val durationScale: () -> Number,
) : SimpleItemAnimator() {
    /**
     * Insertion order is kept, so each frame advances holders in the order their animations were
     * first recorded.
     */
    private val active = linkedMapOf<RecyclerView.ViewHolder, Motion>()
    private var frameJob: Job? = null

    /**
     * With change animations off and updated holders reused, a changed item keeps its holder, and
     * only its position change is animated.
     */
    init {
        supportsChangeAnimations = false
    }

    override fun canReuseUpdatedViewHolder(viewHolder: RecyclerView.ViewHolder): Boolean = true

    override fun animateAdd(holder: RecyclerView.ViewHolder): Boolean {
        val view = holder.itemView as? ReverbIncidentCardView
        if (view == null) {
            dispatchAnimationFinished(holder)
            return false
        }
        // When the add replaces a running fade-out, the fade-in starts at the current alpha and
        // velocity, so the item reverses smoothly instead of popping to 0.
        val motion = active.getOrPut(holder) { Motion(holder) }
        val replacing = motion.kind == Kind.REMOVE
        // Any add or remove callback still owed for this holder is dispatched before the new fade
        // takes over.
        finishAlphaCallback(motion)
        val initialVelocity = if (replacing) motion.alpha?.velocity ?: 0f else 0f
        val initial = if (replacing) view.alpha else 0f
        view.alpha = initial
        motion.alpha = FloatMotion(initial, 1f, initialVelocity)
        motion.kind = Kind.ADD
        // The fade waits for runPendingAnimations to set this flag; until then frame leaves it
        // alone.
        motion.alphaStarted = false
        return true
    }

    override fun animateRemove(holder: RecyclerView.ViewHolder): Boolean {
        val view = holder.itemView as? ReverbIncidentCardView
        if (view == null) {
            dispatchAnimationFinished(holder)
            return false
        }
        val motion = active.getOrPut(holder) { Motion(holder) }
        val initialVelocity = motion.alpha?.velocity ?: 0f
        finishAlphaCallback(motion)
        motion.alpha = FloatMotion(view.alpha, 0f, initialVelocity)
        motion.kind = Kind.REMOVE
        motion.alphaStarted = false
        return true
    }

    override fun animateChange(
        oldHolder: RecyclerView.ViewHolder,
        newHolder: RecyclerView.ViewHolder,
        fromX: Int,
        fromY: Int,
        toX: Int,
        toY: Int,
    ): Boolean {
        // Two different holders are not animated here; both are reported finished at once and
        // false tells RecyclerView nothing is pending.
        if (oldHolder !== newHolder) {
            dispatchAnimationFinished(oldHolder)
            dispatchAnimationFinished(newHolder)
            return false
        }
        return animateMove(newHolder, fromX, fromY, toX, toY)
    }

    override fun animateMove(
        holder: RecyclerView.ViewHolder,
        fromX: Int,
        fromY: Int,
        toX: Int,
        toY: Int,
    ): Boolean {
        val view = holder.itemView as? ReverbIncidentCardView
        if (view == null) {
            dispatchAnimationFinished(holder)
            return false
        }

        // Adding the current translation makes an interrupted move start where the view is now
        // drawn, e.g. fromX 100, translationX -20, toX 50 gives an offset of 30.
        val fromOffset = (fromX + view.translationX - toX).roundToInt()
        val fromOffsetY = (fromY + view.translationY - toY).roundToInt()
        // x in the high 32 bits, y in the low 32 bits
        val packed = (fromOffset.toLong() shl 32) or (fromOffsetY.toLong() and 0xFFFF_FFFFL)
        val motion = active[holder]
        // A move that is replaced gets its finished callback now, so it is not left waiting.
        if (motion?.offset != null) {
            dispatchAnimationFinished(holder)
            motion.moveStarted = false
        }
        // Zero means both offsets are 0, so there is nothing to animate; any leftover translation
        // is cleared and the holder is finished right away.
        if (packed == 0L) {
            motion?.offset = null
            view.translationX = 0f
            view.translationY = 0f
            dispatchAnimationFinished(holder)
            pruneFinished()
            return false
        }
        val target = active.getOrPut(holder) { Motion(holder) }
        // Carrying the old velocity keeps a redirected move continuous.
        val initialVelocity = target.offset?.velocity ?: AnimationVector2D(0f, 0f)
        target.offset = OffsetMotion(packed, initialVelocity)
        target.moveStarted = false
        // The view jumps to the old position at once, so it does not flash at its new layout slot
        // before the first frame.
        view.translationX = (packed shr 32).toInt().toFloat()
        view.translationY = (packed and 0xFFFF_FFFFL).toInt().toFloat()
        return true
    }

    override fun endAnimation(holder: RecyclerView.ViewHolder) {
        val view = holder.itemView
        // Holders with no recorded motion are ignored, so no second finish is dispatched for them.
        val motion = active.remove(holder) ?: return
        view.alpha = 1f
        view.translationX = 0f
        view.translationY = 0f
        finishAlphaCallback(motion)
        if (motion.offset != null) {
            motion.offset = null
            dispatchAnimationFinished(holder)
        }
        pruneFinished()
    }

    override fun endAnimations() {
        // The keys are copied because endAnimation removes entries from active while this loops.
        active.keys.toList().forEach(::endAnimation)
        frameJob?.cancel()
        frameJob = null
    }

    override fun isRunning(): Boolean = active.isNotEmpty()

    override fun runPendingAnimations() {
        active.values.forEach { motion ->
            if (motion.kind != null && !motion.alphaStarted) {
                motion.alphaStarted = true
            }
            if (motion.offset != null && !motion.moveStarted) {
                motion.moveStarted = true
            }
        }
        // Only one frame loop runs at a time; later batches join the running loop.
        if (frameJob?.isActive == true || active.isEmpty()) return
        frameJob = scope.launch {
            // The loop stops once every motion is pruned, and pruneFinished also cancels the job
            // when it empties the map.
            while (isActive && active.isNotEmpty()) {
                frames.withFrameNanos(::frame)
            }
        }
    }

    private fun frame(frameNanos: Long) {
        val scale = durationScale().toFloat()
        // A negative scale would run time backwards, so it is rejected.
        require(scale >= 0f)
        active.values.toList().forEach { motion ->
            val holder = motion.holder
            // The snapshot may hold motions that a dispatched callback already ended or replaced
            // during this frame; those are skipped.
            if (active[holder] !== motion) return@forEach
            val view = holder.itemView
            motion.alpha?.takeIf { motion.alphaStarted }?.let { animation ->
                val startNanos = animation.start.takeIf { it != Long.MIN_VALUE }
                    ?: frameNanos.also { animation.start = it }
                // A zero scale means animations are off, so jump straight to the end.
                val animationNanos = if (scale == 0f) {
                    // Otherwise elapsed time is divided by the scale, e.g. 16 ms of frames at
                    // scale 0.5 counts as 32 ms of animation.
                    animation.animation.durationNanos
                } else {
                    ((frameNanos - startNanos) / scale).toLong()
                }
                // The velocity is saved so a later add or remove on this holder can continue from
                // it.
                animation.velocity = animation.animation.getVelocityVectorFromNanos(animationNanos).value
                animation.finished = animation.animation.isFinishedFromNanos(animationNanos)
                // The spring can overshoot its target, so alpha is clamped to its valid range.
                view.alpha = animation.animation.getValueFromNanos(animationNanos).coerceIn(0f, 1f)
                if (animation.finished) {
                    motion.alpha = null
                    // A finished fade-out leaves the holder fully reset, with alpha 1 and no
                    // translation, before RecyclerView takes it back. Any move in progress is
                    // finished with it.
                    if (motion.kind == Kind.REMOVE) {
                        active.remove(holder)
                        val hadOffset = motion.offset != null
                        motion.offset = null
                        motion.moveStarted = false
                        view.alpha = 1f
                        view.translationX = 0f
                        view.translationY = 0f
                        if (hadOffset) dispatchAnimationFinished(holder)
                        finishAlphaCallback(motion)
                        return@forEach
                    }
                    // A finished fade-in only sends its add callback; a move still running on the
                    // same holder keeps going.
                    finishAlphaCallback(motion)
                }
            }
            motion.offset?.takeIf { motion.moveStarted }?.let { animation ->
                val startNanos = animation.start.takeIf { it != Long.MIN_VALUE }
                    ?: frameNanos.also { animation.start = it }
                val animationNanos = if (scale == 0f) {
                    animation.animation.durationNanos
                } else {
                    ((frameNanos - startNanos) / scale).toLong()
                }
                animation.velocity = animation.animation.getVelocityVectorFromNanos(animationNanos)
                animation.finished = animation.animation.isFinishedFromNanos(animationNanos)
                // The packed value uses the same layout as in animateMove: x in the high word and
                // y in the low word.
                val offset = animation.animation.getValueFromNanos(animationNanos).packedValue
                view.translationX = (offset shr 32).toInt().toFloat()
                view.translationY = (offset and 0xFFFF_FFFFL).toInt().toFloat()
                if (animation.finished) {
                    motion.offset = null
                    motion.moveStarted = false
                    dispatchAnimationFinished(holder)
                }
            }
        }
        // Finished motions are pruned after the loop, not during it.
        pruneFinished()
    }

    /**
     * Dispatches the add or remove callback still owed for a motion, at most once. Clearing kind
     * first makes later calls return early.
     */
    private fun finishAlphaCallback(motion: Motion) {
        val kind = motion.kind ?: return
        val holder = motion.holder
        motion.kind = null
        motion.alphaStarted = false
        when (kind) {
            Kind.ADD -> dispatchAnimationFinished(holder)
            Kind.REMOVE -> dispatchAnimationFinished(holder)
        }
    }

    /**
     * Removes motions with neither a fade nor a move left, and signals the end of all animations
     * once none remain.
     */
    private fun pruneFinished() {
        val iterator = active.entries.iterator()
        while (iterator.hasNext()) {
            val motion = iterator.next().value
            if (motion.alpha == null && motion.offset == null) iterator.remove()
        }
        if (active.isEmpty()) {
            frameJob?.cancel()
            frameJob = null
            dispatchAnimationsFinished()
        }
    }

    /**
     * kind records which add or remove callback is still owed; alphaStarted and moveStarted gate
     * the two animations until runPendingAnimations runs.
     */
    private class Motion(val holder: RecyclerView.ViewHolder) {
        var kind: Kind? = null
        var alpha: FloatMotion? = null
        var alphaStarted = false
        var offset: OffsetMotion? = null
        var moveStarted = false
    }

    private enum class Kind { ADD, REMOVE }

    /**
     * start holds Long.MIN_VALUE until the first frame after the fade starts, which then becomes
     * time zero.
     */
    private class FloatMotion(initialValue: Float, targetValue: Float, initialVelocity: Float) {
        val animation = TargetBasedAnimation(
            animationSpec = spring(
                stiffness = 400f,
            ),
            initialValue = initialValue,
            targetValue = targetValue,
            typeConverter = Float.VectorConverter,
            initialVelocityVector = AnimationVector1D(initialVelocity),
        )
        /**
         * This is updated each frame, so a replacing animation can start from the current speed.
         */
        var velocity = initialVelocity
        var start = Long.MIN_VALUE
        var finished = false
    }

    /**
     * The offset springs from the packed start offset toward zero, meaning no translation.
     */
    private class OffsetMotion(initialOffset: Long, initialVelocity: AnimationVector2D) {
        val animation = TargetBasedAnimation(
            animationSpec = spring(
                stiffness = 400f,
                // x = 1, y = 1
                visibilityThreshold = IntOffset(4294967297L),
            ),
            initialValue = IntOffset(initialOffset),
            targetValue = IntOffset(0L),
            typeConverter = IncidentOffsetConverter,
            initialVelocityVector = AnimationVector2D(initialVelocity.v1, initialVelocity.v2),
        )

        /**
         * A new vector is made from the components rather than keeping the one passed in.
         */
        var velocity = AnimationVector2D(initialVelocity.v1, initialVelocity.v2)
        var start = Long.MIN_VALUE
        var finished = false
    }
}
