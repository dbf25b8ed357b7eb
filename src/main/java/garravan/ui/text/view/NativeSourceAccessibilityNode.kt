/*
 * Immutable snapshot of a source element's accessibility state, compared by all four fields, that
 * copies itself onto an AccessibilityNodeInfo through populate. NativeActionDescriptionView
 * fetches one per query and also reads present directly to hide itself and refuse actions.
 */
package garravan.ui.text.view

import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo

data class NativeSourceAccessibilityNode(
    @JvmField val present: Boolean,
    @JvmField val hidden: Boolean,
    @JvmField val visibleToUser: Boolean,
    @JvmField val boundsInScreen: Rect,
) {
    fun populate(info: AccessibilityNodeInfo) {
        // Importance is the inverse of hidden: a hidden node is still written to the info but
        // marked unimportant.
        info.isImportantForAccessibility = !hidden
        // Visible only when both present and visibleToUser hold; for example, a present node with
        // visibleToUser false still reports invisible.
        info.isVisibleToUser = present && visibleToUser
        // Only hidden forces screen-reader focus off; otherwise the value the caller set earlier
        // is left as it is.
        if (hidden) info.isScreenReaderFocusable = false
        // Bounds are written even when the node is absent or hidden.
        info.setBoundsInScreen(boundsInScreen)
    }
}
