/*
 * Runs one animation frame for a given duration. It builds a fresh AnimationScope from the
 * animation's converter and mutable target, stores it in the shared ref, and then calls
 * doAnimationFrameWithScale with the context's duration scale.
 */
package garravan.ui.animation.core

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref.ObjectRef

internal class AnimationFrameAction(
    private val owner: Any?,
    private val animation: TargetBasedAnimation<Any?, AnimationVector>,
    private val vector: AnimationVector,
    private val lambda: () -> Unit,
    private val ref: ObjectRef<AnimationScope<Any?, AnimationVector>?>,
    private val time: AnimationPlayTime,
    private val context: CoroutineContext,
    private val state: AnimationState<Any?, AnimationVector>,
    private val function: (AnimationState<Any?, AnimationVector>) -> Unit
) : (Long) -> Unit {
    override fun invoke(duration: Long) {
        val typeConverter = animation.typeConverter
        val mutableTargetValue = animation.mutableTargetValue

        val scope = AnimationScope(
            owner,
            typeConverter,
            vector,
            duration,
            mutableTargetValue,
            lambda
        )
        // The ref is written before the frame runs, so anything reading it during or after
        // doAnimationFrameWithScale sees this scope.
        ref.element = scope

        val durationScale = context.durationScale
        doAnimationFrameWithScale(
            scope,
            duration,
            time,
            durationScale,
            animation,
            state,
            function
        )
    }
}
