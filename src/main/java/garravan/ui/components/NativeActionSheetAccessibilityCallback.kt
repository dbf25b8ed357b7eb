/*
 * One-argument accessibility callbacks of an action sheet's content, chosen by classId: 1 gives a
 * view's source node, any other id whether that node is present.
 */
package garravan.ui.components

import android.view.View

class NativeActionSheetAccessibilityCallback(
    private val accessibility: NativeActionSheetAccessibility,
    private val classId: Int,
) : (View) -> Any? {
    override fun invoke(view: View): Any? {
        val node = accessibility.sourceNode(view, 0f)
        return if (classId == 1) node else node.present
    }
}
