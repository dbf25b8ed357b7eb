/*
 * Scrolls a vertical container so that requested child bounds become visible, and suspends each
 * caller until its bounds fit. bringChildIntoView queues a Request that holds the caller's
 * continuation, and starts a single animation if none is running. That animation keeps asking
 * calculateScrollDelta for a distance, animates it toward zero, and resumes requests as they
 * become visible. The queue, isAnimationRunning and trackingFocusedChild are shared by these
 * methods and reset when the animation ends.
 */
package garravan.ui.scroll

import java.util.concurrent.CancellationException

import kotlin.math.abs

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

import garravan.ui.animation.UpdatableScrollAnimation
import garravan.ui.foundation.gestures.BringIntoViewSpec
import garravan.ui.geometry.Rect
import garravan.ui.runtime.MonotonicFrameClock

class NativeContentInViewOwner(
    val scroll: NativeVerticalScrollOwner,
    private val frames: MonotonicFrameClock,
    private val nodeScope: () -> CoroutineScope,
    val focusedBounds: () -> Rect?,
    val spec: BringIntoViewSpec
) {
    val requests = NativeBringIntoViewRequestQueue()
    var viewportHeight: Int? = null
    var isAnimationRunning = false
    var trackingFocusedChild = false

    /**
     * Returns true when the spec's scroll distance is within half a pixel; an unknown viewport
     * height counts as 0.
     */
    fun isMaxVisible(rect: Rect, size: Int = viewportHeight ?: 0): Boolean {
        return abs(spec.calculateScrollDistance(rect.top, rect.bottom - rect.top, size.toFloat())) <= 0.5f
    }

    /** Suspends until bounds are fully visible, the request is dropped, or the animation ends. */
    suspend fun bringChildIntoView(bounds: () -> Rect?) {
        val current = bounds() ?: return
        if (isMaxVisible(current)) return
        suspendCancellableCoroutine { continuation ->
            if (requests.enqueue(Request(bounds, continuation)) && !isAnimationRunning) {
                launchAnimation()
            }
        }
    }

    fun launchAnimation() {
        check(!isAnimationRunning) { "A content-in-view animation already owns this host" }
        val animationState = UpdatableScrollAnimation(BringIntoViewSpec.DefaultScrollAnimationSpec)
        // Starting undispatched sets isAnimationRunning before launch returns, so a request that
        // arrives right after sees the animation as running.
        nodeScope().launch(frames, start = CoroutineStart.UNDISPATCHED) {
            val animationJob = coroutineContext.job
            var cancellationException: CancellationException? = null
            try {
                isAnimationRunning = true
                scroll.scrollWithoutOverscroll { scrollBy ->
                    animationState.value = calculateScrollDelta()
                    animationState.animateToZero({ delta: Float ->
                        val consumed = -scrollBy(-delta)
                        if (abs(consumed) < abs(delta)) {
                            animationJob.cancel(
                                "Scroll animation cancelled because scroll was not consumed ($consumed < $delta)"
                            )
                        }
                    }) {
                        // Resume every request that is already fully visible, newest first.
                        while (true) {
                            // Stops at the first request, counting from the newest end, whose
                            // bounds still need scrolling; a request with null bounds is resumed
                            // as resolved.
                            val request = requests.requests.lastOrNull() ?: break
                            val bounds = request.currentBounds()
                            if (bounds != null && !isMaxVisible(bounds)) break
                            requests.requests.removeAt(requests.requests.lastIndex).continuation.resumeWith(Result.success(Unit))
                        }
                        if (trackingFocusedChild) {
                            val bounds = focusedBounds()
                            if (bounds != null && isMaxVisible(bounds)) {
                                trackingFocusedChild = false
                            }
                        }
                        // Re-targets after each frame so the remaining delta matches the current
                        // bounds.
                        animationState.value = calculateScrollDelta()
                    }
                }
                requests.resumeAndRemoveAll()
            } catch (cause: CancellationException) {
                cancellationException = cause
                throw cause
            } finally {
                isAnimationRunning = false
                // Cancels whatever is left with the caught cause, or with null after normal
                // completion.
                requests.cancelAndRemoveAll(cancellationException)
                trackingFocusedChild = false
            }
        }
    }

    // Scrolls towards the largest pending request that still fits the viewport, or the
    // newest one that does not fit; falls back to the focused child when tracking it.
    fun calculateScrollDelta(): Float {
        var target: Rect? = null
        val pending = requests.requests
        // Walks from newest to oldest and keeps the last request that fits. With a viewport of 100
        // and heights of 150, 80 and 40 from oldest to newest, the target is the 80 request.
        for (index in pending.lastIndex downTo 0) {
            val bounds = pending[index].currentBounds() ?: continue
            if (bounds.bottom - bounds.top <= (viewportHeight ?: 0)) {
                target = bounds
            } else {
                if (target == null) target = bounds
                break
            }
        }
        // With no request target and no tracked focus, 0 means no scroll.
        val visibleTarget = target ?: (if (trackingFocusedChild) focusedBounds() else null) ?: return 0f
        val size = viewportHeight ?: 0
        return spec.calculateScrollDistance(visibleTarget.top, visibleTarget.bottom - visibleTarget.top, size.toFloat())
    }

    class Request(
        val currentBounds: () -> Rect?,
        val continuation: CancellableContinuation<Unit>
    )
}
