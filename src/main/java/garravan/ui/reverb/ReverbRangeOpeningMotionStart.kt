/*
 * Starts the opening animation and pumps it once per frame until it stops running or the motion is
 * closed. Also holds small helpers that report a drag stop and bring a viewport into view.
 */
package garravan.ui.reverb

import android.view.View
import android.view.ViewParent
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import garravan.ui.geometry.Rect
import garravan.ui.reverb.onboarding.NativeOnboardingPlacedPagerViewport
import garravan.ui.scroll.NativeBringIntoViewParent
import app.garravan.reverb.NativeVerticalDragChannel
import garravan.ui.scroll.NativeVerticalViewport

internal fun ReverbRangeOpeningMotion.start() {
    if (started) return
    started = true
    opening.target(1f, durationScale())
    render()
    // The job is lateinit so the finally block can compare the field against this exact run.
    lateinit var next: Job
    next =
        scope.launch {
            try {
                while (!closed && opening.running) {
                    frames.withFrameNanos {
                        opening.frame(durationScale(), it)
                        render()
                    }
                }
            } finally {
                // Only clear the job if it was not replaced by a newer run.
                if (job === next) job = null
            }
        }
    job = next
    // The animation may already have snapped to its end during the setup above, or the motion may
    // be closed. In that case the just-launched loop is cancelled and cleared right away.
    if (closed || !opening.running) {
        next.cancel()
        job = null
    }
}

internal suspend fun NativeVerticalDragChannel.dispatchStopped(event: NativeVerticalDragChannel.Event.Stop?) {
    // A null stop event counts as zero vertical velocity.
    owner.onScrollStopped(event?.velocity?.y ?: 0f)
}

internal suspend fun NativeVerticalViewport.bringViewportIntoView(scroll: () -> Rect?) {
    var parent: ViewParent? = getParent()
    // Walks up View parents only, stopping at the first non-View parent.
    while (parent is View && parent !is NativeBringIntoViewParent) parent = parent.getParent()
    if (parent is NativeBringIntoViewParent) {
        parent.bringDescendantIntoView(this, scroll)
        return
    }
    // Fallback: nothing happens when scroll returns null. Otherwise, for example, left 10.7
    // becomes 10, because toInt truncates, and false asks for a non-immediate scroll.
    val rect = scroll() ?: return
    requestRectangleOnScreen(
        android.graphics.Rect(
            rect.left.toInt(),
            rect.top.toInt(),
            rect.right.toInt(),
            rect.bottom.toInt(),
        ),
        false,
    )
}

/**
 * Same lookup and fallback as the vertical viewport version, applied to the onboarding pager
 * viewport.
 */
internal suspend fun NativeOnboardingPlacedPagerViewport.bringViewportIntoView(scroll: () -> Rect?) {
    var parent: ViewParent? = getParent()
    while (parent is View && parent !is NativeBringIntoViewParent) parent = parent.getParent()
    if (parent is NativeBringIntoViewParent) {
        parent.bringDescendantIntoView(this, scroll)
        return
    }
    val rect = scroll() ?: return
    requestRectangleOnScreen(
        android.graphics.Rect(
            rect.left.toInt(),
            rect.top.toInt(),
            rect.right.toInt(),
            rect.bottom.toInt(),
        ),
        false,
    )
}
