/*
 * Animates the pager's remaining scroll delta down to zero, feeding each animated value through
 * scrollBy and refreshing the target on every frame from calculateScrollDelta. The animation value
 * must be seeded before animateToZero starts and is re-seeded at the end of each frame, so layout
 * changes retarget it. Each frame also resumes waiting bring-into-view requests, newest first,
 * once their bounds are fully visible.
 */
package garravan.ui.reverb.onboarding

import kotlin.coroutines.resume
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import garravan.ui.animation.UpdatableScrollAnimation
import garravan.ui.geometry.Rect

/**
 * Animates the scroll delta for [viewportAdjustment] to zero and resumes the pending
 * bring-into-view requests whose bounds have become visible.
 */
internal suspend fun NativeOnboardingPager.ScrollScope.runLaunchAnimation(
    animation: UpdatableScrollAnimation,
    owner: NativePagerContentInViewOwner,
    viewportAdjustment: Int,
    animationJob: Job,
) {
    // Seeds the animation with the real remaining offset so the first frame starts from where the
    // content actually is.
    animation.value = owner.calculateScrollDelta(viewportAdjustment)
    animation.animateToZero(
        onSourceChanged = { value: Float ->
            val delta = owner.calculateScrollDelta(viewportAdjustment)
            val isResolved = abs(delta) <= 0.5f
            if (!isResolved) {
                // Keeps the step between zero and the delta so it never overshoots: with delta -40
                // and value -55, clamped is -40.
                val clamped = value.coerceIn(min(0f, delta), max(0f, delta))
                val rtl = owner.scroll.rtl
                // In RTL the pager scrolls in the opposite direction.
                val consumed = if (rtl) -scrollBy(-clamped) else scrollBy(clamped)
                // Consuming less than asked means the pager hit an edge, so the whole animation
                // job is cancelled rather than looping forever.
                if (abs(consumed) < abs(clamped)) {
                    animationJob.cancel(
                        "Scroll animation cancelled because scroll was not consumed " +
                            "($consumed < $clamped)",
                    )
                }
            }
        },
        onFrame = {
            val requests = owner.requests.requests
            while (requests.isNotEmpty()) {
                val bounds: Rect? = requests.last().currentBounds()
                // Requests are checked from the end of the list; the first one still not fully
                // visible stops the sweep, while null bounds count as done and are resumed.
                if (bounds != null && !owner.isMaxVisible(bounds)) {
                    break
                }
                requests.removeAt(requests.size - 1).continuation.resume(Unit)
            }
            if (owner.trackingFocusedChild) {
                // Focus tracking switches off only after the focused bounds become fully visible.
                owner.focusedBounds()?.let { bounds ->
                    if (owner.isMaxVisible(bounds)) {
                        owner.trackingFocusedChild = false
                    }
                }
            }
            val nextScrollDelta = owner.calculateScrollDelta(viewportAdjustment)
            animation.value = nextScrollDelta
        },
    )
}
