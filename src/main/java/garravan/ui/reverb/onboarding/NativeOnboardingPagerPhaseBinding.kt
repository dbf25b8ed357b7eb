/*
 * Connects horizontal drag input on the pager viewport to pager scrolling, rebuilding the drag
 * pipeline on each attach and tearing it down on detach or close. On attach a drag channel and a
 * pointer router are created; the router decides which pointer changes it wants and feeds accepted
 * drags to the channel, whose callback moves the pager directly or through overscroll. The pointer
 * nodes stay fixed for the binding's lifetime, while the channel and router exist only while
 * attached.
 */
package garravan.ui.reverb.onboarding

import android.view.View
import kotlinx.coroutines.CoroutineScope
import garravan.ui.foundation.MutatorMutex
import garravan.ui.geometry.Offset
import app.garravan.reverb.NativeDragAxis
import garravan.ui.input.phase.NativeDragPhaseNode
import app.garravan.reverb.NativeDragPointerChange
import app.garravan.reverb.NativeDragPointerRouter
import garravan.ui.input.phase.NativeViewPhasePointerNode
import garravan.ui.reverb.home.PermissionShieldNode
import garravan.ui.scroll.`NativeVerticalPhaseBinding$observerNode$1`
import garravan.ui.scroll.NativeVerticalScrollSource

internal class NativeOnboardingPagerPhaseBinding(
    val viewport: NativeOnboardingPlacedPagerViewport,
    private val pager: NativeOnboardingPager,
    internal val scroll: NativeOnboardingPagerScrollOwner,
    private val attachedScope: () -> CoroutineScope,
    private val touchSlop: () -> Float,
    private val maximumVelocity: () -> Float,
    internal val enabled: () -> Boolean,
) : View.OnAttachStateChangeListener,
    AutoCloseable {
    private var channel: NativePagerDragChannel? = null
    internal var router: NativeDragPointerRouter? = null
    /**
     * Mutex keyed on the pager and shared with the drag phase node; detach clears its mutex field.
     */
    private val direction = MutatorMutex(pager)
    val nodes = listOf<NativeViewPhasePointerNode>(
        `NativeVerticalPhaseBinding$observerNode$1`(this, 2.toByte()),
        PermissionShieldNode(this),
        NativeDragPhaseNode(viewport, direction, 3.toByte()),
    )

    init {
        viewport.addOnAttachStateChangeListener(this)
        if (viewport.isAttachedToWindow) onViewAttachedToWindow(viewport)
    }

    fun interested(change: NativeDragPointerChange): Boolean {
        // Enabled is re-read on every query; while detached there is no router, so nothing is of
        // interest.
        return router?.also { it.enabled = enabled() }?.interested(change) == true
    }

    override fun onViewAttachedToWindow(view: View) {
        check(channel == null)
        val scope = attachedScope()
        val newChannel = NativePagerDragChannel(
            pager,
            scope,
            { delta: Offset ->
                // Horizontal component of the packed drag delta.
                val deltaX = Float.fromBits((delta.packedValue shr 32).toInt())
                val pager = scroll.pager
                // With no room in either direction the delta bypasses overscroll; otherwise
                // overscroll sees it first and only the part it leaves goes to scrollBy, converted
                // from physical to logical direction.
                if (!pager.canScrollForward && !pager.canScrollBackward) {
                    scrollBy(pager.physicalToLogicalDelta(deltaX))
                } else {
                    scroll.overscroll.scroll(deltaX, NativeVerticalScrollSource.USER_INPUT) { available ->
                        scrollBy(pager.physicalToLogicalDelta(available))
                    }
                }
            },
            scroll::stopped,
        )
        channel = newChannel
        router = NativeDragPointerRouter(
            NativeDragAxis.HORIZONTAL,
            touchSlop,
            maximumVelocity,
            { pager.rtl },
            newChannel,
            { _: Any? -> false },
        ).also { it.enabled = enabled() }
    }

    override fun onViewDetachedFromWindow(view: View) {
        channel?.close()
        router?.reset()
        // Clearing every field lets the next attach pass its null check.
        direction.mutex = null
        channel = null
        router = null
    }

    override fun close() {
        // The listener is removed first, so no further attach or detach callbacks follow this
        // manual detach.
        viewport.removeOnAttachStateChangeListener(this)
        onViewDetachedFromWindow(viewport)
    }
}
