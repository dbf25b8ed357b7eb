/*
 * Gates a view's accessibility presence on a present callback and strips the spoken text from its
 * events. Events are reported as an enabled generic view with no text or description. The node
 * stays visible and important only while present returns true and aboutHasTransparentAncestor
 * returns false for the host. It becomes screen-reader focusable only when it is also a
 * speakingLeaf.
 */
package garravan.ui.reverb

import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

class AboutVisibilityAccessibilityDelegate(
    private val present: () -> Boolean,
    private val host: View,
    private val speakingLeaf: Boolean,
) : View.AccessibilityDelegate() {
    override fun onInitializeAccessibilityEvent(
        host: View,
        event: AccessibilityEvent,
    ) {
        super.onInitializeAccessibilityEvent(host, event)
        event.className = "android.view.View"
        event.isEnabled = true
        event.text.clear()
        event.contentDescription = null
    }

    override fun onInitializeAccessibilityNodeInfo(
        host: View,
        info: AccessibilityNodeInfo,
    ) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        val nativeExposed = present() && !aboutHasTransparentAncestor(this@AboutVisibilityAccessibilityDelegate.host)
        info.isVisibleToUser = info.isVisibleToUser && nativeExposed
        info.isImportantForAccessibility = nativeExposed
        info.isScreenReaderFocusable = speakingLeaf && nativeExposed
    }
}
