/*
 * A RecyclerView subclass that lets a host replace its accessibility children, hide its
 * accessibility node and drop some accessibility events, optionally wraps drawing in an overscroll
 * effect, and paints a rounded vertical scroll thumb that can be dragged. bindScrollIndicator
 * creates or updates a NativeScrollIndicator, which on API 29+ also becomes the platform thumb
 * drawable. draw recomputes the thumb rectangle and alpha every frame, and the pointer node
 * hit-tests against that rectangle before it starts a drag. A drag maps the finger position to a
 * scroll offset: it either scrolls directly or builds a placement, which a coordinated layout
 * reads on a later layout pass. Loss of visibility, detach, and adapter or layout-manager changes
 * all clear the drag pointer and the pending placement.
 */
package garravan.ui.scroll

import android.content.Context
import android.graphics.Canvas
import android.os.Build
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewOutlineProvider
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlin.math.max
import kotlin.math.roundToInt

import garravan.ui.graphics.Matrix
import app.garravan.reverb.NativeDragPointerEvent
import garravan.ui.input.phase.NativePointerCoordinates
import app.garravan.reverb.NativePointerPass
import garravan.ui.input.phase.NativeViewPhasePointerNode
import garravan.ui.text.view.NativeSourceAccessibilityNode

class NativeSourceRecyclerView(context: Context) : RecyclerView(context) {
    /**
     * Keeps the caller's last willNotDraw request so it can be restored when the indicator is
     * unbound; while an indicator exists the platform flag must stay false.
     */
    private var requestedWillNotDraw = willNotDraw()

    /**
     * When set, the provider's views replace the RecyclerView's own accessibility children.
     */
    var sourceAccessibilityChildren: (() -> Collection<View>)? = null
    /**
     * When the provider yields a node whose present flag is false, createAccessibilityNodeInfo
     * returns null.
     */
    var sourceAccessibilityNode: (() -> NativeSourceAccessibilityNode?)? = null
    /**
     * While true, scroll and content-change accessibility events from this view are dropped.
     */
    var sourceAccessibilityEventsBound = false
    /**
     * When set, draw routes all RecyclerView drawing through this effect, and size changes are
     * forwarded to it.
     */
    var sourceOverscroll: NativeVerticalOverscroll? = null
    /**
     * Invoked when a nonzero wheel or rotary scroll arrives and when a thumb drag starts.
     */
    var sourceOnUserScroll: (() -> Unit)? = null
    /**
     * Invoked just before stopScroll when a thumb drag begins.
     */
    var sourceStopScroll: (() -> Unit)? = null
    var sourceSemanticsScrollBy: ((Float) -> Boolean)? = null

    internal var scrollIndicator: NativeScrollIndicator? = null
    internal var indicatorNode: ScrollIndicatorPointerNode? = null
    /**
     * Layout manager that reads pendingIndicatorPlacement; a drag on any other LinearLayoutManager
     * applies its placement at once. Cleared when the layout manager changes.
     */
    internal var coordinatedIndicatorLayout: LinearLayoutManager? = null
    /**
     * Jump target queued by a drag; set to null by cancel, resetScrollIndicator, and adapter or
     * layout-manager changes.
     */
    internal var pendingIndicatorPlacement: NativeScrollIndicatorPlacement? = null
    /**
     * Equal writes are ignored. Turning the flag off drops the drag, any pending placement and the
     * drawn thumb, and repaints only when the view is actually on screen.
     */
    var scrollIndicatorPresentationActive = true
        set(value) {
            if (field == value) return
            field = value
            if (!value) {
                resetScrollIndicator()
                if (windowVisibility == View.VISIBLE && isShown) invalidate()
            }
        }

    init {
        // The platform overscroll glow and nested scrolling are off, so the only overscroll comes
        // from sourceOverscroll.
        overScrollMode = OVER_SCROLL_NEVER
        isNestedScrollingEnabled = false
        // Children and padding are not clipped individually, but the background outline clips the
        // whole view.
        clipChildren = false
        clipToPadding = false
        clipToOutline = true
        outlineProvider = ViewOutlineProvider.BACKGROUND
        // The field already holds true here, so the setter returns at its equality check.
        scrollIndicatorPresentationActive = true
    }


    override fun addChildrenForAccessibility(children: ArrayList<View>) {
        val provider = sourceAccessibilityChildren
        if (provider == null) {
            super.addChildrenForAccessibility(children)
        } else {
            children += provider()
        }
    }

    override fun createAccessibilityNodeInfo(): AccessibilityNodeInfo? {
        val owner = sourceAccessibilityNode?.invoke()
        if (owner != null && !owner.present) return null
        return super.createAccessibilityNodeInfo()
    }

    /**
     * While an indicator is bound, the platform flag is forced to false so that draw runs to paint
     * the thumb.
     */
    override fun setWillNotDraw(willNotDraw: Boolean) {
        requestedWillNotDraw = willNotDraw
        super.setWillNotDraw(willNotDraw && scrollIndicator == null)
    }

    /**
     * A null style removes the indicator, restores the platform scrollbar state on API 29+ and
     * reapplies the caller's willNotDraw. A non-null style creates the indicator or updates its
     * style and color. The view is invalidated only when something visible changed: the same style
     * with the same preferredColor returns without a repaint.
     */
    fun bindScrollIndicator(style: NativeScrollIndicatorStyle?, preferredColor: Int) {
        var invalidate = false
        if (style == null) {
            // With nothing bound, there is nothing to unbind and nothing to repaint.
            scrollIndicator ?: return
            resetScrollIndicator()
            scrollIndicator = null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                verticalScrollbarThumbDrawable = null
                isVerticalScrollBarEnabled = false
            }
            super.setWillNotDraw(requestedWillNotDraw)
            invalidate = true
        } else {
            val indicator = scrollIndicator
            if (indicator == null) {
                scrollIndicator = NativeScrollIndicator(this, style, preferredColor)
                // On API 29+ the indicator is the platform thumb drawable, so awakenScrollBars
                // drives its fade; older versions disable the platform bar and use awakenLegacy
                // with the fade computed in draw.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
                    verticalScrollbarPosition = View.SCROLLBAR_POSITION_RIGHT
                    verticalScrollbarTrackDrawable = null
                    verticalScrollbarThumbDrawable = scrollIndicator
                    isScrollbarFadingEnabled = true
                    isVerticalScrollBarEnabled = true
                } else {
                    isVerticalScrollBarEnabled = false
                }
                super.setWillNotDraw(false)
                invalidate = true
            } else {
                invalidate = indicator.style != style
                indicator.style = style
                // The ink is recomputed from the new color against the transition underlay, and a
                // repaint is needed only if the resulting ink differs.
                if (indicator.preferredColor != preferredColor) {
                    indicator.preferredColor = preferredColor
                    val ink = Matrix.textSurfaceForeground(
                        preferredColor,
                        indicator.transitionUnderlay,
                    )
                    if (indicator.ink != ink) {
                        indicator.ink = ink
                        invalidate = true
                    }
                }
            }
            if (!invalidate) return
        }
        invalidate()
    }

    /**
     * Claims a press on the thumb, then turns each vertical move of that pointer into a scroll.
     * pointerId holds the dragging pointer, or NoPointerId when idle; the owner also writes
     * Long.MIN_VALUE to it to end a drag.
     */
    class ScrollIndicatorPointerNode(
        private val owner: NativeSourceRecyclerView,
    ) : NativeViewPhasePointerNode {
        override val view: View get() = owner
        var pointerId = NoPointerId
        /**
         * Distance from the thumb top to the press point, so the thumb keeps the same grip under
         * the finger as it moves.
         */
        private var grabOffset = 0f
        private var cancelledRelease = false

        override fun bindMotion(
            event: MotionEvent?,
            coordinates: NativePointerCoordinates?,
            generation: Int,
        ) {
            // Records whether the current motion carries the canceled flag, so a release in that
            // motion cancels the drag instead of finishing it.
            cancelledRelease =
                event != null && event.flags and MotionEvent.FLAG_CANCELED != 0
        }

        override fun dispatch(
            event: NativeDragPointerEvent,
            phase: NativePointerPass,
        ) {
            val changes = event.changes
            // Only the initial pass is handled; every other pass returns at once.
            if (phase != NativePointerPass.INITIAL) return
            val indicator = owner.scrollIndicator ?: return
            val source = indicator.view
            if (pointerId != NoPointerId) {
                // During a drag only the dragging pointer's change is used, and it is consumed
                // every time.
                val change = changes.firstOrNull { it.id == pointerId } ?: return
                val pressed = change.pressed
                change.consume()
                if (!pressed && cancelledRelease) {
                    cancel()
                    return
                }
                if (owner.isEnabled && !owner.isLayoutSuppressed && Float.fromBits((change.getDelta_d4jUCHQ() and 0xffffffffL).toInt()) != 0f) {
                    // The position packs x in the high 32 bits and y in the low 32 bits.
                    val track = Float.fromBits((change.position and 0xffffffffL).toInt()) - grabOffset
                    val extent = source.computeVerticalScrollExtent()
                    val range = source.computeVerticalScrollRange()
                    val offset = source.computeVerticalScrollOffset()
                    // Nothing scrolls unless the content is longer than the viewport; the thumb
                    // geometry below repeats the calculation in draw.
                    if (track.isFinite() && extent > 0 && range > extent) {
                        val density = source.resources.displayMetrics.density
                        val width = source.width
                        val height = source.height
                        val edge = 2f * density
                        val minimumHeight = 24f * density
                        if (width > 0 && height > 0 && edge.isFinite() && edge > 0f &&
                            minimumHeight.isFinite() && minimumHeight >= 0f
                        ) {
                            val right = width - edge
                            val left = (right - edge).coerceAtLeast(0f)
                            if (right > left) {
                                // Only the thumb height matters here, so it is measured at offset zero.
                                val trackHeight = height.toDouble()
                                // Example: height 1000, extent 1000 and range 4000 give a thumb of
                                // 250; at density 2, a range of 100000 gives 10, which is raised
                                // to the 48 minimum.
                                val thumbHeight = (extent * trackHeight / range)
                                    .coerceIn(minOf(minimumHeight.toDouble(), trackHeight), trackHeight)
                                val scrollable = range - extent
                                val thumbBottom = thumbHeight.toFloat()
                                if (thumbBottom > 0f) {
                                    // travel is how far the thumb top can move, and the
                                    // grab-adjusted finger y divided by it gives the fraction.
                                    // Example: height 1000, thumb 250 and track 375 give fraction
                                    // 0.5, so scrollable 3000 gives target 1500, and delta is 1500
                                    // minus the current offset.
                                    val travel = source.height - thumbBottom
                                    if (travel > 0f) {
                                        val fraction = (track.toDouble() / travel).coerceIn(0.0, 1.0)
                                        val target = scrollable * fraction
                                        val delta = target.roundToInt() - offset.coerceIn(0, scrollable)
                                        val layout = source.layoutManager as? LinearLayoutManager
                                        // Without a forward vertical LinearLayoutManager, each
                                        // move becomes a scrollBy clamped to one viewport height.
                                        if (layout == null || layout.orientation != LinearLayoutManager.VERTICAL ||
                                            layout.reverseLayout
                                        ) {
                                            source.scrollBy(
                                                0,
                                                delta.coerceIn(-source.height, source.height),
                                            )
                                        } else {
                                            val count = layout.itemCount
                                            if (count != 0) {
                                                val placement: NativeScrollIndicatorPlacement?
                                                if (fraction == 0.0) {
                                                    placement = NativeScrollIndicatorPlacement.Start
                                                } else if (fraction == 1.0) {
                                                    placement = NativeScrollIndicatorPlacement.End
                                                } else if (delta <= source.height && -source.height <= delta &&
                                                    !source.isLayoutRequested
                                                ) {
                                                    // Small jumps scroll directly.
                                                    source.scrollBy(0, delta)
                                                    placement = null
                                                } else {
                                                    // Large jumps estimate the item from an even share of the range.
                                                    val estimated = range.toDouble() / count
                                                    // Example: range 4000 over 40 items gives 100 per
                                                    // item, so target 1550 picks item 15 with offset
                                                    // 1500 minus 1550, which rounds to -50.
                                                    val approximate = (target / estimated)
                                                        .toInt()
                                                        .coerceIn(0, count - 1)
                                                    placement = NativeScrollIndicatorPlacement(
                                                        approximate,
                                                        (
                                                            approximate * estimated -
                                                                target
                                                            ).roundToInt(),
                                                    )
                                                }
                                                if (placement != null) {
                                                    // For the coordinated layout the placement is stored
                                                    // and a layout is requested; any other
                                                    // LinearLayoutManager applies it immediately.
                                                    if (source.coordinatedIndicatorLayout === layout) {
                                                        source.pendingIndicatorPlacement = placement
                                                        source.requestLayout()
                                                    } else {
                                                        placement.apply(layout, layout.itemCount)
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // A release ends the drag only after the final move has been applied.
                if (!pressed) finishDrag()
                return
            }
            // With no drag active, only a down whose first change is not yet consumed can start
            // one.
            if (!event.isDown()) return
            val down = changes.first()
            if (down.consumption.consumed) return
            // x is in the high 32 bits of the packed position and y in the low 32 bits.
            val x = Float.fromBits((down.position shr 32).toInt())
            val y = Float.fromBits((down.position and 0xffffffffL).toInt())
            if (owner.canStartScrollIndicatorDrag(x, y)) {
                pointerId = down.id
                grabOffset = y - indicator.thumb.top
                down.consume()
                // Reports user scrolling, then stops both the host's scrolling and RecyclerView's
                // own, so a running fling does not move the content under the finger; the repaint
                // shows the thumb fully opaque.
                owner.sourceOnUserScroll?.invoke()
                owner.sourceStopScroll?.invoke()
                owner.stopScroll()
                owner.invalidate()
            }
        }

        /**
         * Unlike a normal finish, cancelling also drops any queued placement.
         */
        override fun cancel() {
            owner.pendingIndicatorPlacement = null
            finishDrag()
        }

        /**
         * Returns at once when no drag is active. Otherwise it clears the pointer and, if the
         * thumb is still presented and shown, restarts the fade through the platform on API 29+ or
         * through the legacy fade before that.
         */
        fun finishDrag() {
            if (pointerId == NoPointerId) return
            pointerId = NoPointerId
            if (owner.scrollIndicatorPresented && owner.isShown) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    owner.awakenScrollBars()
                } else {
                    owner.scrollIndicator?.awakenLegacy()
                    owner.invalidate()
                }
            }
        }

        private companion object {
            const val NoPointerId = Long.MIN_VALUE
        }
    }

    /**
     * Tests whether a press at (x, y) in view coordinates lands on the thumb. It uses the
     * rectangle from the last draw, so it is false before the first draw and after a reset. It is
     * also false during a drag, when the thumb fills the whole height, or when the content cannot
     * scroll in either direction.
     */
    fun canStartScrollIndicatorDrag(x: Float, y: Float): Boolean {
        if (!scrollIndicatorPresented || indicatorNode?.pointerId != null && indicatorNode?.pointerId != Long.MIN_VALUE) return false
        if (!isEnabled || isLayoutSuppressed || !isShown) return false
        val indicator = scrollIndicator ?: return false
        val source = indicator.view
        val track = indicator.thumb
        if (track.isEmpty || track.height() >= source.height) return false
        // Only the strip along the right edge, beside the thumb, starts a drag.
        val drawnWidth = max(source.paddingRight, indicator.intrinsicWidth)
        // Example: width 400, paddingRight 8 and intrinsicWidth 12 accept x from 388 up to 400,
        // within the thumb's vertical span.
        return y >= track.top && y < track.bottom &&
            x >= source.width - drawnWidth && x < source.width &&
            (source.canScrollVertically(-1) || source.canScrollVertically(1))
    }

    /**
     * Created lazily and cached, so one node instance holds the drag state.
     */
    val scrollIndicatorPointerNode: NativeViewPhasePointerNode
        get() = indicatorNode ?: ScrollIndicatorPointerNode(this).also { indicatorNode = it }

    /**
     * While the view is attached, the thumb shows only if the window is visible; before attach,
     * only the active flag counts.
     */
    internal val scrollIndicatorPresented: Boolean
        get() = scrollIndicatorPresentationActive &&
            (!isAttachedToWindow || windowVisibility == View.VISIBLE)

    val hasPendingScrollIndicatorPlacement: Boolean
        get() = pendingIndicatorPlacement != null

    /**
     * Each frame first clears the thumb rectangle and frame alpha, so hit tests match only a thumb
     * this frame actually painted. The platform draw runs next, wrapped by overscroll if set, and
     * the thumb is then painted on top.
     */
    override fun draw(canvas: Canvas) {
        val indicator = scrollIndicator
        if (indicator != null) {
            indicator.frameAlpha = 0
            indicator.thumb.setEmpty()
        }
        val overscroll = sourceOverscroll
        if (overscroll == null) {
            super.draw(canvas)
        } else {
            overscroll.draw(canvas) { super.draw(it) }
        }
        if (indicator != null) {
            val view = indicator.view
            if (scrollIndicatorPresented) {
                val opaque = indicatorNode?.pointerId != null &&
                    indicatorNode?.pointerId != Long.MIN_VALUE
                val paint = indicator.paint
                val track = indicator.thumb
                // Alpha is 255 during a drag; otherwise it comes from the legacy fade if one
                // exists, else from frameAlpha as the platform draw left it.
                val alpha = if (opaque) 255 else {
                    val fade = indicator.legacyFade
                    if (fade == null) indicator.frameAlpha else {
                        val duration = fade.duration
                        val fadeView = fade.view
                        val fadeAt = fade.fadeAt
                        // A fadeAt of zero means no fade is scheduled, so the thumb is hidden.
                        if (fadeAt == 0L) 0 else {
                            val remaining = fadeAt - SystemClock.uptimeMillis()
                            if (remaining > 0L) {
                                // Fully visible until the fade starts; wake up then.
                                if (!fade.wakePending && fade.canSchedule) {
                                    fade.wakePending = fadeView.postDelayed(fade.wake, remaining)
                                }
                                255
                            } else if (remaining > -duration.toLong()) {
                                if (fade.canSchedule) {
                                    fadeView.postInvalidateOnAnimation()
                                }
                                ((remaining + duration) * 255L / duration).toInt()
                            } else {
                                0
                            }
                        }
                    }
                }
                // Scales the ink's alpha byte by the frame alpha with rounding: ink alpha 200 at
                // alpha 128 gives 25727 over 255, which is 100. Nothing is drawn when the result
                // is zero.
                val alphaInk = ((indicator.ink ushr 24) * alpha + 127) / 255
                if (alphaInk == 0) return
                val extent = view.computeVerticalScrollExtent()
                if (extent <= 0) return
                val range = view.computeVerticalScrollRange()
                if (range <= extent) return
                val density = view.resources.displayMetrics.density
                val width = view.width
                val height = view.height
                val offset = view.computeVerticalScrollOffset()
                val edge = 2f * density
                val minimumHeight = 24f * density
                if (width <= 0 || height <= 0 || !edge.isFinite() || edge <= 0f ||
                    !minimumHeight.isFinite() || minimumHeight < 0f
                ) return
                val right = width - edge
                val left = (right - edge).coerceAtLeast(0f)
                if (right <= left) return
                val trackHeight = height.toDouble()
                val thumbHeight = (extent * trackHeight / range)
                    .coerceIn(minOf(minimumHeight.toDouble(), trackHeight), trackHeight)
                val scrollable = range - extent
                // The thumb top is proportional to the clamped offset: height 1000, thumb 250 and
                // offset 1500 of 3000 scrollable give a top of 375.
                val thumbTop = (trackHeight - thumbHeight) * (offset.coerceIn(0, scrollable).toDouble() / scrollable)
                val top = thumbTop.toFloat()
                val bottom = (thumbTop + thumbHeight).toFloat()
                if (bottom <= top) return
                // This stored rectangle is what hit tests and grab offsets use until the next
                // frame clears it.
                track.set(left, top, right, bottom)
                // A radius of half the strip width gives fully rounded ends.
                val radius = (right - left) / 2f
                // Keeps the ink's RGB and replaces its alpha with the faded value.
                paint.color = (indicator.ink and 0x00ff_ffff) or (alphaInk shl 24)
                canvas.drawRoundRect(track, radius, radius, paint)
            }
        }
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        sourceOverscroll?.measured(width, height)
    }

    /**
     * A nonzero wheel or rotary scroll reports user scrolling before RecyclerView handles it. The
     * method always returns false, so the event is reported as unhandled even when it scrolled.
     */
    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        val layout = layoutManager
        if (isEnabled && !isLayoutSuppressed && layout != null &&
            event.actionMasked == MotionEvent.ACTION_SCROLL && layout.canScrollVertically()
        ) {
            val axis = when {
                event.isFromSource(InputDevice.SOURCE_CLASS_POINTER) -> MotionEvent.AXIS_VSCROLL
                event.isFromSource(InputDevice.SOURCE_ROTARY_ENCODER) -> MotionEvent.AXIS_SCROLL
                else -> null
            }
            if (axis != null && event.getAxisValue(axis) != 0f) sourceOnUserScroll?.invoke()
        }
        super.onGenericMotionEvent(event)
        return false
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        // Losing aggregated visibility, window visibility or the window itself clears drag and
        // fade state, so a hidden view keeps no drag and no posted fade wake.
        if (!isVisible) resetScrollIndicator()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility != View.VISIBLE) resetScrollIndicator()
    }

    override fun onDetachedFromWindow() {
        resetScrollIndicator()
        super.onDetachedFromWindow()
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        // A different adapter ends any drag; the pending placement is dropped even when the
        // adapter is the same.
        if (getAdapter() != adapter) indicatorNode?.pointerId = Long.MIN_VALUE
        pendingIndicatorPlacement = null
        super.setAdapter(adapter)
    }

    override fun setLayoutManager(layout: LayoutManager?) {
        // Only a different layout manager clears the coordination, the drag and the pending
        // placement.
        if (getLayoutManager() != layout) {
            coordinatedIndicatorLayout = null
            indicatorNode?.pointerId = Long.MIN_VALUE
            pendingIndicatorPlacement = null
        }
        super.setLayoutManager(layout)
    }

    /**
     * Clears the drag pointer, pending placement, thumb rectangle and alpha, and removes any
     * scheduled legacy fade wake; fadeAt 0 then keeps the legacy thumb hidden until the next
     * awaken.
     */
    fun resetScrollIndicator() {
        pendingIndicatorPlacement = null
        indicatorNode?.pointerId = Long.MIN_VALUE
        val indicator = scrollIndicator ?: return
        indicator.frameAlpha = 0
        indicator.thumb.setEmpty()
        indicator.legacyFade?.let { fade ->
            if (fade.wakePending) fade.view.removeCallbacks(fade.wake)
            fade.wakePending = false
            fade.fadeAt = 0L
        }
    }

    override fun sendAccessibilityEventUnchecked(event: AccessibilityEvent) {
        // While events are bound, only scroll and content-change events are swallowed; every other
        // type is sent as usual.
        if (sourceAccessibilityEventsBound &&
            when (event.eventType) {
                AccessibilityEvent.TYPE_VIEW_SCROLLED,
                AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED,
                -> true
                else -> false
            }
        ) return
        super.sendAccessibilityEventUnchecked(event)
    }
}
