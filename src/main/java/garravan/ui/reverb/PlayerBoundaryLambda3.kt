/*
 * Accessibility delegates chosen by classId: 2 sits on an action sheet's root and surface and
 * passes on a child's accessibility event only while the sheet accessibility finds that child
 * present.
 */
package garravan.ui.reverb

import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import garravan.ui.components.NativeActionSheetAccessibility

class PlayerBoundaryLambda3(private val target: Any?, private val classId: Byte) : View.AccessibilityDelegate() {
    override fun onRequestSendAccessibilityEvent(host: ViewGroup, child: View, event: AccessibilityEvent): Boolean =
        when (classId.toInt()) {
            2 -> (target as NativeActionSheetAccessibility).sourceNode(child, 0f).present &&
                super.onRequestSendAccessibilityEvent(host, child, event)
            else -> throw IllegalArgumentException("PlayerBoundaryLambda3 case $classId")
        }
}
