/*
 * Exposes a three-page onboarding pager to accessibility services as one scrollable view node and
 * turns accessibility scroll and page actions into animated pager scrolls. The delegate follows
 * the host's attach state: each attach registers a scroll source with the window events object,
 * and each detach or close releases it. The range callback reports the pager's pixel offset along
 * with its change since the last read. Node info and actions derive the scroll position from
 * current page, page width and offset fraction, and both refuse work once the source node is
 * absent or the delegate is closed.
 */
package garravan.ui.reverb.onboarding

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToLong
import garravan.ui.geometry.Rect
import garravan.ui.reverb.settings.ReverbAudioChoices
import garravan.ui.reverb.settings.ReverbThemeSelector
import garravan.ui.scroll.NativeAccessibilityScrollRange
import garravan.ui.text.view.NativeTextPlainAccessibility
import garravan.ui.unit.nativeMergedRoleBoundsInScreen

/**
 * Construction attaches at once if host is already in a window, so a registration can exist before
 * any attach callback fires; close releases it.
 */
class NativeOnboardingPagerAccessibility(
    private val host: ViewGroup,
    internal val pager: NativeOnboardingPager,
    private val scope: CoroutineScope,
    private val geometry: NativeTextPlainAccessibility,
    private val userScrollEnabled: () -> Boolean,
    private val sourceNode: () -> NativeOnboardingPagerNode,
    private val windowEvents: ReverbAudioChoices,
) : View.AccessibilityDelegate(),
    View.OnAttachStateChangeListener,
    AutoCloseable {
    /**
     * Live scroll registration; non-null only between an attach and the next detach or close.
     */
    internal var events: ReverbThemeSelector? = null
    /**
     * Last offset returned by readRange, used for its delta; meaningful only while
     * hasPreviousOffset is true, which each attach and detach resets.
     */
    internal var previousOffset = 0f
    internal var hasPreviousOffset = false
    /**
     * Set once by close; afterwards attach is ignored and the node reports absent.
     */
    internal var closed = false

    init {
        // Covers a host that is already attached, since the listener only sees later transitions.
        if (host.isAttachedToWindow) onViewAttachedToWindow(host)
        host.addOnAttachStateChangeListener(this)
    }

    override fun close() {
        // Repeated close calls do nothing.
        if (closed) return
        closed = true
        host.removeOnAttachStateChangeListener(this)
        // Releases any live registration through the same path a real detach takes.
        onViewDetachedFromWindow(host)
    }

    fun isNodePresent(): Boolean {
        return !closed && host.isAttachedToWindow && sourceNode().present
    }

    override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) {
        super.onInitializeAccessibilityEvent(host, event)
        // Events always describe a plain, enabled, non-scrollable view with no text, whatever the
        // superclass filled in.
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
        val pageSize = pager.pageWidthPx
        val offsetFraction = pager.currentPageOffsetFraction
        // Absolute offset in pixels: with a 400 px page, page 1 and offset fraction 0.25, this is
        // 400 + 100 = 500.
        val currentPosition = (currentPage.toLong() * pageSize + (offsetFraction * pageSize).roundToLong()).toFloat()
        // Three pages give a range of 0 to two page widths, 800 px for a 400 px page, matching the
        // 1-row, 3-column collection info below.
        val maxPosition = pageSize * 2f
        val canScroll = userScrollEnabled()
        info.apply {
            className = "android.view.View"
            text = null
            contentDescription = null
            isEnabled = true
            isClickable = false
            isLongClickable = false
            isFocusable = false
            isFocused = false
            isCheckable = false
            isChecked = false
            isSelected = false
            isImportantForAccessibility = !node.hidden
            isVisibleToUser = node.visibleToUser && node.present
            isScreenReaderFocusable = false
            // A zero page width makes maxPosition zero, so the node is not scrollable even when
            // user scrolling is on.
            isScrollable = canScroll && maxPosition > 0f
            maxTextLength = -1
            movementGranularities = 0
            collectionInfo = AccessibilityNodeInfo.CollectionInfo.obtain(1, 3, false, 0)
            collectionItemInfo = null
            // Bounds come from a geometry capture over host's full size; a null capture gives an
            // empty rectangle.
            val availableGeometry = geometry.capture(host, localRect = Rect(0f, 0f, host.width.toFloat(), host.height.toFloat()))
            setBoundsInScreen(availableGeometry?.nativeMergedRoleBoundsInScreen(host.isLaidOut) ?: android.graphics.Rect())
            val actions = actionList
            // Walking backwards keeps the remaining indices valid while every action the
            // superclass added is removed.
            for (index in actions.indices.reversed()) removeAction(actions[index])
            // Exactly one focus action is offered, the one that flips the current accessibility
            // focus.
            addAction(
                if (host.isAccessibilityFocused) AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS
                else AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS,
            )
            if (canScroll) {
                // At 500 of 800 px both directions are offered; at 0 only forward, at 800 only
                // backward. Left and right swap meaning in right-to-left layouts.
                if (currentPosition < maxPosition) {
                    addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD)
                    addAction(if (pager.rtl) AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_LEFT else AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_RIGHT)
                }
                if (currentPosition > 0f) {
                    addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD)
                    addAction(if (pager.rtl) AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_RIGHT else AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_LEFT)
                }
                // Page actions exist only from API 29, matching the check in
                // performAccessibilityAction.
                if (Build.VERSION.SDK_INT >= 29) {
                    addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_LEFT)
                    addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_RIGHT)
                }
            }
            // Host's own view children are dropped, and node children are removed before being
            // added, so each node child is listed once and the tree follows the source node rather
            // than the view hierarchy.
            for (index in 0 until host.childCount) removeChild(host.getChildAt(index))
            for (child in node.children) removeChild(child as View)
            for (child in node.children) addChild(child as View)
        }
    }

    // Scroll range reported to the window's accessibility scroll events.
    private fun readRange(): NativeAccessibilityScrollRange {
        val pageSize = pager.pageWidthPx
        // Same offset formula as the node info, so reported ranges and node state agree.
        val offset = (pager.currentPage.toLong() * pageSize + (pager.currentPageOffsetFraction * pageSize).roundToLong()).toFloat()
        // The first read after an attach reports a delta of 0; later reads report the change, e.g.
        // 500 after 400 gives 100.
        val delta = if (hasPreviousOffset) offset - previousOffset else 0f
        previousOffset = offset
        hasPreviousOffset = true
        return NativeAccessibilityScrollRange(offset, pageSize * 2f)
    }

    override fun onViewAttachedToWindow(view: View) {
        if (closed) return
        // Only one registration may be live; a second attach without a detach throws.
        check(events == null) { "Pager already owns an attached scroll registration" }
        // Presence, attachment and range are supplied as callbacks, evaluated each time the
        // registration reads them.
        events = ReverbThemeSelector(
            windowEvents.registerScroll(
                host,
                { isNodePresent() },
                { host },
                { readRange().value.toInt() },
            ),
        )
        hasPreviousOffset = false
    }

    override fun onViewDetachedFromWindow(view: View) {
        // The field is cleared before the held registration is closed, so events is already null
        // while close runs.
        val held = events
        events = null
        hasPreviousOffset = false
        held?.close()
    }

    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
        // Every action, focus included, fails once the node is absent.
        if (!isNodePresent()) return false
        if (action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS || action == AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS) {
            // Focus actions go to the superclass even when user scrolling is off.
            return super.performAccessibilityAction(host, action, args)
        }
        if (!userScrollEnabled()) return false
        val forward = when (action) {
            AccessibilityNodeInfo.ACTION_SCROLL_FORWARD -> true
            AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD -> false
            // In right-to-left layouts scrolling left moves forward; otherwise scrolling right
            // does.
            android.R.id.accessibilityActionScrollLeft -> pager.rtl
            android.R.id.accessibilityActionScrollRight -> !pager.rtl
            // Below API 29 page actions are rejected outright instead of mapping to a direction.
            android.R.id.accessibilityActionPageLeft -> if (Build.VERSION.SDK_INT >= 29) pager.rtl else return false
            android.R.id.accessibilityActionPageRight -> if (Build.VERSION.SDK_INT >= 29) !pager.rtl else return false
            else -> return false
        }
        // An action toward an edge the pager cannot pass returns false so the service knows
        // nothing moved.
        if (forward && !pager.canScrollForward || !forward && !pager.canScrollBackward) return false
        // The animation runs in scope, and success is reported before it finishes.
        scope.launch { pager.animateScrollNative(forward) }
        return true
    }

}
