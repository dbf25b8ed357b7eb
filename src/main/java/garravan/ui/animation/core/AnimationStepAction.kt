/*
 * Packs three unrelated callbacks into one (Any?) -> Unit class. Each secondary constructor stores
 * a kind tag and up to six arguments in untyped slots, and invoke casts them back by kind. Kind 0
 * runs an animation frame, kind 1 starts shuttle playback, and any other kind advances a scroll
 * animation. Some constructors store their arguments in a different order from their parameters,
 * so the casts in invoke must follow the order each constructor passes.
 */
package garravan.ui.animation.core

import app.garravan.reverb.RecordingScrubAuthority
import app.garravan.reverb.ShuttlePlaybackAdmission
import app.garravan.reverb.TimelineAudioPreviewController
import app.garravan.reverb.TimelineAudioPreviewController.ShuttleCommand

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.FloatRef

import garravan.ui.foundation.MutatorMutex
import garravan.ui.MotionDurationScale
import garravan.ui.scroll.NativeVerticalScrollOwner
import garravan.ui.scroll.NativeVerticalScrollSource
import garravan.ui.scroll.NativeVerticalScrollState
import garravan.ui.scroll.ScrollPlayTime

/**
 * Three callbacks sharing one implementation; [kind] selects which one runs:
 * 0 animates one frame, 1 starts shuttle playback for a command, 2 advances a scroll animation.
 */
@Suppress("UNCHECKED_CAST")
internal class AnimationStepAction private constructor(
    private val kind: Int,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
    private val fifth: Any?,
    private val sixth: Any?
) : (Any?) -> Unit {

    constructor(
        scope: AnimationScope<Any?, AnimationVector>,
        time: AnimationPlayTime,
        context: CoroutineContext,
        animation: TargetBasedAnimation<Any?, AnimationVector>,
        state: AnimationState<Any?, AnimationVector>,
        function: (AnimationState<Any?, AnimationVector>) -> Unit
    ) : this(0, scope, time, context, animation, state, function)

    /**
     * The authority goes into the fifth slot and the listener into the sixth, which is the reverse
     * of the parameter order; invoke reads them back that way.
     */
    constructor(
        controller: TimelineAudioPreviewController,
        callback: () -> Unit,
        secondCallback: () -> Unit,
        thirdCallback: () -> Unit,
        listener: (Any?) -> Unit,
        authority: RecordingScrubAuthority
    ) : this(1, controller, callback, secondCallback, thirdCallback, authority, listener)

    /**
     * The offset is stored third and the animation fourth, which is swapped from the parameter
     * order and matches the casts in the scroll branch.
     */
    constructor(
        time: ScrollPlayTime,
        durationScale: MotionDurationScale?,
        animation: TargetBasedAnimation<Any?, AnimationVector>,
        offset: FloatRef,
        owner: NativeVerticalScrollOwner,
        finished: BooleanRef
    ) : this(2, time, durationScale, offset, animation, owner, finished)

    override fun invoke(value: Any?) {
        when (kind) {
            0 -> doAnimationFrameWithScale(
                first as AnimationScope<Any?, AnimationVector>,
                value as Long,
                second as AnimationPlayTime,
                (third as CoroutineContext).durationScale,
                fourth as TargetBasedAnimation<Any?, AnimationVector>,
                fifth as AnimationState<Any?, AnimationVector>,
                sixth as (AnimationState<Any?, AnimationVector>) -> Unit
            )
            1 -> {
                val controller = first as TimelineAudioPreviewController
                // The value must be a ShuttleCommand; its position and rate, plus its admission's
                // start and end seconds, are forwarded with the stored callbacks.
                val command = value as ShuttleCommand
                val admission: ShuttlePlaybackAdmission = command.admission
                controller.startShuttleInternal(
                    command.positionSeconds,
                    command.rate,
                    admission.startSeconds,
                    admission.endSeconds,
                    second as () -> Unit,
                    third as () -> Unit,
                    fourth as () -> Unit,
                    sixth as (Any?) -> Unit,
                    fifth as RecordingScrubAuthority
                )
            }
            else -> {
                val time = first as ScrollPlayTime
                val durationScale = second as MotionDurationScale?
                val offset = third as FloatRef
                val animation = fourth as TargetBasedAnimation<Any?, AnimationVector>
                val owner = fifth as NativeVerticalScrollOwner
                val finished = sixth as BooleanRef
                // A missing duration scale counts as 1; the Long value goes to advance together
                // with the scale, and the returned play time drives both the value and the
                // finished check.
                val playTime = time.advance(durationScale?.scaleFactor ?: 1f, value as Long)
                val target = (animation.getValueFromNanos(playTime) as Number).toFloat()
                val previous = offset.element
                // Only the change since the last applied offset is sent. For example, a target of
                // 120 and a previous offset of 100 give a delta of 20.
                val delta = target - previous
                // With local page scroll the current mutator scrolls by delta directly; otherwise
                // delta is negated for dispatch and the returned amount is negated back.
                val engine: MutatorMutex = owner.engine
                // The consumed amount is added to the previous offset.
                offset.element = (if (owner.localPageScroll) {
                    (engine.currentMutator as NativeVerticalScrollState).scrollBy(delta)
                } else {
                    -engine.dispatch(-delta, NativeVerticalScrollSource.USER_INPUT)
                }) + previous
                finished.element = animation.isFinishedFromNanos(playTime)
            }
        }
    }
}
