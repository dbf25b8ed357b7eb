/*
 * Gates a view's screen-reader presence on present and aboutHasTransparentAncestor, and leaves the
 * rest of the platform node untouched. It also strips text from the view's accessibility events.
 */
package app.garravan.reverb.nativeui

import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

internal class AboutVisibilityAccessibilityDelegate(
    private val present: () -> Boolean,
    private val host: View,
    private val speakingLeaf: Boolean
) : View.AccessibilityDelegate() {

    override fun onInitializeAccessibilityNodeInfo(
        host: View,
        info: AccessibilityNodeInfo
    ) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        val visible = present.invoke() && !aboutHasTransparentAncestor(this.host)
        info.isVisibleToUser = info.isVisibleToUser && visible
        info.isImportantForAccessibility = visible
        // Only a speaking leaf may take screen-reader focus, and only while visible.
        info.isScreenReaderFocusable = speakingLeaf && visible
    }

    override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) {
        super.onInitializeAccessibilityEvent(host, event)
        // Events report the generic View class with no text or description, so none of the view's
        // content is carried in them.
        event.className = android.view.View::class.java.name
        event.isEnabled = true
        event.text.clear()
        event.contentDescription = null
    }
}
