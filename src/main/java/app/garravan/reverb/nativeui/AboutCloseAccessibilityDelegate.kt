/*
 * Presents the close visual to screen readers as one clickable, focusable node and carries out the
 * clicks and focus moves they request. Each node refresh overwrites what the platform filled in:
 * fixed flags, bounds from bindAboutCloseBounds with the minimum target enforced, exposure gated
 * on present and on aboutHasTransparentAncestor, and a fixed action set. A click runs owner.action
 * and then reports a click event through the parent view.
 */
package app.garravan.reverb.nativeui

import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo

internal class AboutCloseAccessibilityDelegate(
    private val host: AboutCloseVisual,
    private val role: AboutCloseRoleView,
    private val owner: AboutCloseButton,
    private val geometry: NativePlainTextViewGeometry,
    private val present: () -> Boolean,
    private val manager: AccessibilityManager?
) : View.AccessibilityDelegate() {
    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        val visual = this.host
        val focused = visual.isFocused
        info.className = android.view.View::class.java.name
        info.text = null
        info.contentDescription = null
        info.isEnabled = true
        info.isClickable = true
        info.isLongClickable = false
        info.isFocusable = true
        info.isFocused = focused
        val bounds = bindAboutCloseBounds(owner, visual, geometry, enforceMinimumTarget = true)
        // Exposure needs present to return true and no transparent ancestor; visibility also needs
        // non-empty bounds, so a zero-size visual is reported as not visible even while it stays
        // important for accessibility.
        val exposed = present.invoke() && !aboutHasTransparentAncestor(visual)
        info.isVisibleToUser = exposed && !bounds.isEmpty
        info.isImportantForAccessibility = exposed
        info.isScreenReaderFocusable = exposed
        info.maxTextLength = -1
        info.movementGranularities = 0
        info.setBoundsInScreen(bounds)
        // Removing from the last index down keeps the remaining indices valid while the list
        // shrinks, so only the three actions added below are left.
        for (index in info.actionList.indices.reversed()) info.removeAction(info.actionList[index])
        info.addAction(if (visual.isAccessibilityFocused) AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS else AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS)
        info.addAction(if (visual.isFocused) AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_FOCUS else AccessibilityNodeInfo.AccessibilityAction.ACTION_FOCUS)
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK)
        // Removing before adding lists each child once, glyph first and then the role view,
        // whether or not super already attached them.
        info.removeChild(visual.glyph)
        info.removeChild(role)
        info.addChild(visual.glyph)
        info.addChild(role)
    }

    override fun performAccessibilityAction(host: View, action: Int, arguments: Bundle?): Boolean {
        // A node that is not present refuses every action, including focus.
        if (!present.invoke()) return false
        if (action == AccessibilityNodeInfo.ACTION_CLICK) {
            owner.action()
            val currentManager = manager
            val visual = this.host
            // The click event is sent only when a manager was supplied, accessibility is on and
            // the visual is attached; otherwise the click has still run and true is returned.
            if (currentManager != null && currentManager.isEnabled && visual.isAttachedToWindow) {
                val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED)
                event.className = android.view.View::class.java.name
                event.isEnabled = true
                event.packageName = visual.context.packageName
                event.setSource(visual)
                visual.parent?.requestSendAccessibilityEvent(visual, event)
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
