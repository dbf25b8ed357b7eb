/*
 * View callbacks chosen by classId: 16 is the accessibility click of an action sheet's close
 * button, which clicks that button (the second capture) as a touch would.
 */
package garravan.ui.common

import android.view.View

class `SegmentedSelector$$ExternalSyntheticLambda0`(
    private val owner: Any?,
    private val target: Any?,
    private val classId: Byte,
) : (View) -> Unit {
    override fun invoke(view: View) {
        when (classId.toInt()) {
            16 -> (target as View).performClick()
            else -> throw IllegalArgumentException("SegmentedSelector\$\$ExternalSyntheticLambda0 case $classId")
        }
    }
}
