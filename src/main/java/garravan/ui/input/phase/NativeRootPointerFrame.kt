/*
 * Answers click-environment questions for a card view: whether a down is accepted, whether the
 * parent wants it, who owns long-press interception, and the minimum touch size. Both fields are
 * typed Any and cast on each call. A frame made with the no-argument constructor therefore throws
 * from any callback until changes and dispatchState are set.
 */
package garravan.ui.input.phase

import android.view.MotionEvent
import android.view.View
import garravan.ui.interaction.view.NativeClickEnvironment
import garravan.ui.reverb.ReverbIncidentCardView

class NativeRootPointerFrame() : NativeClickEnvironment {
    @JvmField var changes: Any? = null
    @JvmField var primaryMouseButtonPressed: Boolean = false
    @JvmField var dispatchState: Any? = null

    constructor(
        changes: ReverbIncidentCardView,
        primaryMouseButtonPressed: Boolean,
        dispatchState: View,
    ) : this() {
        this.changes = changes
        this.primaryMouseButtonPressed = primaryMouseButtonPressed
        this.dispatchState = dispatchState
    }

    /**
     * While the primary mouse button is pressed, the body's target check decides. Otherwise a
     * visual hit test runs, using the first pointer's finger tool type and the minimum touch
     * width.
     */
    override fun admitDown(event: MotionEvent): Boolean =
        if (primaryMouseButtonPressed) checkNotNull((changes as ReverbIncidentCardView).body.checkTarget.hitGeometry).acceptsPointer(
            event.x,
            event.y,
            event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER,
            minimumTouchWidthPx,
        )
        else (changes as ReverbIncidentCardView).surface.acceptsVisualPointer(
            event.x,
            event.y,
            event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER,
            minimumTouchWidthPx,
        )

    override fun interestedParent(event: MotionEvent): Boolean =
        (changes as ReverbIncidentCardView).parentInterestedInDown(event)

    /**
     * A view without a parent ignores the request.
     */
    override fun longPressOwnershipChanged(disallow: Boolean) {
        (dispatchState as View).parent?.requestDisallowInterceptTouchEvent(disallow)
    }

    override val nativeInputRoot: View get() = checkNotNull((changes as ReverbIncidentCardView).pointerInputRoot)

    // 48dp minimum touch target in pixels.
    override val minimumTouchWidthPx: Float get() =
        (changes as ReverbIncidentCardView).appearance.density.density * 48f

    /**
     * Height mirrors width, so the touch target is always square.
     */
    override val minimumTouchHeightPx: Float get() = minimumTouchWidthPx
}
