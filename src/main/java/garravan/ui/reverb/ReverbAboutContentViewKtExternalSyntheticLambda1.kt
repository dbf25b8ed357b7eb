/*
 * Wraps a view in an AutoCloseable whose close call clears the view's accessibility delegate, so a
 * use block or an explicit close detaches it.
 */
package garravan.ui.reverb

import android.view.View

class ReverbAboutContentViewKtExternalSyntheticLambda1(
    val view: View,
    val classId: Byte,
) : AutoCloseable {

    override fun close() {
        // Every variant detaches the accessibility delegate from the view.
        when (classId.toInt()) {
            0 -> view.setAccessibilityDelegate(null)
            1 -> view.setAccessibilityDelegate(null)
            else -> view.setAccessibilityDelegate(null)
        }
    }
}
