/*
 * Presents an About repository row to accessibility services as one generic, clickable view whose
 * spoken content comes from its title and label children. The node is rebuilt from scratch: text,
 * flags and actions are reset to a fixed set, and the two children are attached in a fixed order.
 * Bounds come from a geometry snapshot when one is available. Actions are refused entirely while
 * the row is not exposed, and a click runs the row's sourceClick and announces it.
 */
package garravan.ui.reverb

import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import garravan.ui.common.SlotHolder4
import garravan.ui.geometry.Rect
import garravan.ui.unit.nativeMergedRoleBoundsInScreen

class AboutRepositoryAccessibilityDelegate(
    private val host: AboutRepositoryRow,
    private val exposed: () -> Boolean,
    private val geometry: SlotHolder4,
    private val manager: AccessibilityManager?,
) : View.AccessibilityDelegate() {
    override fun onInitializeAccessibilityNodeInfo(
        host: View,
        info: AccessibilityNodeInfo,
    ) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        val repositoryHost = this@AboutRepositoryAccessibilityDelegate.host
        info.className = "android.view.View"
        // Text and description are cleared so the row speaks only through its title and label
        // children.
        info.text = null
        info.contentDescription = null
        info.isClickable = true
        info.isLongClickable = false
        info.isFocusable = true
        info.isFocused = repositoryHost.isFocused
        info.isEnabled = true
        info.isSelected = false
        info.isCheckable = false
        info.isChecked = false
        val repositoryExposed = exposed() && !aboutHasTransparentAncestor(repositoryHost)
        info.isScreenReaderFocusable = repositoryExposed
        info.isVisibleToUser = info.isVisibleToUser && repositoryExposed
        info.isImportantForAccessibility = repositoryExposed
        info.maxTextLength = -1
        info.movementGranularities = 0
        // This is a host-local box from the origin to the row's width and height; if capture
        // returns null, the bounds set by the platform stay.
        val base = Rect(0f, 0f, repositoryHost.width.toFloat(), repositoryHost.height.toFloat())
        geometry.capture(
            repositoryHost,
            0L,
            base,
        )?.let { snapshot ->
            info.setBoundsInScreen(snapshot.nativeMergedRoleBoundsInScreen(repositoryHost.isLaidOut))
        }
        val nativeActions = info.actionList
        // Walks from the last index down so the remaining indices stay valid if the list shrinks
        // as actions are removed.
        for (index in nativeActions.lastIndex downTo 0) {
            info.removeAction(nativeActions[index])
        }
        // Each focus pair offers only the action that changes the current state, for example clear
        // when already focused.
        info.addAction(
            if (repositoryHost.isAccessibilityFocused) {
                AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS
            } else {
                AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS
            },
        )
        info.addAction(
            if (repositoryHost.isFocused) {
                AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_FOCUS
            } else {
                AccessibilityNodeInfo.AccessibilityAction.ACTION_FOCUS
            },
        )
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK)
        // Removing before adding keeps each child listed once and fixes the order as title, then
        // label.
        info.removeChild(repositoryHost.title)
        info.removeChild(repositoryHost.label)
        info.addChild(repositoryHost.title)
        info.addChild(repositoryHost.label)
    }

    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean =
        when {
            // A row that is not exposed accepts no action, not even focus.
            !exposed() -> false
            action == AccessibilityNodeInfo.ACTION_FOCUS ||
                action == AccessibilityNodeInfo.ACTION_CLEAR_FOCUS -> super.performAccessibilityAction(host, action, args)

            action == AccessibilityNodeInfo.ACTION_CLICK -> {
                val repositoryHost = this@AboutRepositoryAccessibilityDelegate.host
                repositoryHost.sourceClick.invoke()
                // The click event is sent through the parent only when accessibility is on and the
                // row is attached; the action reports success either way.
                if (manager?.isEnabled == true && repositoryHost.isAttachedToWindow) {
                    AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED).apply {
                        className = "android.view.View"
                        isEnabled = true
                        packageName = repositoryHost.context.packageName
                        setSource(repositoryHost)
                    }.let { event ->
                        repositoryHost.parent?.requestSendAccessibilityEvent(repositoryHost, event)
                    }
                }
                true
            }

            action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS ||
                action == AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS ->
                super.performAccessibilityAction(host, action, args)

            else -> false
        }
}
