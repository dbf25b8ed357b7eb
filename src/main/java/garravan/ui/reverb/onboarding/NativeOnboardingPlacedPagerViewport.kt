/*
 * Hosts exactly three page views and keeps only the needed ones attached as children, sliding them
 * horizontally by the pager's absolute offset. Each measure pass syncs the pager's RTL flag and
 * width, then reconcilePlaced picks which pages to attach: the visible range, any page in
 * focusSearchPages, and the page holding focus. place then lays them out at page index times
 * pageWidthPx minus the offset. Focus changes and child rectangle requests launch bring-into-view
 * work in a scope that lives only while attached, and focusGeneration lets pending requests notice
 * that focus has moved.
 */
package garravan.ui.reverb.onboarding

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.accessibility.AccessibilityNodeInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToLong
import garravan.ui.common.NativeHorizontalOverscroll
import garravan.ui.components.NativeBoundsClipLayout
import garravan.ui.geometry.Rect as GeometryRect
import garravan.ui.runtime.MonotonicFrameClock
import garravan.ui.scroll.NativeBringIntoViewParent
import garravan.ui.scroll.NativeWindowScrollAccessibilityEvents
import garravan.ui.scroll.nativeBringIntoViewSpec
import garravan.ui.scroll.nativeChildRectangleBounds
import garravan.ui.scroll.nativeFocusRectangleBounds
import garravan.ui.scroll.nativeIsAutomaticFocusRectangle
import garravan.ui.unit.DensityWithConverter

class NativeOnboardingPlacedPagerViewport(
    context: Context,
    internal val pager: NativeOnboardingPager,
    private val density: DensityWithConverter,
    internal val pages: List<View>,
    private val overscroll: NativeHorizontalOverscroll,
    clock: MonotonicFrameClock,
    private val parentScope: CoroutineScope,
    private val placementChanged: () -> Unit
) : NativeBoundsClipLayout(context), NativeBringIntoViewParent {
  /**
   * Scrolls this viewport to reveal a requested rectangle. It reads the attached scope and the
   * focused descendant's bounds through the lambdas, so it always sees current values.
   */
  private val contentInView =
      NativePagerContentInViewOwner(
          pager,
          clock,
          { requireNotNull(attachedScope) },
          ::focusedBounds,
          // Leanback devices get their own bring-into-view spec.
          NativePagerBringIntoViewSpec(pager, nativeBringIntoViewSpec(context)))
  /**
   * Page indices kept attached even when outside the visible range. They are OR-ed into the mask
   * in reconcilePlaced.
   */
  internal val focusSearchPages = LinkedHashSet<Int>()
  /**
   * First and last page of the visible range from the latest reconcile. The attached set can be
   * wider than this range.
   */
  var placedPages: IntRange = IntRange.EMPTY
    private set
  // Bit i is set while pages[i] is attached as a child.
  internal var attachedPageMask = 0
  var sourceAccessibility: NativeOnboardingPagerAccessibility? = null
  /**
   * True only inside onMeasure; the try/finally there resets it even if measuring throws.
   */
  internal var measuring = false
  private var focusedDescendant: View? = null
  /**
   * Incremented on every focus change and on detach, so pending bring-into-view lambdas can tell
   * that their target is stale.
   */
  private var focusGeneration = 0L
  /**
   * Non-null only between attach and detach; requests made outside that window are dropped.
   */
  private var attachedScope: CoroutineScope? = null

  init {
    clipChildren = false
    setClipToPadding(false)
    // Allows 30 units, converted by density.roundToPx, of drawing beyond the top and bottom edges.
    setVerticalClipMarginPx(density.roundToPx(30f))
    // The bit mask and every page loop assume indices 0 to 2.
    require(pages.size == 3)
    isFocusable = false
  }

  val bringIntoViewView: View
    get() = this

  override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams =
      ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT,
      )

  /**
   * Returns null to hide this node while the source accessibility reports no node present.
   */
  override fun createAccessibilityNodeInfo(): AccessibilityNodeInfo? {
    val sourceAccessibility = sourceAccessibility
    if (sourceAccessibility != null && !sourceAccessibility.isNodePresent()) return null
    return super.createAccessibilityNodeInfo()
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val pager = pager
    // Pages are always measured at exactly this size, so both specs must be EXACTLY.
    check(
        MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY &&
            MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
    )
    val width = MeasureSpec.getSize(widthMeasureSpec)
    val height = MeasureSpec.getSize(heightMeasureSpec)
    setMeasuredDimension(width, height)
    measuring = true
    try {
      val layoutRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
      // onChanged is notified only when the layout direction actually flips.
      if (pager.rtl != layoutRtl) {
        pager.rtl = layoutRtl
        pager.onChanged()
      }
      pager.updateLayout(width, density)
      contentInView.measured(width)
      // Runs after the pager has been given the width, so the visible range uses the current
      // offset.
      reconcilePlaced(width, height)
      val attachedPageMask = attachedPageMask
      for (page in 0 until 3) {
        if ((attachedPageMask and (1 shl page)) == 0) continue
        pages[page].measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        )
      }
    } finally {
      measuring = false
    }
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    val width = right - left
    val height = bottom - top
    place(width, height)
    // Reports a layout change only when the bounds changed and the source is not closed.
    if (changed) sourceAccessibility?.let { pager -> if (!pager.closed) (pager.events?.row as NativeWindowScrollAccessibilityEvents.Registration?)?.layoutChanged() }
  }

  internal fun place(width: Int, height: Int) {
    val pager = pager
    val direction = if (pager.rtl) -1f else 1f
    val attachedPageMask = attachedPageMask
    for (page in 0 until 3) {
      if ((attachedPageMask and (1 shl page)) == 0) continue
      // Example: pageWidthPx 1000 and offset 1500 put page 2 at left 500, or at -500 in RTL.
      val left = ((page.toLong() * pager.pageWidthPx - pager.layoutAbsoluteOffsetPx) * direction).toInt()
      pages[page].layout(left, 0, left + width, height)
    }
    sourceAccessibility?.takeIf { !it.closed }?.let { pager ->
      val state = pager.pager
      // Example: currentPage 1, pageWidthPx 1000 and fraction 0.25 give 1250.
      val absoluteOffset =
          state.currentPage * state.pageWidthPx +
              (state.currentPageOffsetFraction * state.pageWidthPx).roundToLong()
      val currentOffset = absoluteOffset.toFloat()
      val previousOffset = pager.previousOffset
      val hadPreviousOffset = pager.hasPreviousOffset
      pager.previousOffset = currentOffset
      pager.hasPreviousOffset = true
      // The first layout only records a baseline; later layouts report scrolling when the offset
      // changed and the node is present.
      if (hadPreviousOffset && currentOffset != previousOffset && pager.isNodePresent()) {
        (pager.events?.row as NativeWindowScrollAccessibilityEvents.Registration?)?.scrollChanged()
      }
    }
  }

  private fun focusedBounds(): GeometryRect? {
    val focused = focusedDescendant ?: return null
    val bounds = Rect()
    focused.getDrawingRect(bounds)
    offsetDescendantRectToMyCoords(focused, bounds)
    return GeometryRect(
        bounds.left.toFloat(), bounds.top.toFloat(), bounds.right.toFloat(), bounds.bottom.toFloat())
  }

  override fun onAttachedToWindow() {
    // The SupervisorJob is a child of the parent's Job. Cancelling it on detach stops only this
    // view's work, and one failed launch does not cancel the others.
    attachedScope = CoroutineScope(parentScope.coroutineContext + SupervisorJob(parentScope.coroutineContext[Job]))
    super.onAttachedToWindow()
  }

  override fun onDetachedFromWindow() {
    focusedDescendant = null
    // Makes any pending focus bounds lambda return null.
    focusGeneration++
    attachedScope?.cancel()
    attachedScope = null
    overscroll.dispose()
    super.onDetachedFromWindow()
  }

  override fun clearChildFocus(child: View) {
    super.clearChildFocus(child)
    focusedDescendant = null
    // A relayout lets reconcilePlaced detach the page that held focus if it is no longer visible.
    focusGeneration++
    requestLayout()
  }

  override fun requestChildFocus(child: View, focused: View) {
    super.requestChildFocus(child, focused)
    if (focusedDescendant === focused) return
    focusedDescendant = focused
    focusGeneration++
    val generation = focusGeneration
    var parent: ViewParent? = focused.parent
    while (parent is View && parent !== this) {
      // A nearer bring-into-view parent sits between the focused view and this viewport, so the
      // request is left to it.
      if (parent is NativeBringIntoViewParent) return
      parent = parent.parent
    }
    val scope = attachedScope ?: return
    scope.launch {
      bringDescendantIntoView(focused) {
        if (focusGeneration == generation) {
          GeometryRect(0f, 0f, focused.width.toFloat(), focused.height.toFloat())
        } else {
          null
        }
      }
    }
  }

  fun requestChildRectangleOnScreen(
      child: View,
      rectangle: Rect,
      immediate: Boolean,
      focusTraversal: Int
  ): Boolean {
    // Any value other than 3 takes the plain rectangle path and reports success.
    if (focusTraversal != 3) {
      requestChildRectangleOnScreen(child, rectangle, immediate)
      return true
    }
    if (nativeIsAutomaticFocusRectangle(this)) return true
    val generation = focusGeneration
    val bounds =
        nativeFocusRectangleBounds(this, child, rectangle) { focusGeneration == generation }
            ?: return false
    attachedScope?.launch { bringDescendantIntoView(child, bounds) }
    return true
  }

  override fun requestChildRectangleOnScreen(
      child: View,
      rectangle: Rect,
      immediate: Boolean
  ): Boolean {
    val bounds = nativeChildRectangleBounds(child, rectangle)
    attachedScope?.launch { bringDescendantIntoView(child, bounds) }
    return true
  }

  override suspend fun bringDescendantIntoView(outerLeaf: View, leaf: () -> GeometryRect?) {
    // Bounds of the leaf rectangle in this viewport's coordinates.
    val boundsInViewport = {
      leaf()?.let { bounds ->
        val offset = Rect()
        offsetDescendantRectToMyCoords(outerLeaf, offset)
        bounds.translate(offset.left.toFloat(), offset.top.toFloat())
      }
    }
    // This viewport's scroll and the parent's request run at the same time, and the call returns
    // only when both finish.
    coroutineScope {
      launch { contentInView.bringChildIntoView(boundsInViewport) }
      (parent as? NativeBringIntoViewParent)
          ?.bringDescendantIntoView(this@NativeOnboardingPlacedPagerViewport, boundsInViewport)
    }
  }

  override fun draw(canvas: Canvas) {
    // The overscroll effect gets the current size before each frame it draws.
    overscroll.measured(width, height)
    overscroll.draw(canvas) { super.draw(it) }
  }

  internal fun reconcilePlaced(width: Int, height: Int) {
    val leafCount = 3
    val absoluteOffset = pager.layoutAbsoluteOffsetPx
    // With a zero width the range collapses to the last page. Example: width 1000 and offset 1500
    // give first 1 and last (1500+999)/1000 = 2.
    val first = if (width == 0) leafCount - 1 else (absoluteOffset / width).toInt().coerceIn(0, leafCount - 1)
    val last =
        if (width == 0) first
        else ((absoluteOffset + width - 1) / width).toInt().coerceIn(first, leafCount - 1)
    var focusedPage = -1
    for (page in pages.indices) {
      if (!pages[page].hasFocus()) continue
      focusedPage = page
      break
    }
    var nextMask = 0
    for (page in first..last) nextMask = nextMask or (1 shl page)
    if (focusSearchPages.isNotEmpty()) {
      val pages = focusSearchPages.iterator()
      while (pages.hasNext()) nextMask = nextMask or (1 shl pages.next())
    }
    // The page holding focus stays attached so focus is not lost when it scrolls out of view.
    if (focusedPage >= 0) nextMask = nextMask or (1 shl focusedPage)
    // Returns without calling placementChanged when neither the mask nor the range changed.
    if (nextMask == attachedPageMask && first == placedPages.first && last == placedPages.last) return
    for (page in 0 until leafCount) {
      val pageBit = 1 shl page
      if ((attachedPageMask and pageBit) == 0 || (nextMask and pageBit) != 0) continue
      removeView(pages[page])
    }
    for (page in 0 until leafCount) {
      val pageBit = 1 shl page
      if ((nextMask and pageBit) == 0 || pages[page].parent === this) continue
      // Keep children ordered by page index.
      val index = (0 until childCount).count { pages.indexOf(getChildAt(it)) < page }
      addView(
          pages[page],
          index,
          ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
      // Newly added pages are measured at once at the full viewport size.
      pages[page].measure(
          MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
      )
    }
    placedPages = first..last
    attachedPageMask = nextMask
    placementChanged()
  }
}
