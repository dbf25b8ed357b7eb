/*
 * Brings rectangles of the onboarding pages into view by scrolling the pager: the horizontal
 * counterpart of NativeContentInViewOwner. Requests wait in a queue; one animation at a time moves
 * the pager toward the largest pending rectangle that fits the viewport width (or the focused
 * child while it is tracked), and each request resumes once its bounds are fully visible.
 */
package garravan.ui.reverb.onboarding

import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import garravan.ui.animation.UpdatableScrollAnimation
import garravan.ui.foundation.MutatePriority
import garravan.ui.foundation.gestures.BringIntoViewSpec
import garravan.ui.geometry.Rect
import garravan.ui.runtime.MonotonicFrameClock
import garravan.ui.scroll.NativeBringIntoViewRequestQueue
import garravan.ui.scroll.NativeContentInViewOwner

internal class NativePagerContentInViewOwner(
    val scroll: NativeOnboardingPager,
    private val frames: MonotonicFrameClock,
    private val nodeScope: () -> CoroutineScope,
    val focusedBounds: () -> Rect?,
    val spec: BringIntoViewSpec,
) {
    val requests = NativeBringIntoViewRequestQueue()
    /** Set by each measure pass; null until the viewport was first measured. */
    var viewportWidth: Int? = null
    var isAnimationRunning = false
    var trackingFocusedChild = false

    fun measured(width: Int) {
        viewportWidth = width
    }

    /** Within half a pixel of needing no scroll counts as fully visible. */
    fun isMaxVisible(rect: Rect, size: Int = viewportWidth ?: 0): Boolean =
        abs(spec.calculateScrollDistance(rect.left, rect.right - rect.left, size.toFloat())) <= 0.5f

    /** Suspends until bounds are fully visible, the request is dropped, or the animation ends. */
    suspend fun bringChildIntoView(bounds: () -> Rect?) {
        val current = bounds() ?: return
        if (isMaxVisible(current)) return
        suspendCancellableCoroutine { continuation ->
            if (requests.enqueue(NativeContentInViewOwner.Request(bounds, continuation)) && !isAnimationRunning) {
                launchAnimation(0)
            }
        }
    }

    fun launchAnimation(viewportAdjustment: Int) {
        check(!isAnimationRunning) { "A content-in-view animation already owns this pager" }
        val animation = UpdatableScrollAnimation(BringIntoViewSpec.DefaultScrollAnimationSpec)
        // UNDISPATCHED marks the animation running before launch returns.
        nodeScope().launch(frames, start = CoroutineStart.UNDISPATCHED) {
            val animationJob = coroutineContext.job
            var cancellation: CancellationException? = null
            try {
                isAnimationRunning = true
                scroll.scroll(MutatePriority.Default) {
                    runLaunchAnimation(animation, this@NativePagerContentInViewOwner, viewportAdjustment, animationJob)
                }
                requests.resumeAndRemoveAll()
            } catch (cause: CancellationException) {
                cancellation = cause
                throw cause
            } finally {
                isAnimationRunning = false
                requests.cancelAndRemoveAll(cancellation)
                trackingFocusedChild = false
            }
        }
    }

    /**
     * Distance to scroll toward the largest pending request that still fits the viewport widened
     * by viewportAdjustment, or the newest one that does not; the tracked focused child when no
     * request is pending, else 0.
     */
    fun calculateScrollDelta(viewportAdjustment: Int): Float {
        val size = (viewportWidth ?: 0) + viewportAdjustment
        var target: Rect? = null
        val pending = requests.requests
        for (index in pending.lastIndex downTo 0) {
            val bounds = pending[index].currentBounds() ?: continue
            if (bounds.right - bounds.left <= size) {
                target = bounds
            } else {
                if (target == null) target = bounds
                break
            }
        }
        val visibleTarget = target ?: (if (trackingFocusedChild) focusedBounds() else null) ?: return 0f
        return spec.calculateScrollDistance(visibleTarget.left, visibleTarget.right - visibleTarget.left, size.toFloat())
    }
}
