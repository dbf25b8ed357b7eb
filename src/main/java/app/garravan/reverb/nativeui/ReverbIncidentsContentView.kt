/*
 * Shows a header above one of two pages: a RecyclerView of incident history rows or an empty-state
 * view. bind chooses the page by whether the state has rows. The scroll position lives in the
 * shared savedPosition object. On first entering the non-empty list, bind sets a pending target.
 * The layout manager applies it before each real layout and records the actual position after
 * layout completes, and switching to the empty page clears it. onMeasure and onLayout place the
 * header at the top and give the remaining height to the visible page. incidentContentActions
 * connects card callbacks to a controller.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.Insets
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.garravan.reverb.IncidentHistoryUiState
import app.garravan.reverb.NativeMainScreenView
import app.garravan.reverb.NativeSourceFocusPolicyApiModelOutline0
import kotlinx.coroutines.CoroutineScope
import kotlin.math.roundToInt
import garravan.ui.graphics.NoiseDrawable
import garravan.ui.runtime.MonotonicFrameClock
import app.garravan.reverb.IncidentHistoryController

/** Two-page Incidents content: history rows and an empty-state page. */
class ReverbIncidentsContentView(
  context: Context,
  private var appearance: IncidentsContentAppearance,
  host: NativeIncidentMenuHost,
  private var actions: IncidentCardActions,
  showTimingMode: NativeIncidentsMountShown,
  frameClock: MonotonicFrameClock,
  coroutineScope: CoroutineScope,
  rowAppearance: QuickTileOptionRowLambda,
  regPages: NativeMainScreenView,
  private val savedPosition: NativeIncidentsSavedPosition,
) : ViewGroup(context) {
  /**
   * This noise drawable is tinted with the card surface color and becomes this view's background
   * in init.
   */
  private val backgroundNoise = NoiseDrawable(appearance.card.palette.surface, 0)
  private val header = IncidentsHeader(context, appearance, showTimingMode, regPages)
  private val empty = IncidentsEmptyContent(context, appearance, frameClock, coroutineScope, rowAppearance)
  private val adapter = IncidentsAdapter(context, appearance.card, host, actions, regPages)
  /**
   * It is called at the end of every bind and does nothing unless it is replaced.
   */
  private var accessibilityMembershipChanged: () -> Unit = {}
  private val manager = object : LinearLayoutManager(context) {
    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
      // The pending target is applied before children are positioned, and the animation pre-layout
      // pass is skipped, so the same real layout pass uses it.
      if (!state.isPreLayout) applyPendingScrollPosition(state)
      super.onLayoutChildren(recycler, state)
    }
    override fun onLayoutCompleted(state: RecyclerView.State) {
      super.onLayoutCompleted(state)
      // After a real layout with items, the actual position becomes current and pending is
      // cleared. This happens only while entered, so leaving for the empty page is not undone by a
      // late layout.
      if (!state.isPreLayout && state.itemCount > 0) {
        currentListPosition()?.let {
          if (savedPosition.entered) {
            savedPosition.pending = null
            savedPosition.current = it
          }
        }
      }
    }
  }
  private val list = ReverbLibraryRecyclerView(context).apply {
    layoutManager = manager
    adapter = this@ReverbIncidentsContentView.adapter
    itemAnimator = ReverbIncidentItemAnimator(frameClock, coroutineScope, rowAppearance)
    clipToPadding = false
    isVerticalScrollBarEnabled = false
    isHorizontalScrollBarEnabled = false
    addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
      override fun onChildViewAttachedToWindow(view: View) = Unit
      override fun onChildViewDetachedFromWindow(view: View) = Unit
    })
    addItemDecoration(object : RecyclerView.ItemDecoration() {
      override fun getItemOffsets(rect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // A 10dp gap is added below every item except the last. With 3 items, positions 0 and 1
        // get the gap, while position 2 and views without an adapter position get 0.
        val gap = if (position == RecyclerView.NO_POSITION || position >= state.itemCount - 1) 0 else dp(10f)
        rect.set(0, 0, 0, gap)
      }
    })
  }

  init {
    background = backgroundNoise
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) NativeSourceFocusPolicyApiModelOutline0.m(this)
    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    descendantFocusability = FOCUS_AFTER_DESCENDANTS
    addView(header)
    addView(list)
    addView(empty)
    // The padding insets the rows. Because clipToPadding is false, rows still draw into the padded
    // area as they scroll.
    list.setPaddingRelative(dp(18f), dp(12f), dp(18f), dp(28f))
    bind(IncidentHistoryUiState())
  }

  fun bind(state: IncidentHistoryUiState) {
    val currentEmpty = state.history.rows.isEmpty()
    list.visibility = if (currentEmpty) GONE else VISIBLE
    empty.visibility = if (currentEmpty) VISIBLE else GONE
    var targetScroll: NativeListSavedPosition? = null
    if (!currentEmpty) {
      if (list.adapter == null) list.adapter = adapter
      adapter.submit(state)
      // On the first non-empty bind after entering, the stored pending target is restored, or the
      // top if there is none. It stays pending so that layout applies it again until a completed
      // layout records the real position.
      if (!savedPosition.entered) {
        savedPosition.entered = true
        targetScroll = savedPosition.pending ?: NativeListSavedPosition(0, 0)
        savedPosition.pending = targetScroll
        savedPosition.current = null
      }
      // The target is applied right away as well, not only through the next layout pass.
      targetScroll?.let(::applyScrollPosition)
    } else {
      // Leaving the list resets the entered flag and both positions, so the next non-empty bind
      // starts a fresh restore.
      if (savedPosition.entered) {
        savedPosition.entered = false
        savedPosition.pending = null
        savedPosition.current = null
      }
      // Running item animations are ended and visible rows are disposed while the adapter is still
      // attached. The adapter is then detached and still receives the empty state.
      list.itemAnimator?.endAnimations()
      adapter.disposeVisible(list)
      list.adapter = null
      adapter.submit(state)
      list.scrollToPosition()
      empty.bind(state)
    }
    requestLayout()
    accessibilityMembershipChanged()
  }

  fun currentListPosition(): NativeListSavedPosition? {
    if (list.visibility != VISIBLE) return null
    list.adapter ?: return null
    // Any missing step returns null: no visible position, or no view for that position.
    val listPosition = manager.findFirstVisibleItemPosition().takeIf { it != RecyclerView.NO_POSITION } ?: return null
    val first = manager.findViewByPosition(listPosition) ?: return null
    val firstChildTop = manager.getDecoratedTop(first)
    val topInset = list.paddingTop
    // For example, with a top padding of 12px and the first child's decorated top at -30, the item
    // is scrolled 42px past the padding. A child sitting lower, such as at top 20, gives -8, which
    // is coerced to 0.
    val topWhitespace = topInset - firstChildTop
    return NativeListSavedPosition(listPosition, topWhitespace.coerceAtLeast(0))
  }

  private fun applyPendingScrollPosition(
    state: RecyclerView.State,
  ) {
    // An index at or beyond the item count is clamped to the last item. For example, index 7 with
    // 5 items becomes (4, 0). With 0 items, the following check returns early.
    val pending = savedPosition.pending?.withItemCount(state.itemCount) ?: return
    if (!savedPosition.entered || state.itemCount <= 0) return
    applyScrollPosition(pending)
  }

  /**
   * The offset is negated because currentListPosition stores how far the item's top sits above the
   * top padding. scrollToPositionWithOffset instead takes the item's offset from the start edge.
   */
  private fun applyScrollPosition(target: NativeListSavedPosition) {
    manager.scrollToPositionWithOffset(
      target.firstVisibleItemIndex,
      -target.firstVisibleItemScrollOffset,
    )
  }

  private fun NativeListSavedPosition.withItemCount(itemCount: Int): NativeListSavedPosition =
    if (firstVisibleItemIndex >= itemCount) {
      NativeListSavedPosition((itemCount - 1).coerceAtLeast(0), 0)
    } else this

  /**
   * Relayout is skipped when the insets have not changed.
   */
  fun setStatusBarInsets(insets: Insets) {
    if (header.insets == insets) return
    header.insets = insets
    header.requestLayout()
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    val content = width
    header.layout(0, 0, content, header.measuredHeight)
    // Only the two pages are handled here, each placed below the header's measured height. GONE
    // pages are skipped.
    for (index in 0 until 2) {
      val child = if (index == 0) list else empty
      if (child.visibility == GONE) continue
      child.layout(0, header.measuredHeight, width, height)
    }
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val widthSize = MeasureSpec.getSize(widthMeasureSpec)
    val heightSize = MeasureSpec.getSize(heightMeasureSpec)
    val childWidth = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY)
    // The header is measured first, with AT_MOST, so that its height can be subtracted. For
    // example, an 800px height with a 120px header leaves exactly 680px for the visible page,
    // never less than 0.
    header.measure(
      childWidth,
      MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST),
    )
    val contentHeight = (heightSize - header.measuredHeight).coerceAtLeast(0)
    val childHeight = MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY)
    for (index in 0 until 2) {
      val child = if (index == 0) list else empty
      if (child.visibility == GONE) continue
      child.measure(childWidth, childHeight)
    }
    setMeasuredDimension(widthSize, heightSize)
  }

  /**
   * The list is returned only while it is visible with an adapter, which after bind means the
   * state had rows.
   */
  fun getPointerList(): ReverbLibraryRecyclerView? =
    list.takeIf { it.visibility == VISIBLE && it.adapter != null }
  /**
   * The value is rounded to the nearest pixel. For example, 10f at density 2.625 gives 26.25,
   * which rounds to 26.
   */
  fun dp(value: Float): Int = (value * appearance.card.density.density).roundToInt()
}

/**
 * Acknowledge and delete go straight to controller methods. A permission change writes the granted
 * flag to storage obtained from the given context.
 */
fun incidentContentActions(
    context: Context,
    controller: IncidentHistoryController,
) = IncidentCardActions(
    onAcknowledgedChanged = controller::toggleAcknowledged,
    onDelete = controller::delete,
    onPermissionChanged = { granted ->
        AppNotificationPermission.setGranted(
            storage = AppNotificationPermission.requestStorage(context),
            granted = granted,
        )
    },
)
