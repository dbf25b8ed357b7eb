/*
 * Presents an onboarding pager to accessibility services as one scrollable node and turns scroll
 * actions into animated page changes. The accessibility delegate builds the node from live pager
 * state and from the node that sourceNode returns. Scroll requests are checked against the pager
 * and then run as spring animations on the given coroutine scope. While the host is attached, a
 * registration with the window scroll events reads the pager's offset range on demand. Attach and
 * detach callbacks open and close that registration, and close() stops it for good.
 */
package app.garravan.reverb

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

import app.garravan.reverb.nativeui.NativePlainTextViewGeometry
import app.garravan.reverb.nativeui.nativeMergedRoleBoundsInScreen

import kotlin.math.roundToLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import garravan.ui.animation.core.spring
import garravan.ui.geometry.Rect

class NativeOnboardingPagerAccessibility(
    private val host: ViewGroup,
    private val pager: NativeOnboardingPager,
    private val scope: CoroutineScope,
    private val geometry: NativePlainTextViewGeometry,
    private val userScrollEnabled: () -> Boolean,
    private val sourceNode: () -> NativeOnboardingPagerNode,
    private val windowEvents: NativeWindowScrollAccessibilityEvents
) : View.AccessibilityDelegate(),
    View.OnAttachStateChangeListener,
    AutoCloseable {
    /**
     * Registration from windowEvents; non-null only between an attach and the next detach or
     * close.
     */
    private var events: AutoCloseable? = null
    private var hasPreviousOffset = false
    private var previousOffset = 0f
    /**
     * Once set, attach callbacks are ignored and isNodePresent reports false.
     */
    private var closed = false

    init {
        // The listener added below only fires for later attaches, so a host that is already
        // attached registers here.
        if (host.isAttachedToWindow) {
            onViewAttachedToWindow(host)
        }
        host.addOnAttachStateChangeListener(this)
    }

    internal fun isNodePresent(): Boolean = !closed && host.isAttachedToWindow && sourceNode().present

    // Current scroll offset of the pager and the furthest reachable offset, in pixels.
    private fun readRange(): NativeAccessibilityScrollRange {
        // The fraction part is rounded before it is added; e.g. page 2, width 1080, fraction 0.25
        // gives 2160 + 270 = 2430, and 4 pages give maxOffset 3 * 1080 = 3240.
        val offset = (pager.currentPage.toLong() * pager.pageWidthPx) +
            (pager.currentPageOffsetFraction * pager.pageWidthPx)
            .roundToLong()
        return NativeAccessibilityScrollRange(
            currentOffset = offset.toFloat(),
            maxOffset = ((pager.pageCount - 1).toLong() * pager.pageWidthPx).toFloat()
        )
    }

    override fun close() {
        // Repeated calls do nothing. The listener is removed before the forced detach, so the
        // registration is closed even while the view stays attached.
        if (closed) return
        closed = true
        host.removeOnAttachStateChangeListener(this)
        onViewDetachedFromWindow(host)
    }

    override fun onInitializeAccessibilityEvent(view: View, event: AccessibilityEvent) {
        super.onInitializeAccessibilityEvent(view, event)
        // The event describes a plain, non-scrollable View with no text or description.
        event.className = "android.view.View"
        event.isEnabled = true
        event.isScrollable = false
        event.contentDescription = null
        event.text.clear()
    }

    override fun onInitializeAccessibilityNodeInfo(view: View, info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(view, info)
        val node = sourceNode()
        val currentPage = pager.currentPage
        // Same offset formula as readRange, computed here so the node matches the registered
        // range.
        val currentOffset = ((currentPage.toLong() * pager.pageWidthPx) +
            (pager.currentPageOffsetFraction * pager.pageWidthPx)
            .roundToLong()).toFloat()
        val maxOffset = ((pager.pageCount - 1).toLong() * pager.pageWidthPx).toFloat()
        val scrollEnabled = userScrollEnabled()
        info.className = "android.view.View"
        info.text = null
        info.contentDescription = null
        info.isEnabled = true
        info.isClickable = false
        info.isLongClickable = false
        info.isFocusable = false
        info.isFocused = false
        info.isCheckable = false
        info.isChecked = false
        info.isSelected = false
        info.isImportantForAccessibility = !node.hidden
        info.isVisibleToUser = node.visibleToUser && node.present
        info.isScreenReaderFocusable = false
        // A single page gives maxOffset 0, so the node is not scrollable even when user scrolling
        // is on.
        info.isScrollable = scrollEnabled && maxOffset > 0f
        info.maxTextLength = -1
        info.movementGranularities = 0
        // One row with one column per page.
        info.collectionInfo = AccessibilityNodeInfo.CollectionInfo.obtain(1, pager.pageCount, false, 0)
        info.collectionItemInfo = null
        // Bounds come from geometry captured over the host's full size; a null capture leaves
        // empty bounds.
        val captured = geometry.capture(host, garravan.ui.geometry.Offset.Zero, Rect(0f, 0f, host.width.toFloat(), host.height.toFloat()))
        info.setBoundsInScreen(
            captured?.let { nativeMergedRoleBoundsInScreen(it, host.isLaidOut) } ?: android.graphics.Rect()
        )
        // Walks backwards so each removal does not shift the entries still to be visited.
        for (index in info.actionList.indices.reversed()) {
            info.removeAction(info.actionList[index])
        }
        info.addAction(
            if (host.isAccessibilityFocused) {
                AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS
            } else {
                AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS
            }
        )
        if (scrollEnabled) {
            // Directional actions follow layout direction: in RTL, moving forward is offered as
            // scroll-left and moving back as scroll-right.
            if (currentOffset < maxOffset) {
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD)
                info.addAction(
                    if (pager.rtl) {
                        AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_LEFT
                    } else {
                        AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_RIGHT
                    }
                )
            }
            if (currentOffset > 0f) {
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD)
                info.addAction(
                    if (pager.rtl) {
                        AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_RIGHT
                    } else {
                        AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_LEFT
                    }
                )
            }
            // Both page actions are added on API 29+ whatever the position;
            // performAccessibilityAction rejects moves the pager cannot make.
            if (Build.VERSION.SDK_INT >= 29) {
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_LEFT)
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_RIGHT)
            }
        }
        // The host's real children and then the node's children are removed, and the node's
        // children are added back, so the child list follows node.children without duplicates.
        for (index in 0 until host.childCount) {
            info.removeChild(host.getChildAt(index))
        }
        node.children.forEach { child -> info.removeChild(child as View) }
        node.children.forEach { child -> info.addChild(child as View) }
    }

    override fun onViewAttachedToWindow(v: View) {
        if (closed) return
        // One registration at a time; detach or close must clear it first.
        check(events == null) { "Pager already owns an attached scroll registration" }
        events = windowEvents.register(
            host = host,
            attached = { !closed && host.isAttachedToWindow },
            viewport = { host },
            range = ::readRange
        )
        hasPreviousOffset = false
    }

    override fun onViewDetachedFromWindow(v: View) {
        // The field is cleared before the old registration closes, so a later attach can register
        // again.
        val previous = events
        events = null
        hasPreviousOffset = false
        previous?.let(AutoCloseable::close)
    }

    override fun performAccessibilityAction(view: View, action: Int, args: Bundle?): Boolean {
        if (!isNodePresent()) {
            return false
        }
        // Focus actions keep default handling, even when user scrolling is disabled.
        if (action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS ||
            action == AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS
        ) {
            return super.performAccessibilityAction(view, action, args)
        }
        if (!userScrollEnabled()) {
            return false
        }
        // Page actions use the same direction mapping as scroll-left and scroll-right and are
        // refused below API 29.
        val forward = when (action) {
            AccessibilityNodeInfo.ACTION_SCROLL_FORWARD -> true
            AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD -> false
            android.R.id.accessibilityActionScrollRight ->
                if (pager.rtl) false else true
            android.R.id.accessibilityActionScrollLeft ->
                if (pager.rtl) true else false
            android.R.id.accessibilityActionPageRight ->
                if (Build.VERSION.SDK_INT >= 29) !pager.rtl else return false
            android.R.id.accessibilityActionPageLeft ->
                if (Build.VERSION.SDK_INT >= 29) pager.rtl else return false
            else -> return false
        }
        // Refuses a move the pager reports it cannot make, so the result is false instead of an
        // animation that does nothing.
        if ((forward && !pager.canScrollForward) || (!forward && !pager.canScrollBackward)) {
            return false
        }
        // True is returned before the animation runs. The target is checked again inside the
        // coroutine because the current page may change before it starts.
        scope.launch {
            val target = pager.currentPage + if (forward) 1 else -1
            if (target in 0 until pager.pageCount) {
                pager.animateScrollToPage(target, spring())
            }
        }
        return true
    }
}
