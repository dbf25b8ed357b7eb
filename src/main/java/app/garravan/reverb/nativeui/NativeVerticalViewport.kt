/*
 * Hosts one content child and scrolls it vertically by moving the child's top edge to minus the
 * shared scroll state's value, instead of using the View's own scroll offset. Each measure pass
 * measures the child with unbounded height, then derives the viewport height and scroll range and
 * writes both into the state. While the view is attached, a position observer on the state either
 * shifts the laid-out child directly or waits for the next layout pass. Pending layout and scroll
 * flags are flushed to the window registration after each placement. Focus changes and child
 * rectangle requests scroll this viewport and are also passed to the nearest ancestor that can
 * bring views into view. All coroutine work needs the scope that exists only between attach and
 * detach.
 */
package app.garravan.reverb.nativeui

import garravan.ui.scroll.NativeVerticalOverscroll

import android.content.Context
import android.graphics.Canvas
import android.os.Build
import android.os.Bundle
import android.view.ViewOutlineProvider
import android.view.ViewParent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

import app.garravan.reverb.NativeWindowScrollAccessibilityEvents

import kotlin.math.abs
import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

import garravan.ui.animation.SplineBasedFloatDecayAnimationSpec
import garravan.ui.animation.core.DecayAnimationSpecImpl
import garravan.ui.geometry.Rect
import garravan.ui.runtime.MonotonicFrameClock
import garravan.ui.unit.DensityWithConverter
import garravan.ui.unit.Dp
import garravan.ui.scroll.NativeBringIntoViewParent
import garravan.ui.scroll.NativeContentInViewOwner
import garravan.ui.text.view.NativeSourceAccessibilityNode

class NativeVerticalViewport(
    context: Context,
    val state: NativeVerticalScrollState,
    density: DensityWithConverter,
    clock: MonotonicFrameClock,
    private val parentScope: CoroutineScope,
    nestedScrollHost: NativeVerticalNestedHost,
) : android.view.ViewGroup(context), NativeBringIntoViewParent {
    /**
     * 30dp in pixels, added to the left and right of the outline and of the software clip, so
     * drawing up to that far outside the sides stays visible while top and bottom are clipped
     * exactly.
     */
    private val crossAxisInflation = density.roundToPx(Dp(30f))
    /**
     * The overscroll effect asks for a redraw through this callback, and dispatchDraw then paints
     * it.
     */
    private val overscroll = NativeVerticalOverscroll(context, density) {
        invalidate()
    }
    /**
     * Joins the scroll engine (state plus nested scroll host), the spline decay spec for flings,
     * the frame clock, this viewport and the overscroll effect; page keys and accessibility
     * scrolls go through it.
     */
    val owner =
        NativeVerticalScrollOwner(
            engine =
                NativeVerticalScrollEngine(
                    state = state,
                    nestedScrollHost = nestedScrollHost,
                ),
            animationSpec = DecayAnimationSpecImpl(SplineBasedFloatDecayAnimationSpec(density)),
            frameClock = clock,
            viewport = this,
            overscroll = overscroll,
        )
    /**
     * Throws when the view is detached; contentInView reads it through scopeProvider, so its
     * animations must only start while the view is attached.
     */
    val inputScope: CoroutineScope
        get() {
            return attachedScope ?: error("The viewport input node is not attached")
        }
    /**
     * Non-null only from onAttachedToWindow until onDetachedFromWindow; every launch below uses a
     * safe call, so requests made while detached are dropped silently.
     */
    private var attachedScope: CoroutineScope? = null

    /**
     * focusedBounds maps the focused descendant's full size into this viewport's coordinates, and
     * is null when nothing or only this view itself has focus.
     */
    private val contentInView =
        NativeContentInViewOwner(
            scrollOwner = owner,
            frameClock = clock,
            scopeProvider = ::inputScope,
            focusedBounds = {
                findFocus()
                    ?.takeUnless { it === this }
                    ?.let { descendant ->
                        nativeBringIntoViewLocalRect(
                            ancestor = this,
                            descendant = descendant,
                            localRect =
                                Rect(
                                    left = 0f,
                                    top = 0f,
                                    right = descendant.width.toFloat(),
                                    bottom = descendant.height.toFloat(),
                                ),
                        )
                    }
            },
            spec = nativeBringIntoViewSpec(context),
        )
    /**
     * The last focused view that a bring-into-view was started for, used to skip repeat requests
     * for the same view.
     */
    private var focusedDescendant: android.view.View? = null
    /**
     * Content height minus viewport height from the last measure, never negative; placement clamps
     * the scroll value to 0..this.
     */
    private var localScrollRange = 0
    private var reportedScrollPosition = state.value
    /**
     * True during onMeasure, so a position change caused by clamping only invalidates instead of
     * moving the child in the middle of measuring.
     */
    private var measuring = false
    var interactionEnabled = true
        set(value) {
            if (field != value) {
                field = value
                windowScrollEvents?.layoutChanged()
            }
        }
    var sourceAccessibilityNode: (() -> NativeSourceAccessibilityNode?)? = null
    var sourceAccessibilityChildren: (() -> Collection<android.view.View>)? = null
    var windowScrollEvents: NativeWindowScrollAccessibilityEvents.Registration? = null
    /**
     * Set when a change happens and reported and cleared by notifyPlacedAccessibility.
     */
    var pendingScrollEvent = false
    var pendingLayoutEvent = false
    /**
     * Handle from addPositionObserver; closed on detach so the state stops calling
     * positionChanged.
     */
    private var positionBinding: AutoCloseable? = null

    init {
        clipChildren = false
        clipToPadding = false
        // Clips to the outline below, which is wider than the view by crossAxisInflation on each
        // side.
        clipToOutline = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        // View state saving is off; the scroll position is held in state instead.
        isSaveEnabled = false
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        descendantFocusability = FOCUS_AFTER_DESCENDANTS
        outlineProvider =
            object : ViewOutlineProvider() {
                override fun getOutline(
                    view: android.view.View,
                    outline: android.graphics.Outline,
                ) {
                    outline.setRect(
                        -crossAxisInflation,
                        0,
                        view.width + crossAxisInflation,
                        view.height,
                    )
                }
            }
        // The force dark setting exists only from Android Q on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isForceDarkAllowed = false
        }
    }

    override val bringIntoViewView: android.view.View
        get() = this

    /**
     * Negative means up, which is possible when value > 0; positive means down, possible below
     * maxValue; zero always returns false.
     */
    override fun canScrollVertically(direction: Int): Boolean =
        if (direction < 0) {
            state.value > 0
        } else {
            direction > 0 && state.value < state.maxValue
        }

    /**
     * A set provider replaces the default children completely rather than adding to them.
     */
    override fun addChildrenForAccessibility(children: ArrayList<android.view.View>) {
        sourceAccessibilityChildren?.let {
            children.addAll(it())
        } ?: super.addChildrenForAccessibility(children)
    }

    /**
     * Returns no node only when a source node exists and reports itself absent; a missing provider
     * or a null node counts as present.
     */
    override fun createAccessibilityNodeInfo(): AccessibilityNodeInfo? =
        if (sourceAccessibilityNode?.invoke()?.present != false) {
            super.createAccessibilityNodeInfo()
        } else {
            null
        }

    /**
     * Touch is neither intercepted nor consumed here, so events go to the children and then back
     * up to the parent.
     */
    override fun onInterceptTouchEvent(event: android.view.MotionEvent): Boolean = false

    override fun onTouchEvent(event: android.view.MotionEvent): Boolean = false

    override fun clearChildFocus(child: android.view.View) {
        super.clearChildFocus(child)
        focusedDescendant = null
    }

    override fun requestChildFocus(
        child: android.view.View,
        focused: android.view.View,
    ) {
        super.requestChildFocus(child, focused)
        // focusedDescendant is updated even when detached, but the scroll request is then dropped.
        if (focusedDescendant !== focused) {
            focusedDescendant = focused
            attachedScope?.launch {
                bringDescendantIntoView(focused) {
                    Rect(
                        left = 0f,
                        top = 0f,
                        right = focused.width.toFloat(),
                        bottom = focused.height.toFloat(),
                    )
                }
            }
        }
    }

    /**
     * The rectangle is in the child's coordinates and is copied before launching; the method
     * reports true even when detached and nothing is launched.
     */
    override fun requestChildRectangleOnScreen(
        child: android.view.View,
        rectangle: android.graphics.Rect,
        immediate: Boolean,
    ): Boolean {
        val local =
            Rect(
                left = rectangle.left.toFloat(),
                top = rectangle.top.toFloat(),
                right = rectangle.right.toFloat(),
                bottom = rectangle.bottom.toFloat(),
            )
        attachedScope?.launch {
            bringDescendantIntoView(child) { local }
        }
        return true
    }

    /**
     * Runs the local scroll and the ancestor request side by side and returns only when both are
     * done.
     */
    override suspend fun bringDescendantIntoView(
        descendant: android.view.View,
        localRect: () -> Rect?,
    ) {
        // Null when detached, not yet laid out, or when the caller has no rectangle; otherwise the
        // rectangle in this viewport's coordinates.
        fun childRect(): Rect? =
            if (!isAttachedToWindow || !isLaidOut) {
                null
            } else {
                localRect()?.let { nativeBringIntoViewLocalRect(this, descendant, it) }
            }

        // The child's bounds as they will be once this viewport has scrolled to it.
        val parentBounds: () -> Rect? = {
            childRect()?.let { rect -> rect.translate(contentInView.targetOffset(rect)) }
        }
        coroutineScope {
            launch {
                contentInView.bringChildIntoView(::childRect)
            }
            launch {
                // Climbs View parents to the nearest one that can bring views into view; stops at
                // the first parent that is not a View.
                var parent: ViewParent? = this@NativeVerticalViewport.parent
                while (parent is android.view.View && parent !is NativeBringIntoViewParent) {
                    parent = parent.parent
                }
                if (parent is NativeBringIntoViewParent) {
                    parent.bringDescendantIntoView(
                        descendant = this@NativeVerticalViewport,
                        localRect = parentBounds,
                    )
                } else {
                    // With no such ancestor, falls back to the platform request, not immediate,
                    // with float edges truncated by toInt.
                    parentBounds()
                        ?.let {
                            requestRectangleOnScreen(
                                android.graphics.Rect(
                                    it.left.toInt(),
                                    it.top.toInt(),
                                    it.right.toInt(),
                                    it.bottom.toInt(),
                                ),
                                false,
                            )
                        }
                }
            }
        }
    }

    /**
     * Does nothing when the view is already the only child; otherwise replaces every child, full
     * width and wrap-content height.
     */
    fun setContent(view: android.view.View) {
        if (childCount != 1 || getChildAt(0) !== view) {
            removeAllViews()
            addView(
                view,
                LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT,
                ),
            )
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A SupervisorJob whose parent is parentScope's Job: cancelling parentScope cancels this
        // scope, but cancelling this scope on detach leaves parentScope running, and one failed
        // launch does not cancel the others.
        attachedScope =
            CoroutineScope(
                parentScope.coroutineContext +
                    SupervisorJob(parentScope.coroutineContext[Job]),
            )
        val observer = ::positionChanged
        positionBinding = state.addPositionObserver(observer)
        // Syncs the child's placement and the reported position with a state that may have moved
        // while the view was detached.
        positionChanged()
    }

    override fun onDetachedFromWindow() {
        focusedDescendant = null
        // The observer is closed before the scope is cancelled, so no position change arrives
        // while the scope is being torn down.
        positionBinding?.close()
        positionBinding = null
        attachedScope?.cancel()
        attachedScope = null
        overscroll.dispose()
        super.onDetachedFromWindow()
    }

    /**
     * Examples: AT_MOST 800 with content 2000 gives viewport 800 and range 1200; EXACTLY 800 with
     * content 500 remeasures the content to 800, range 0; AT_MOST 800 with content 500 shrinks the
     * viewport to 500, range 0; with no child the height is 800 for EXACTLY and 0 for AT_MOST.
     */
    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int,
    ) {
        val mode = android.view.View.MeasureSpec.getMode(heightMeasureSpec)
        // With UNSPECIFIED the viewport height would be unbounded, so check throws
        // IllegalStateException.
        check(mode != android.view.View.MeasureSpec.UNSPECIFIED) {
            "A vertically scrollable component requires a finite maximum height"
        }
        val availableHeight = android.view.View.MeasureSpec.getSize(heightMeasureSpec)
        val exactHeight = if (mode == android.view.View.MeasureSpec.EXACTLY) availableHeight else 0
        val content = if (childCount == 0) null else getChildAt(0)
        measuring = true
        try {
            content?.apply {
                measure(
                    widthMeasureSpec,
                    android.view.View.MeasureSpec.makeMeasureSpec(
                        0,
                        android.view.View.MeasureSpec.UNSPECIFIED,
                    ),
                )
                // Only an exact parent height stretches short content; exactHeight is 0 under
                // AT_MOST, so this never fires there.
                if (measuredHeight < exactHeight) {
                    measure(
                        widthMeasureSpec,
                        android.view.View.MeasureSpec.makeMeasureSpec(
                            exactHeight,
                            android.view.View.MeasureSpec.EXACTLY,
                        ),
                    )
                }
            }
            val contentWidth = content?.measuredWidth ?: 0
            val contentHeight = content?.measuredHeight ?: exactHeight
            val viewportHeight = min(contentHeight, availableHeight)
            localScrollRange = (contentHeight - viewportHeight).coerceAtLeast(0)
            val maximum = state.maxValue
            state.viewportSize = viewportHeight
            state.maxValue = localScrollRange
            // When the range shrinks below the current value, the position is clamped; measuring
            // is still true, so any positionChanged this causes only invalidates.
            if (state.value > localScrollRange) {
                state.updateScrollPosition(localScrollRange)
            }
            // A new maximum changes the scroll range that accessibility reports, so a layout event
            // is queued.
            if (maximum != state.maxValue) {
                pendingLayoutEvent = true
            }
            // An unset height counts as 0, so the first measure never starts focus tracking.
            val previousViewportHeight = contentInView.viewportHeight ?: 0
            contentInView.viewportHeight = viewportHeight
            // When the viewport shrinks, keep a fully visible focused child in view.
            if (viewportHeight < previousViewportHeight) {
                contentInView.focusedBounds()?.let { focused ->
                    if (
                        !contentInView.isAnimationRunning &&
                        !contentInView.trackingFocusedChild &&
                        maxOf(
                            0f,
                            abs(
                                contentInView.spec.calculateScrollDistance(
                                    focused.top,
                                    focused.bottom - focused.top,
                                    previousViewportHeight,
                                ),
                            ),
                        ) <= 0.5f &&
                        !contentInView.isMaxVisible(focused)
                    ) {
                        // Marks tracking before launching, so further shrinks while it runs do not
                        // start another animation.
                        contentInView.trackingFocusedChild = true
                        contentInView.launchAnimation()
                    }
                }
            }
            // viewportHeight never exceeds availableHeight, so it is used as the height directly;
            // the width resolves the content width against the parent spec.
            setMeasuredDimension(android.view.View.resolveSize(contentWidth, widthMeasureSpec), viewportHeight)
        } finally {
            measuring = false
        }
    }

    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
    ) {
        val content = if (childCount == 0) null else getChildAt(0)
        content?.let {
            val horizontal = if (layoutDirection == LAYOUT_DIRECTION_RTL) width - it.measuredWidth else 0
            // Example: value 300 with range 1200 places the child's top at -300; a value above the
            // range is clamped to the range.
            val vertical = -state.value.coerceIn(0, localScrollRange)
            it.layout(horizontal, vertical, horizontal + it.measuredWidth, vertical + it.measuredHeight)
        }
        // A changed frame is reported as a layout event, then all pending events are flushed.
        if (changed) {
            pendingLayoutEvent = true
        }
        notifyPlacedAccessibility()
    }

    /**
     * The flags are cleared even without a registration, so old changes are not sent once one is
     * set.
     */
    fun notifyPlacedAccessibility() {
        if (pendingLayoutEvent) {
            windowScrollEvents?.layoutChanged()
        }
        if (pendingScrollEvent) {
            windowScrollEvents?.scrollChanged()
        }
        pendingLayoutEvent = false
        pendingScrollEvent = false
    }

    override fun onSizeChanged(
        width: Int,
        height: Int,
        oldWidth: Int,
        oldHeight: Int,
    ) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        // The outline depends on width and height, so it is rebuilt on every size change.
        invalidateOutline()
    }

    /**
     * Example: child top -100 and value 300 offsets the child by -300 - (-100) = -200, so its top
     * becomes -300.
     */
    fun positionChanged() {
        val previousPosition = reportedScrollPosition
        reportedScrollPosition = state.value
        if (previousPosition != reportedScrollPosition) {
            pendingScrollEvent = true
        }
        // During measure or layout, or before the first layout, the child is placed by the next
        // onLayout and the pending flags are sent then.
        if (measuring || isInLayout || !isLaidOut || isLayoutRequested) {
            invalidate()
            return
        }
        // Move the already laid out child directly instead of requesting a new layout pass.
        if (childCount != 0) {
            val content = getChildAt(0)
            content.offsetTopAndBottom(-state.value.coerceIn(0, localScrollRange) - content.top)
        }
        notifyPlacedAccessibility()
        invalidate()
    }

    override fun dispatchKeyEvent(event: android.view.KeyEvent): Boolean {
        // Children get the key first; only unhandled page up and page down keys scroll here.
        if (super.dispatchKeyEvent(event)) {
            return true
        }
        val pageDown =
            when (event.keyCode) {
                android.view.KeyEvent.KEYCODE_PAGE_DOWN -> true
                android.view.KeyEvent.KEYCODE_PAGE_UP -> false
                else -> return false
            }
        val scope = attachedScope ?: return false
        // Both key down and key up go to the owner, with down marked by the third argument; the
        // result is false when detached.
        return owner.pageKey(
            scope,
            pageDown,
            event.action == android.view.KeyEvent.ACTION_DOWN,
            event.isCtrlPressed,
            interactionEnabled,
        )
    }

    override fun performAccessibilityAction(
        action: Int,
        arguments: Bundle?,
    ): Boolean {
        // Clearing accessibility focus is allowed even when the source node is absent.
        if (action == AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS) {
            return super.performAccessibilityAction(action, arguments)
        }
        if (sourceAccessibilityNode?.invoke()?.present == false) {
            return false
        }
        if (action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS) {
            return super.performAccessibilityAction(action, arguments)
        }
        // Both the legacy scroll actions and the up and down action ids map to one direction;
        // every other action is refused.
        val direction =
            if (
                action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD ||
                action == android.R.id.accessibilityActionScrollUp
            ) {
                NativeVerticalAccessibilityDirection.BACKWARD
            } else if (
                action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD ||
                action == android.R.id.accessibilityActionScrollDown
            ) {
                NativeVerticalAccessibilityDirection.FORWARD
            } else {
                return false
            }
        val scope = attachedScope ?: return false
        val distance =
            nativeVerticalAccessibilityDistance(
                direction = direction,
                pageHeight = height,
                value = state.value,
                maximum = state.maxValue,
                interactionEnabled = interactionEnabled,
            )
        // A null distance means no scroll is possible; the scroll runs in the background and true
        // is returned without waiting.
        if (distance != null) {
            scope.launch {
                owner.semanticsScrollBy(distance)
            }
        }
        return distance != null
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        val actionList = info.actionList
        // Removes every action super added, from the end so the indices stay valid, then adds back
        // only those this view supports.
        for (index in actionList.size - 1 downTo 0) {
            info.removeAction(actionList[index])
        }
        info.addAction(
            if (isAccessibilityFocused) {
                AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS
            } else {
                AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS
            },
        )
        info.isAccessibilityFocused = isAccessibilityFocused
        info.isFocusable = false
        info.isFocused = false
        info.isScreenReaderFocusable = false
        info.isClickable = false
        info.isLongClickable = false
        info.isEnabled = true
        info.className = accessibilityClassName
        // Scroll actions are offered only when interaction is on and only toward an end not yet
        // reached.
        info.isScrollable = interactionEnabled && state.maxValue > 0
        if (interactionEnabled) {
            if (state.value < state.maxValue) {
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD)
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_DOWN)
            }
            if (state.value > 0) {
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD)
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_UP)
            }
        }
        // The source node fills in last, so its values override those set above.
        sourceAccessibilityNode?.invoke()?.populate(info)
    }

    override fun onInitializeAccessibilityEvent(event: AccessibilityEvent) {
        super.onInitializeAccessibilityEvent(event)
        // Events always report a plain non-scrollable View; scroll offsets are filled in only for
        // TYPE_VIEW_SCROLLED and are 0 otherwise.
        event.className = "android.view.View"
        event.isEnabled = true
        event.isScrollable = false
        event.text.clear()
        event.contentDescription = null
        event.scrollX = 0
        event.maxScrollX = 0
        event.scrollY =
            if (event.eventType == AccessibilityEvent.TYPE_VIEW_SCROLLED) state.value else 0
        event.maxScrollY =
            if (event.eventType == AccessibilityEvent.TYPE_VIEW_SCROLLED) state.maxValue else 0
    }

    /**
     * Accessibility services see a ScrollView only while interaction is on.
     */
    override fun getAccessibilityClassName(): CharSequence =
        if (interactionEnabled) {
            "android.widget.ScrollView"
        } else {
            "android.view.View"
        }

    override fun generateDefaultLayoutParams(): android.view.ViewGroup.LayoutParams =
        LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT,
        )

    override fun draw(canvas: Canvas) {
        val inflation = crossAxisInflation
        // Hardware canvases rely on clipToOutline; outline clipping needs hardware acceleration,
        // so software canvases apply the same wider rectangle by hand.
        if (canvas.isHardwareAccelerated) {
            super.draw(canvas)
            return
        }
        val count = canvas.save()
        try {
            canvas.clipRect(-inflation, 0, width + inflation, height)
            super.draw(canvas)
        } finally {
            canvas.restoreToCount(count)
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        // The overscroll effect gets the current size before wrapping the child drawing.
        overscroll.measured(width, height)
        overscroll.draw(canvas) { super.dispatchDraw(it) }
    }
}
