/*
 * Lets a PlainTextAccessibility fill in a view's node while keeping the view's own clickability,
 * focus state and click and focus actions. Exposure is gated on the exposed callback and
 * aboutHasTransparentAncestor. Actions go to the description first and reach the platform only
 * when it returns null.
 */
package app.garravan.reverb.nativeui

import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo

internal class AboutDescriptionAccessibilityDelegate(
    private val description: PlainTextAccessibility,
    private val exposed: () -> Any?,
    private val host: View,
    private val speakingLeaf: Boolean
) : View.AccessibilityDelegate() {

    override fun onInitializeAccessibilityNodeInfo(
        host: View,
        info: AccessibilityNodeInfo
    ) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        // These are captured before populate, so the values the platform set win over anything
        // populate writes; only click, focus and clear-focus actions are carried over.
        val clickable = info.isClickable
        val focusable = info.isFocusable
        val focused = info.isFocused
        val actions = info.actionList.toList()

        description.populate(info)

        val screenReaderExposed = exposed.invoke() as Boolean && !aboutHasTransparentAncestor(
            view = this.host
        )
        info.isVisibleToUser = info.isVisibleToUser && screenReaderExposed
        info.isImportantForAccessibility = screenReaderExposed
        // Screen-reader focus is granted only to a speaking leaf that is also exposed.
        info.isScreenReaderFocusable = speakingLeaf && screenReaderExposed
        info.isClickable = clickable
        info.isFocusable = focusable
        info.isFocused = focused
        actions.forEach { action ->
            if (
                action.id == AccessibilityNodeInfo.ACTION_CLICK ||
                action.id == AccessibilityNodeInfo.ACTION_FOCUS ||
                action.id == AccessibilityNodeInfo.ACTION_CLEAR_FOCUS
            ) {
                info.addAction(action)
            }
        }
    }

    override fun performAccessibilityAction(
        host: View,
        action: Int,
        arguments: Bundle?
    ): Boolean =
        description.performAction(action, arguments)
            ?: super.performAccessibilityAction(host, action, arguments)
}
