/*
 * Decorates a view's accessibility node with content from a RenameUiCallbackGate while keeping the
 * view's own click and focus state. The platform fills the node first, the gate then populates it,
 * and the saved flags and actions are put back afterwards. Actions go to the gate first and fall
 * back to the platform when it returns null.
 */
package garravan.ui.reverb

import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import app.garravan.reverb.RenameUiCallbackGate

class AboutDescriptionAccessibilityDelegate(
    private val description: RenameUiCallbackGate,
    private val exposed: () -> Boolean,
    private val host: View,
) : View.AccessibilityDelegate() {
    override fun onInitializeAccessibilityNodeInfo(
        host: View,
        info: AccessibilityNodeInfo,
    ) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        // These are saved before the gate populates the node, so the view's own values win
        // afterwards.
        val clickable = info.isClickable
        val focusable = info.isFocusable
        val focused = info.isFocused
        val nativeActions = info.actionList.toList()
        description.populate(info)
        val aboutExposed = exposed() && !aboutHasTransparentAncestor(this@AboutDescriptionAccessibilityDelegate.host)
        // The result is ANDed, so this can hide a node but never show one the platform reported
        // invisible.
        info.isVisibleToUser = info.isVisibleToUser && aboutExposed
        info.isImportantForAccessibility = aboutExposed
        info.isScreenReaderFocusable = aboutExposed
        info.isClickable = clickable
        info.isFocusable = focusable
        info.isFocused = focused
        // Restore only the click and focus actions the view offered before population.
        nativeActions.forEach { action ->
            if (action.id == AccessibilityNodeInfo.ACTION_CLICK ||
                action.id == AccessibilityNodeInfo.ACTION_FOCUS ||
                action.id == AccessibilityNodeInfo.ACTION_CLEAR_FOCUS
            ) {
                info.addAction(action)
            }
        }
    }

    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean =
        description.performAction(action, args) ?: super.performAccessibilityAction(host, action, args)
}
