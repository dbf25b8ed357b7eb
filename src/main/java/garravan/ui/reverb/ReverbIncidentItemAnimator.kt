/*
 * Runs RecyclerView add, remove and move animations for incident cards with springs stepped on a
 * frame clock, not with view property animators. Each animate call creates or replaces a
 * per-holder Motion in active and carries over the current velocity, so an interrupted fade or
 * slide keeps going smoothly. runPendingAnimations then starts one coroutine that calls advance
 * once per frame while any Motion remains. advance writes alpha and translation onto the item view
 * and dispatches finish callbacks as springs settle. pruneFinished drops idle Motions, and once
 * the map is empty it stops the loop and reports the end.
 */
package garravan.ui.reverb

import androidx.recyclerview.widget.RecyclerView.ViewHolder
import androidx.recyclerview.widget.SimpleItemAnimator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import garravan.ui.animation.core.AnimationPlayTime
import garravan.ui.animation.core.AnimationVector1D
import garravan.ui.animation.core.AnimationVector2D
import garravan.ui.animation.core.FloatToVector
import garravan.ui.animation.core.TargetBasedAnimation
import garravan.ui.animation.core.VectorConverter
import garravan.ui.animation.core.spring
import garravan.ui.runtime.MonotonicFrameClock
import garravan.ui.unit.IntOffset
import kotlin.math.roundToInt

/**
 * durationScale is read again on every frame, so a changed animation scale also affects springs
 * already running, and a negative result counts as zero.
 */
internal class ReverbIncidentItemAnimator(
    private val frames: MonotonicFrameClock,
    private val scope: CoroutineScope,
    internal val durationScale: () -> Float,
) : SimpleItemAnimator() {

    enum class Kind { ADD, REMOVE }

    /**
     * Alpha spring state for one holder. velocity is refreshed every frame so that a replacement
     * FloatMotion can start from it, and finished latches once the spring settles so that advance
     * can release the track.
     */
    class FloatMotion(
        initial: Float,
        target: Float,
        var velocity: Float,
    ) {
        val animation = TargetBasedAnimation(
            spring(stiffness = 400f),
            FloatToVector,
            initial,
            target,
            AnimationVector1D(velocity),
        )
        val clock = AnimationPlayTime(false)
        var finished = false
    }

    /** Move spring state for one holder: the spring, its play clock and its latest velocity. */
    class OffsetMotion(
        val animation: TargetBasedAnimation<IntOffset, AnimationVector2D>,
        var velocity: AnimationVector2D,
    ) {
        val clock = AnimationPlayTime(false)
    }

    /**
     * One entry per holder in active, with independent alpha and offset tracks; the entry stays
     * until both are null. kind records which finish dispatch the alpha track still owes.
     */
    class Motion(val holder: ViewHolder) {
        var alpha: FloatMotion? = null
        /**
         * For a move: the spring, its play clock and the latest 2D velocity.
         */
        var offset: OffsetMotion? = null
        var kind: Kind? = null
        var alphaStarted = false
        var moveStarted = false
    }

    /**
     * Insertion order is kept, so each frame updates holders in the order their animations were
     * requested.
     */
    internal val active = LinkedHashMap<ViewHolder, Motion>()
    private var frameJob: Job? = null

    init {
        durationScale()
        supportsChangeAnimations = false
    }

    /**
     * Fades the card in to 1, or finishes at once with false if the view is not a
     * ReverbIncidentCardView. A holder that was mid-removal reverses from its visible alpha and
     * keeps its velocity, so a card fading out at 0.4 climbs back from 0.4 instead of snapping to
     * 0.
     */
    override fun animateAdd(holder: ViewHolder): Boolean {
        val card = holder.itemView as? ReverbIncidentCardView ?: run {
            dispatchAnimationFinished(holder)
            return false
        }
        val motion = active.getOrPut(holder) { Motion(holder) }
        val wasRemoving = motion.kind == Kind.REMOVE
        // wasRemoving must be read before this call, because finishAlphaCallback clears kind while
        // dispatching the finish owed for the earlier fade.
        finishAlphaCallback(motion)
        val retainedVelocity = if (wasRemoving) motion.alpha?.velocity ?: 0f else 0f
        val startAlpha = if (wasRemoving) card.alpha else 0f
        card.alpha = startAlpha
        motion.alpha = FloatMotion(startAlpha, 1f, retainedVelocity)
        motion.kind = Kind.ADD
        motion.alphaStarted = false
        return true
    }

    /**
     * Fades from the card's current alpha to 0 and takes over any running alpha velocity, so
     * cancelling an add partway through reverses smoothly.
     */
    override fun animateRemove(holder: ViewHolder): Boolean {
        val card = holder.itemView as? ReverbIncidentCardView ?: run {
            dispatchAnimationFinished(holder)
            return false
        }
        val motion = active.getOrPut(holder) { Motion(holder) }
        val retainedVelocity = motion.alpha?.velocity ?: 0f
        finishAlphaCallback(motion)
        motion.alpha = FloatMotion(card.alpha, 0f, retainedVelocity)
        motion.kind = Kind.REMOVE
        motion.alphaStarted = false
        return true
    }

    /**
     * RecyclerView has already laid the view out at toX/toY, so the card is translated back to
     * where it appeared and a spring carries that offset to zero.
     */
    override fun animateMove(
        holder: ViewHolder,
        fromX: Int,
        fromY: Int,
        toX: Int,
        toY: Int,
    ): Boolean {
        val card = holder.itemView as? ReverbIncidentCardView ?: run {
            dispatchAnimationFinished(holder)
            return false
        }
        // The current translation is added so an interrupted move restarts from where the card is
        // seen: translationX 10, fromX 100 and toX 40 start the spring at x = 70.
        val fromOffset = IntOffset(
            x = (card.translationX + fromX - toX).roundToInt(),
            y = (card.translationY + fromY - toY).roundToInt(),
        )
        val existing = active[holder]
        // A move already in flight owes its finish dispatch, which is sent before the move is
        // replaced.
        if (existing?.offset != null) {
            dispatchAnimationFinished(holder)
            existing.moveStarted = false
        }
        // With no distance to cover, the offset is cleared and the finish is sent right away;
        // false tells RecyclerView this holder needs no runPendingAnimations call.
        if (fromOffset.x == 0 && fromOffset.y == 0) {
            existing?.offset = null
            card.translationX = 0f
            card.translationY = 0f
            dispatchAnimationFinished(holder)
            pruneFinished()
            return false
        }
        val motion = existing ?: Motion(holder).also { active[holder] = it }
        // The last velocity of the earlier move seeds the new spring, so a redirected card keeps
        // its momentum; a fresh move starts at rest.
        val retainedVelocity = motion.offset?.velocity ?: AnimationVector2D(0f, 0f)
        motion.offset = OffsetMotion(
            TargetBasedAnimation(
                spring(stiffness = 400f, visibilityThreshold = IntOffset(1, 1)),
                IntOffset.VectorConverter,
                fromOffset,
                IntOffset.Zero,
                AnimationVector2D(retainedVelocity.v1, retainedVelocity.v2),
            ),
            AnimationVector2D(retainedVelocity.v1, retainedVelocity.v2),
        )
        motion.moveStarted = false
        // Applied now so the card does not flash at its new layout position before the first
        // frame.
        card.translationX = fromOffset.x.toFloat()
        card.translationY = fromOffset.y.toFloat()
        return true
    }

    /**
     * Only a change that reuses the same holder is animated, and then as a move. Distinct old and
     * new holders are finished at once without a cross-fade.
     */
    override fun animateChange(
        oldHolder: ViewHolder,
        newHolder: ViewHolder,
        fromX: Int,
        fromY: Int,
        toX: Int,
        toY: Int,
    ): Boolean = if (oldHolder === newHolder) {
        animateMove(oldHolder, fromX, fromY, toX, toY)
    } else {
        dispatchAnimationFinished(oldHolder)
        dispatchAnimationFinished(newHolder)
        false
    }

    /**
     * Marks queued tracks as started and makes sure exactly one frame loop is running. A call made
     * while the loop is active only updates the flags.
     */
    override fun runPendingAnimations() {
        active.values.forEach { motion ->
            motion.kind?.takeIf { !motion.alphaStarted }?.let { kind ->
                motion.alphaStarted = true
                when (kind) {
                    Kind.ADD -> {}

                    Kind.REMOVE -> {}
                }
            }
            motion.offset?.takeIf { !motion.moveStarted }?.let {
                motion.moveStarted = true
            }
        }
        if (frameJob?.isActive == true || active.isEmpty()) return
        // The loop also ends by itself when active empties; pruneFinished cancels it at that point
        // as well.
        frameJob = scope.launch {
            while (active.isNotEmpty()) {
                frames.withFrameNanos { advance(it) }
            }
        }
    }

    /**
     * Always reusing the holder means a content change reaches animateChange with oldHolder ===
     * newHolder.
     */
    override fun canReuseUpdatedViewHolder(viewHolder: ViewHolder): Boolean = true

    /**
     * Jumps the holder to rest (opaque and untranslated) and sends the finish owed by each pending
     * track. It then prunes, which may end the frame loop.
     */
    override fun endAnimation(item: ViewHolder) {
        val itemView = item.itemView
        val motion = active.remove(item) ?: return
        itemView.alpha = 1f
        itemView.translationX = 0f
        itemView.translationY = 0f
        finishAlphaCallback(motion)
        if (motion.offset != null) {
            motion.offset = null
            dispatchAnimationFinished(item)
        }
        pruneFinished()
    }

    override fun endAnimations() {
        // The keys are copied because endAnimation removes entries from active.
        active.keys.toList().forEach(::endAnimation)
        frameJob?.cancel()
        frameJob = null
    }

    override fun isRunning(): Boolean = active.isNotEmpty()

    private fun advance(frameTimeNanos: Long) {
        val scale = durationScale().coerceAtLeast(0f)
        // A copy is iterated in case the finish dispatches below lead to changes in active.
        active.values.toList().forEach { motion ->
            val card = motion.holder.itemView
            motion.alpha?.let { state ->
                val playTime = state.clock.timeFor(
                    frameTimeNanos = frameTimeNanos,
                    durationScale = scale,
                )
                // Clamped to the valid alpha range in case the spring overshoots.
                card.alpha = state.animation.valueAt(playTime).coerceIn(0f, 1f)
                state.velocity = FloatToVector.convertFromVector(state.animation.velocityAt(playTime))
                if (state.animation.isFinishedAt(playTime)) {
                    state.finished = true
                }
            }
            motion.offset?.let { state ->
                val animation = state.animation
                val clock = state.clock
                val playTime = clock.timeFor(
                    frameTimeNanos = frameTimeNanos,
                    durationScale = scale,
                )
                val value = animation.valueAt(playTime)
                card.translationX = value.x.toFloat()
                card.translationY = value.y.toFloat()
                state.velocity = animation.velocityAt(playTime)
                // On settling, the card is set exactly to zero offset and the move's finish is
                // dispatched.
                if (animation.isFinishedAt(playTime)) {
                    card.translationX = 0f
                    card.translationY = 0f
                    dispatchAnimationFinished(motion.holder)
                    motion.moveStarted = false
                    motion.offset = null
                }
            }
            // The alpha track is released only after its finished flag has latched, and its add or
            // remove callback fires then.
            val alphaFinished = motion.alpha?.finished == true
            if (alphaFinished) {
                if (motion.kind == Kind.REMOVE) card.alpha = 1f
                motion.alpha = null
                finishAlphaCallback(motion)
            }
        }
        pruneFinished()
    }

    /**
     * Sends the finish owed for the current alpha kind at most once: kind is cleared first, so
     * later calls do nothing until a new add or remove sets it.
     */
    fun finishAlphaCallback(motion: Motion) {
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
     * Removes holders that have neither an alpha nor an offset track. When none remain, it stops
     * the frame loop and reports that all animations have finished.
     */
    fun pruneFinished() {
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
}
