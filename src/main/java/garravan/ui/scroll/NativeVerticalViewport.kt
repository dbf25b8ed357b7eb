/*
 * Hosts a single child view and scrolls it vertically by moving the child's top edge to minus the
 * scroll state's value, clamped to the range found in measure. onMeasure writes the viewport size
 * and maximum into the shared state. A position observer, registered on attach, moves the child
 * directly whenever layout is settled; otherwise it leaves the move to onLayout. Focus changes and
 * rectangle requests launch bring-into-view coroutines on a scope that lives only between attach
 * and detach. These scroll this viewport and pass shifted bounds up to the nearest ancestor that
 * also takes part. Accessibility changes are batched into window scroll events, which are sent
 * after each placement.
 */
package garravan.ui.scroll

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Outline
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

import garravan.ui.animation.SplineBasedFloatDecayAnimationSpec
import garravan.ui.foundation.MutatorMutex
import garravan.ui.geometry.Offset
import garravan.ui.geometry.Rect
import garravan.ui.graphics.Matrix
import garravan.ui.runtime.MonotonicFrameClock
import garravan.ui.text.view.NativeSourceAccessibilityNode
import garravan.ui.unit.DensityWithConverter
import garravan.ui.unit.dp

@SuppressLint("ViewConstructor")
class NativeVerticalViewport(
    context: Context,
    val state: NativeVerticalScrollState,
    density: DensityWithConverter,
    clock: MonotonicFrameClock,
    private val parentScope: CoroutineScope,
    internal val nested: NativeVerticalNestedHost,
    overscrollColor: Int,
) : ViewGroup(context), NativeBringIntoViewParent {
  /**
   * Horizontal margin in pixels by which the outline and the software clip extend past the left
   * and right edges, so drawing may spill sideways while the top and bottom stay clipped.
   */
  private val crossAxisInflation = density.roundToPx(30.dp)
  /**
   * The overscroll effect calls back into invalidate whenever it needs another frame.
   */
  private val overscroll =
      NativeVerticalOverscroll(context, density, overscrollColor, NativeOverscrollAxis.VERTICAL) {
        invalidate()
      }
  /**
   * Last scroll value seen by positionChanged; a different new value marks a pending scroll
   * accessibility event.
   */
  private var reportedScrollPosition = state.value
  var interactionEnabled = true
    set(value) {
      // A change flips the accessibility class name, scrollable flag and scroll actions, so a
      // layout-changed event is sent.
      if (field != value) {
        field = value
        windowScrollEvents?.layoutChanged()
      }
    }
  val owner =
      NativeVerticalScrollOwner(
          MutatorMutex(state, NativeVerticalViewportOwner(this)),
          SplineBasedFloatDecayAnimationSpec(density),
          clock,
          NativeVerticalViewportOwner(this),
          overscroll,
      )
  /**
   * The scope is passed as a lambda so inputScope, which throws while detached, is read only when
   * contentInView actually needs it.
   */
  private val contentInView = NativeContentInViewOwner(
      owner,
      clock,
      { inputScope },
      ::focusedBounds,
      nativeBringIntoViewSpec(context),
  )
  private var focusedDescendant: View? = null
  /**
   * Bumped on every focus change and on detach; coroutines capture it and stop locating bounds
   * once it moves on. Example: focus A captures 1, focus B makes it 2, so A's locator returns
   * null.
   */
  private var focusGeneration = 0L
  /**
   * Maximum scroll offset from the last measure; used to clamp the child offset in positionChanged
   * and onLayout.
   */
  private var localScrollRange = 0
  /**
   * True during onMeasure, so a positionChanged call caused by clamping the state there only
   * invalidates and does not move the child mid-measure.
   */
  private var measuring = false
  /**
   * Both pending flags are sent and cleared together by notifyPlacedAccessibility.
   */
  private var pendingLayoutEvent = false
  internal var pendingScrollEvent = false
  /**
   * Closing it removes this view's position observer; set on attach, closed on detach.
   */
  private var positionBinding: AutoCloseable? = null
  private var attachedScope: CoroutineScope? = null
  var sourceAccessibilityNode: (() -> NativeSourceAccessibilityNode?)? = null
  var sourceAccessibilityChildren: (() -> List<View>)? = null
  var windowScrollEvents: NativeWindowScrollAccessibilityEvents.Registration? = null

  init {
    clipChildren = false
    clipToPadding = false
    // Clipping comes from the outline, which is inflated horizontally, rather than from the
    // parent's child clip.
    clipToOutline = true
    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    isSaveEnabled = false
    isVerticalScrollBarEnabled = false
    isHorizontalScrollBarEnabled = false
    descendantFocusability = FOCUS_AFTER_DESCENDANTS
    outlineProvider =
        object : ViewOutlineProvider() {
          override fun getOutline(view: View, outline: Outline) {
            outline.setRect(-crossAxisInflation, 0, view.width + crossAxisInflation, view.height)
          }
        }
    // isForceDarkAllowed exists only from API 29.
    if (Build.VERSION.SDK_INT >= 29) {
      isForceDarkAllowed = false
    }
  }

  val inputScope: CoroutineScope
    get() = attachedScope ?: error("The viewport input node is not attached")

  val bringIntoViewView
    get() = this

  internal val onPointerDragCancelled
    get() = nested.onPointerDragCancelled

  fun setContent(view: View) {
    // Skips re-adding the child when it is already installed, so it is not removed and detached
    // for nothing.
    if (childCount == 1 && getChildAt(0) === view) return
    removeAllViews()
    addView(
        view,
        LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT,
        ),
    )
  }

  internal fun setGlowColor(color: Int) {
    overscroll.setGlowColor(color)
  }

  // Bounds of the focused descendant in this viewport's coordinates.
  private fun focusedBounds(): Rect? {
    val focused = focusedDescendant ?: return null
    // A focused view that has left the window reports no bounds.
    if (!focused.isAttachedToWindow) return null
    val bounds = android.graphics.Rect()
    focused.getDrawingRect(bounds)
    // The mapping includes the child's scroll offset, so the bounds reflect the current scroll
    // position.
    offsetDescendantRectToMyCoords(focused, bounds)
    return Rect(bounds.left.toFloat(), bounds.top.toFloat(), bounds.right.toFloat(), bounds.bottom.toFloat())
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // The SupervisorJob is a child of the parent's Job: cancelling the parent cancels this scope,
    // a failing coroutine does not cancel its siblings, and cancelling this scope on detach leaves
    // the parent running.
    attachedScope =
        CoroutineScope(parentScope.coroutineContext + SupervisorJob(parentScope.coroutineContext[Job]))
    val observer = ::positionChanged
    // The observer array is replaced rather than changed in place; the captured reference lets the
    // filter remove exactly this entry.
    state.positionObservers = state.positionObservers + observer
    var closed = false
    positionBinding = AutoCloseable {
      // Removes the observer at most once.
      if (!closed) {
        closed = true
        state.positionObservers = state.positionObservers.filter { it !== observer }.toTypedArray()
      }
    }
    // Brings the child offset in line with the state's current value right after attaching.
    positionChanged()
  }

  override fun onDetachedFromWindow() {
    focusedDescendant = null
    focusGeneration++
    positionBinding?.close()
    positionBinding = null
    attachedScope?.cancel()
    attachedScope = null
    overscroll.dispose()
    super.onDetachedFromWindow()
  }

  fun positionChanged() {
    reportedScrollPosition = state.value.also { if (it != reportedScrollPosition) pendingScrollEvent = true }
    // The child is moved directly only when no measure or layout is running or pending; otherwise
    // onLayout places it from state.value.
    if (!measuring && !isInLayout && isLaidOut && !isLayoutRequested) {
      if (childCount != 0) {
        getChildAt(0).apply {
          // Shifts by the difference from the current top. Example: top -10, value 40, range 100
          // gives a shift of -30, so the top becomes -40.
          offsetTopAndBottom(-state.value.coerceIn(0, localScrollRange) - top)
        }
      }
      notifyPlacedAccessibility()
      invalidate()
    } else {
      invalidate()
    }
  }

  override fun onInterceptTouchEvent(
      ev: MotionEvent,
  ): Boolean = false

  override fun onTouchEvent(event: MotionEvent): Boolean = false

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val localState = state
    val heightMode = MeasureSpec.getMode(heightMeasureSpec)
    // An unspecified height would give no finite viewport, so measuring fails instead.
    check(heightMode != MeasureSpec.UNSPECIFIED) {
      "A vertically scrollable component requires a finite maximum height"
    }
    val maximumHeight = MeasureSpec.getSize(heightMeasureSpec)
    // Under AT_MOST the content is never stretched; under EXACTLY, content shorter than the
    // viewport is measured again to fill it.
    val viewportHeight = if (heightMode == MeasureSpec.EXACTLY) maximumHeight else 0
    val content = if (childCount == 0) null else getChildAt(0)
    measuring = true
    try {
      if (content != null) {
        // The first pass measures the content with unbounded height to get its natural height.
        val probe = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        content.measure(widthMeasureSpec, probe)
        if (content.measuredHeight < viewportHeight) {
          content.measure(
              widthMeasureSpec,
              MeasureSpec.makeMeasureSpec(viewportHeight, MeasureSpec.EXACTLY),
          )
        }
      }
      val contentWidth = content?.measuredWidth ?: 0
      val contentHeight = content?.measuredHeight ?: viewportHeight
      val width = resolveSize(contentWidth, widthMeasureSpec)
      // Example: content 1200 with a maximum of 500 gives height 500 and range 700; content 300
      // under AT_MOST 500 gives height 300 and range 0.
      val height = minOf(contentHeight, maximumHeight)
      val range = maxOf(0, contentHeight - height)
      localScrollRange = range
      val previousRange = localState.maxValue
      localState.viewportSize = height
      localState.maxValue = range
      // When the range shrinks below the current value, the value is clamped and the observers are
      // called by hand; positionChanged then only records a pending scroll event and invalidates.
      if (localState.value > range) {
        localState.value = range
        for (observer in localState.positionObservers) observer()
      }
      if (previousRange != localState.maxValue) pendingLayoutEvent = true
      val previousHeight = contentInView.viewportHeight ?: 0
      contentInView.viewportHeight = height
      // When the viewport shrinks, keep a focused child that was fully visible in view.
      if (height < previousHeight) {
        val focused = contentInView.focusedBounds()
        if (focused != null && !contentInView.isAnimationRunning && !contentInView.trackingFocusedChild) {
          val top = focused.top
          if (abs(contentInView.spec.calculateScrollDistance(top, focused.bottom - top, previousHeight.toFloat())) <= 0.5f &&
              !contentInView.isMaxVisible(focused)
          ) {
            contentInView.trackingFocusedChild = true
            contentInView.launchAnimation()
          }
        }
      }
      setMeasuredDimension(width, height)
    } finally {
      // Reset in finally, so a throwing child measure cannot leave positionChanged stuck in its
      // deferred branch.
      measuring = false
    }
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    val child: View? = if (childCount == 0) null else getChildAt(0)
    if (child != null) {
      // In RTL layouts the child is aligned to the right edge.
      val start = if (layoutDirection == View.LAYOUT_DIRECTION_RTL) width - child.measuredWidth else 0
      val offset = -state.value.coerceIn(0, localScrollRange)
      child.layout(
          /* l = */ start,
          /* t = */ offset,
          /* r = */ start + child.measuredWidth,
          /* b = */ offset + child.measuredHeight,
      )
    }
    if (changed) pendingLayoutEvent = true
    notifyPlacedAccessibility()
  }

  /**
   * Sends at most one layout-changed and one scroll-changed event per placement, however many
   * changes came before, then clears both flags.
   */
  fun notifyPlacedAccessibility() {
    if (pendingLayoutEvent) windowScrollEvents?.layoutChanged()
    if (pendingScrollEvent) windowScrollEvents?.scrollChanged()
    pendingLayoutEvent = false
    pendingScrollEvent = false
  }

  override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
    super.onSizeChanged(width, height, oldWidth, oldHeight)
    // The outline depends on width and height, so it is rebuilt on every size change.
    invalidateOutline()
  }

  override fun onInitializeAccessibilityEvent(event: AccessibilityEvent) {
    super.onInitializeAccessibilityEvent(event)
    event.className = "android.view.View"
    event.isEnabled = true
    event.isScrollable = false
    event.text.clear()
    event.contentDescription = null
    event.scrollX = 0
    event.maxScrollX = 0
    // Scroll position and maximum are reported only on scrolled events; every other event reports
    // zeros.
    event.scrollY = if (event.eventType == AccessibilityEvent.TYPE_VIEW_SCROLLED) state.value else 0
    event.maxScrollY = if (event.eventType == AccessibilityEvent.TYPE_VIEW_SCROLLED) state.maxValue else 0
  }

  override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
    super.onInitializeAccessibilityNodeInfo(info)
    // Removes every inherited action in reverse order, so the indices stay valid while removing.
    for (index in info.actionList.indices.reversed()) info.removeAction(info.actionList[index])
    info.addAction(
        if (isAccessibilityFocused) AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS
        else AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS,
    )
    info.isAccessibilityFocused = isAccessibilityFocused
    info.isFocusable = false
    info.isFocused = false
    info.isScreenReaderFocusable = false
    info.isClickable = false
    info.isLongClickable = false
    info.isEnabled = true
    info.className = accessibilityClassName
    // Scrollable only when interaction is on and there is range. Example: value 0 and max 700
    // offer only forward and down.
    info.isScrollable = interactionEnabled && state.maxValue > 0
    if (interactionEnabled) {
      if (state.value < state.maxValue) {
        info.addAction(AccessibilityAction.ACTION_SCROLL_FORWARD)
        info.addAction(AccessibilityAction.ACTION_SCROLL_DOWN)
      }
      if (state.value > 0) {
        info.addAction(AccessibilityAction.ACTION_SCROLL_BACKWARD)
        info.addAction(AccessibilityAction.ACTION_SCROLL_UP)
      }
    }
    // The source node is applied last, so it can override anything set above.
    sourceAccessibilityNode?.invoke()?.populate(info)
  }

  override fun getAccessibilityClassName(): CharSequence =
      if (interactionEnabled) "android.widget.ScrollView" else "android.view.View"

  override fun canScrollVertically(direction: Int): Boolean {
    val localState = state
    // Direction 0 always yields false.
    return if (direction < 0) localState.value > 0
    else direction > 0 && localState.value < localState.maxValue
  }

  override fun requestChildFocus(
      child: View,
      focused: View,
  ) {
    super.requestChildFocus(child, focused)
    // A repeated request for the same focused view does not start another bring-into-view.
    if (focusedDescendant === focused) return
    focusedDescendant = focused
    val generation = ++focusGeneration
    attachedScope?.launch {
      bringDescendantIntoView(focused) {
        // The locator gives the focused view's own bounds until the focus generation changes.
        if (focusGeneration == generation) Rect(0f, 0f, focused.width.toFloat(), focused.height.toFloat()) else null
      }
    }
  }

  override fun clearChildFocus(child: View) {
    super.clearChildFocus(child)
    focusedDescendant = null
    focusGeneration++
  }

  override suspend fun bringDescendantIntoView(descendant: View, locator: () -> Rect?) {
    // Yields null while detached or not laid out; otherwise the locator's rect goes through
    // Matrix.nativeBringIntoViewLocalRect.
    fun localRect(): Rect? =
        if (isAttachedToWindow && isLaidOut) {
          locator()?.let { Matrix.nativeBringIntoViewLocalRect(this@NativeVerticalViewport, descendant, it) }
        } else {
          null
        }
    // The descendant's bounds after this viewport has scrolled it into view.
    val parentBounds = {
      localRect()?.let { rect ->
        val viewportHeight = checkNotNull(contentInView.viewportHeight) { "Bring-into-view requires a measured parent" }
        val top = rect.top
        // Example: a rect from 800 to 900 for which the spec returns 400 becomes 400 to 500, its
        // place after this viewport scrolls.
        val distance = -contentInView.spec.calculateScrollDistance(top, rect.bottom - top, viewportHeight.toFloat())
        rect.translate(Offset(0f, distance))
      }
    }
    // Scrolling here and asking the ancestor run concurrently; the call returns only when both
    // finish.
    coroutineScope {
      launch { contentInView.bringChildIntoView(::localRect) }
      launch {
        var ancestor = parent
        // Walks past ancestors that do not take part in bring-into-view.
        while (ancestor != null && ancestor !is NativeBringIntoViewParent) ancestor = ancestor.parent
        (ancestor as? NativeBringIntoViewParent)?.bringDescendantIntoView(this@NativeVerticalViewport, parentBounds)
      }
    }
  }

  override fun createAccessibilityNodeInfo(): AccessibilityNodeInfo? {
    // Hides this node entirely when the source node reports it is not present.
    if (sourceAccessibilityNode?.invoke()?.present == false) return null
    return super.createAccessibilityNodeInfo()
  }

  override fun addChildrenForAccessibility(outChildren: ArrayList<View>) {
    val children = sourceAccessibilityChildren
    // A supplied children list replaces the default accessibility children.
    if (children == null) super.addChildrenForAccessibility(outChildren)
    else outChildren.addAll(children())
  }

  override fun requestChildRectangleOnScreen(
      child: View,
      rectangle: android.graphics.Rect,
      immediate: Boolean,
  ): Boolean {
    // The scroll runs asynchronously and immediate is ignored; true is returned before any
    // scrolling.
    val local = nativeChildRectangleBounds(child, rectangle)
    attachedScope?.launch {
      bringDescendantIntoView(child, local)
    }
    return true
  }

  fun requestChildRectangleOnScreen(
      child: View,
      rectangle: android.graphics.Rect,
      immediate: Boolean,
      focusedChildRectangleFlags: Int,
  ): Boolean {
    // Only focus-driven rectangle requests take the focus-tracking path.
    if (focusedChildRectangleFlags != 3) {
      requestChildRectangleOnScreen(child, rectangle, immediate)
      return true
    }
    // Returns true without scrolling in this case.
    if (nativeIsAutomaticFocusRectangle(this)) return true
    val generation = focusGeneration
    val bounds = nativeFocusRectangleBounds(
        this,
        child,
        rectangle,
        { focusGeneration == generation },
    ) ?: return false
    attachedScope?.launch {
      bringDescendantIntoView(child, bounds)
    }
    return true
  }

  override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean {
    // Clearing accessibility focus is allowed even when the source node is absent; gaining focus
    // is not.
    if (action == AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS) {
      return super.performAccessibilityAction(action, arguments)
    }
    if (sourceAccessibilityNode?.invoke()?.present == false) return false
    if (action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS) {
      return super.performAccessibilityAction(action, arguments)
    }
    val direction =
        when (action) {
          AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, android.R.id.accessibilityActionScrollDown ->
              NativeVerticalAccessibilityDirection.FORWARD
          AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, android.R.id.accessibilityActionScrollUp ->
              NativeVerticalAccessibilityDirection.BACKWARD
          else -> return false
        }
    val scope = attachedScope ?: return false
    // One page is the view height. Example: height 500 and value 0 scroll forward by 500; backward
    // at 0 yields null and returns false.
    val distance = height.toFloat()
    val current = state.value
    val maximum = state.maxValue
    val delta =
        (if (interactionEnabled) {
          val candidate = if (direction == NativeVerticalAccessibilityDirection.FORWARD) distance else -distance
          candidate.takeIf {
            (it < 0f && current > 0) || (it > 0f && current < maximum)
          }
        } else {
          null
        })
        ?: return false
    // The scroll is asynchronous; true is returned once it is launched.
    scope.launch { owner.semanticsScrollBy(delta) }
    return true
  }

  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    // Children get the key event first.
    if (super.dispatchKeyEvent(event)) return true
    if (event.keyCode != KeyEvent.KEYCODE_PAGE_DOWN &&
        event.keyCode != KeyEvent.KEYCODE_PAGE_UP
    ) {
      return false
    }
    val scope = attachedScope ?: return false
    val forward = event.keyCode == KeyEvent.KEYCODE_PAGE_DOWN
    // Only key-down events without Ctrl are handled; up events return false.
    if (!interactionEnabled || event.action != KeyEvent.ACTION_DOWN || event.isCtrlPressed) return false
    val current = owner.engine.currentMutator as NativeVerticalScrollState
    // A page is the viewport size stored by onMeasure.
    val distance = if (forward) current.viewportSize.toFloat() else -current.viewportSize.toFloat()
    scope.launch {
      owner.semanticsScrollBy(distance)
    }
    return true
  }

  override fun dispatchDraw(canvas: Canvas) {
    val inflation = crossAxisInflation
    // Hardware canvases rely on the outline; software canvases get an explicit clip matching the
    // inflated outline.
    if (canvas.isHardwareAccelerated) {
      // The overscroll effect gets the current size before drawing, and the children are drawn
      // inside its callback.
      overscroll.measured(width, height)
      overscroll.draw(canvas) { super.dispatchDraw(it) }
      return
    }
    val save = canvas.save()
    try {
      canvas.clipRect(-inflation, 0, width + inflation, height)
      overscroll.measured(width, height)
      overscroll.draw(canvas) { super.dispatchDraw(it) }
    } finally {
      // The canvas is restored even if drawing throws.
      canvas.restoreToCount(save)
    }
  }

  override fun draw(canvas: Canvas) {
    val inflation = crossAxisInflation
    if (canvas.isHardwareAccelerated) {
      super.draw(canvas)
      return
    }
    val save = canvas.save()
    try {
      canvas.clipRect(-inflation, 0, width + inflation, height)
      super.draw(canvas)
    } finally {
      canvas.restoreToCount(save)
    }
  }

  /**
   * Matches the parameters used by setContent.
   */
  override fun generateDefaultLayoutParams(): LayoutParams = LayoutParams(
        LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT,
    )
}
