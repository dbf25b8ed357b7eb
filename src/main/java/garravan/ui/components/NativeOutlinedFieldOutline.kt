/*
 * Holds the drawing state for an outlined field's outline: a paint, bounds, a color transition
 * that invalidates the view, and an animated stroke thickness in Dp. Thickness targets arrive
 * through a conflated channel. A loop launched in init, under the outline's own child job, reads
 * each target and launches a spring animation toward it, invalidating the view on every frame.
 * close tears down the color transition, the channel and the job, and carries on past failures.
 */
package garravan.ui.components

import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import garravan.ui.animation.core.Animatable
import garravan.ui.animation.core.DpToVector
import garravan.ui.animation.core.spring
import garravan.ui.animation.view.ViewColorTransition
import garravan.ui.unit.Dp

class NativeOutlinedFieldOutline(
    internal val view: View,
    scope: CoroutineScope,
    private val recipe: NativeOutlinedFieldRecipe,
    internal var density: Float,
    enabledColor: Int
) : AutoCloseable {
    internal val paint = Paint(
        Paint.ANTI_ALIAS_FLAG or
            Paint.FILTER_BITMAP_FLAG or
            Paint.DITHER_FLAG
    )
    internal val bounds = RectF()
    internal val color = ViewColorTransition(
        view,
        intArrayOf(enabledColor),
        view::invalidate,
        null
    )
    internal val thickness = Animatable(Dp(1f), DpToVector)
    /**
     * Conflated: only the newest unread target is kept. Sending 2 dp and then 1 dp before the loop
     * reads leaves only 1 dp.
     */
    internal val targets = Channel<Dp>(Channel.CONFLATED)
    /**
     * The job is a child of the scope's job, so cancelling the scope stops these coroutines, while
     * cancelling this job stops only this outline's work.
     */
    private val ownerJob = Job(scope.coroutineContext[Job])
    internal val stroke = 1f
    internal val focusedStroke = 2f

    init {
        val frameOwner = CoroutineScope(
            scope.coroutineContext + ownerJob
        )
        frameOwner.launch {
            for (next in targets) {
                // Each target gets its own child coroutine, so the loop returns to the channel
                // right away.
                launch {
                    // Animate the outline stroke toward the newest target.
                    if (next != thickness.targetValue) {
                        thickness.animateTo(
                            next,
                            spring(dampingRatio = 0.9f, stiffness = 1400f)
                        ) { view.invalidate() }
                    }
                }
            }
        }
    }

    /**
     * Closing the channel ends the reading loop. The first failure is kept, later distinct
     * failures are attached to it as suppressed, and it is rethrown only after all three steps
     * have run.
     */
    override fun close() {
        var closeFailure: Throwable? = null
        try {
            color.close()
        } catch (closeError: Throwable) {
            closeFailure = closeError
        }
        try {
            targets.close()
        } catch (closeError: Throwable) {
            val failure = closeFailure
            if (failure == null) {
                closeFailure = closeError
            } else if (closeError !== failure) {
                failure.addSuppressed(closeError)
            }
        }
        try {
            ownerJob.cancel()
        } catch (closeError: Throwable) {
            val failure = closeFailure
            if (failure == null) {
                closeFailure = closeError
            } else if (closeError !== failure) {
                failure.addSuppressed(closeError)
            }
        }
        closeFailure?.let { throw it }
    }

}
