/*
 * Presents a repository row to screen readers as one clickable, focusable node whose children are
 * its title and label, and carries out click and focus requests. Each refresh replaces the
 * platform's text, flags and actions with fixed values and gates exposure on the exposed callback
 * and aboutHasTransparentAncestor. It also recomputes screen bounds from the geometry capture. A
 * click calls sourceClick and then reports a click event through the parent.
 */
package app.garravan.reverb.nativeui

import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import garravan.ui.geometry.Rect
import garravan.ui.unit.nativeMergedRoleBoundsInScreen

internal class AboutRepositoryAccessibilityDelegate(
    private val host: AboutRepositoryRow,
    private val exposed: () -> Boolean,
    private val geometry: NativePlainTextViewGeometry,
    private val manager: AccessibilityManager?
) : View.AccessibilityDelegate() {
    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        val row = this.host
        val focused = row.isFocused
        info.className = android.view.View::class.java.name
        info.text = null
        info.contentDescription = null
        info.isEnabled = true
        info.isClickable = true
        info.isLongClickable = false
        info.isFocusable = true
        info.isFocused = focused
        info.isSelected = false
        info.isCheckable = false
        info.isChecked = false
        val screenReaderExposed = exposed.invoke() && !aboutHasTransparentAncestor(row)
        // Unlike the close delegate, visibility keeps the platform's own result and adds the
        // exposure gate, instead of checking the bounds for emptiness.
        info.isVisibleToUser = info.isVisibleToUser && screenReaderExposed
        info.isImportantForAccessibility = screenReaderExposed
        info.isScreenReaderFocusable = screenReaderExposed
        info.maxTextLength = -1
        info.movementGranularities = 0
        // The capture covers the whole row, from its origin to width by height; when it returns
        // null, the bounds set by super stay in place.
        geometry.capture(row, 0L, Rect(0f, 0f, row.width.toFloat(), row.height.toFloat()))
            ?.let { info.setBoundsInScreen(nativeMergedRoleBoundsInScreen(it, row.isLaidOut)) }
        // Clearing from the last index down keeps the indices valid during removal, so only the
        // actions added next remain.
        for (index in info.actionList.indices.reversed()) info.removeAction(info.actionList[index])
        info.addAction(if (row.isAccessibilityFocused) AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS else AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS)
        info.addAction(if (row.isFocused) AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_FOCUS else AccessibilityNodeInfo.AccessibilityAction.ACTION_FOCUS)
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK)
        // Removing and then re-adding lists the title and label once each, with the title first.
        info.removeChild(row.title)
        info.removeChild(row.label)
        info.addChild(row.title)
        info.addChild(row.label)
    }
    override fun performAccessibilityAction(host: View, action: Int, arguments: Bundle?): Boolean {
        // A row that is not exposed rejects every action.
        if (!exposed.invoke()) return false
        if (action == AccessibilityNodeInfo.ACTION_CLICK) {
            val row = this.host
            row.sourceClick()
            // The event is skipped when no manager was given, accessibility is off or the row is
            // detached; the click has already run either way.
            if (manager?.isEnabled == true && row.isAttachedToWindow) {
                val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED)
                event.className = android.view.View::class.java.name
                event.isEnabled = true
                event.packageName = row.context.packageName
                event.setSource(row)
                row.parent?.requestSendAccessibilityEvent(row, event)
            }
            return true
        }
        return when (action) {
            AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS,
            AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS,
            AccessibilityNodeInfo.ACTION_FOCUS,
            AccessibilityNodeInfo.ACTION_CLEAR_FOCUS -> super.performAccessibilityAction(host, action, arguments)
            else -> false
        }
    }
}
