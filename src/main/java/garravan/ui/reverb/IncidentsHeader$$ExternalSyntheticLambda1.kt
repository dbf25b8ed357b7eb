/*
 * Zero-argument suppliers for a view, chosen by classId: 2 gives the animator duration scale cached
 * for the view's context; 3 and 4 (the about screen's identity mark) give the view's content
 * description as an accessibility snapshot with no text layout.
 */
package garravan.ui.reverb

import android.view.View
import garravan.ui.graphics.Matrix
import garravan.ui.text.view.PlainTextAccessibilitySnapshot

class `IncidentsHeader$$ExternalSyntheticLambda1`(private val target: Any?, private val classId: Byte) : () -> Any? {
    override fun invoke(): Any? {
        val view = target as View
        return when (classId.toInt()) {
            2 -> Matrix.readCachedAnimatorDurationScale(view.context)
            3, 4 -> PlainTextAccessibilitySnapshot(view.contentDescription?.toString().orEmpty(), { null }, { null })
            else -> throw IllegalArgumentException("IncidentsHeader\$\$ExternalSyntheticLambda1 case $classId")
        }
    }
}
