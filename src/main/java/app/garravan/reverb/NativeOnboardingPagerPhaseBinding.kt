/*
 * Connects a pager viewport's pointer input to horizontal dragging, overscroll stretching and
 * direction tracking, and ties the drag machinery to the viewport's window attachment. On attach
 * it builds a drag channel and router. On detach it closes and drops both. The exposed nodes and
 * interested() forward to whatever router is current, so they do nothing while the viewport is
 * detached. Drag distances from the channel scroll the pager through the scroll owner as user
 * input, and the end of a drag is reported through scroll.stopped.
 */
package app.garravan.reverb

import android.view.MotionEvent
import android.view.View
import app.garravan.reverb.nativeui.NativeHorizontalOverscroll
import kotlinx.coroutines.CoroutineScope
import garravan.ui.input.phase.NativeViewPhasePointerNode
import garravan.ui.input.phase.NativePointerCoordinates
import garravan.ui.scroll.NativeVerticalScrollSource

internal class NativeOnboardingPagerPhaseBinding(
    val viewport: NativeOnboardingPlacedPagerViewport,
    val pager: NativeOnboardingPager,
    val scroll: NativeOnboardingPagerScrollOwner,
    val attachedScope: () -> CoroutineScope,
    val touchSlop: () -> Float,
    val maximumVelocity: () -> Float,
    val enabled: () -> Boolean,
) : AutoCloseable, View.OnAttachStateChangeListener {
    /**
     * Both fields are set only between attach and detach and are null otherwise.
     */
    private var channel: NativePagerDragChannel? = null
    private var router: NativeDragPointerRouter? = null
    /**
     * Shared with the direction node; its downPosition is cleared on detach.
     */
    private val direction =
        NativePagerDirectionObserver(pager)

    val nodes =
        listOf<NativeViewPhasePointerNode>(
            // Feeds the initial pass to the overscroll effect in viewport-local coordinates.
            object : NativeViewPhasePointerNode {
                override val view get() = viewport

                // These hold the values from the latest bindMotion call. dispatch calls
                // requireNotNull on them, so bindMotion must run before any INITIAL pass reaches
                // this node.
                private var motion: MotionEvent? = null
                private var coordinates: NativePointerCoordinates? = null
                private var mask = 0

                override fun bindMotion(
                    motion: MotionEvent?, 
                    coordinates: NativePointerCoordinates?,
                    mask: Int,
                ) {
                    this.motion = motion
                    this.coordinates = coordinates
                    this.mask = mask
                }

                override fun cancel() = Unit

                override fun dispatch(
                    event: NativeDragPointerEvent,
                    pass: NativePointerPass, 
                ) {
                    if (pass != NativePointerPass.INITIAL) return
                    // The pointer subset is chosen by mask and mapped from root to local
                    // coordinates before it reaches the overscroll effect.
                    nativePointerSubset(
                        requireNotNull(motion),
                        mask,
                    ).useNativePointer { nativeEvent ->
                        nativeEvent.transform(requireNotNull(coordinates).rootToLocal)
                        scroll.overscroll.pointer(nativeEvent)
                    }
                }
            },
            object : NativeViewPhasePointerNode {
                override val view get() = viewport

                override fun cancel() {
                    router?.reset()
                }

                override fun dispatch(
                    event: NativeDragPointerEvent,
                    pass: NativePointerPass, 
                ) {
                    router?.also { currentRouter ->
                        currentRouter.setEnabled(enabled())
                        currentRouter.dispatch(event, pass)
                    }
                }
            },
            NativePagerDirectionPhaseNode(viewport, direction),
        )

    /**
     * Returns false while detached, because the null router turns the comparison with true into
     * false.
     */
    fun interested(change: NativeDragPointerChange): Boolean =
        router?.let { currentRouter ->
            currentRouter.setEnabled(enabled())
            currentRouter.interested(change)
        } == true

    override fun onViewAttachedToWindow(view: View) {
        // A second attach without a detach in between throws IllegalStateException.
        check(channel == null)
        val currentChannel =
            NativePagerDragChannel(
                pager = pager,
                scope = attachedScope(),
                scroll = { scope, distance ->
                    scroll.scrollWithOverscroll(
                        scope,
                        distance.x,
                        NativeVerticalScrollSource.USER_INPUT,
                    )
                },
                finished = scroll::stopped,
            )
        channel = currentChannel

        val currentRouter =
            NativeDragPointerRouter(
                axis = NativeDragAxis.HORIZONTAL,
                touchSlop = touchSlop,
                maximumVelocity = maximumVelocity,
                // Dragging is held back while the pager scrolls or either edge is stretched.
                suppressed = { scroll.run { pager.isScrollInProgress || overscroll.run { NativeHorizontalOverscroll.getStretched(left) || NativeHorizontalOverscroll.getStretched(right) } } },
                channel = currentChannel,
                startPosition = NativeDragAxis::startLinearPosition,
            )
        currentRouter.setEnabled(enabled())
        router = currentRouter
    }

    override fun onViewDetachedFromWindow(view: View) {
        // The fields are nulled at the end, so repeated detaches or close calls find nothing left
        // to release.
        channel?.close()
        router?.reset()
        direction.downPosition = null
        channel = null
        router = null
    }

    override fun close() {
        // The listener is removed first so that no later attach can rebuild the channel after
        // closing.
        viewport.removeOnAttachStateChangeListener(this)
        onViewDetachedFromWindow(viewport)
    }

    init {
        viewport.addOnAttachStateChangeListener(this)
        // A listener added after the view is already attached gets no attach callback, so the
        // setup is run directly here.
        if (viewport.isAttachedToWindow) onViewAttachedToWindow(viewport)
    }
}
