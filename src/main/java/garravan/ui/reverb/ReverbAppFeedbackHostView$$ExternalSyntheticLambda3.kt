/*
 * Semantics clip policies chosen by classId: 2 clips a view of an action sheet by the sheet
 * accessibility's current extraClip, so a clip installed later is used on the next capture.
 */
package garravan.ui.reverb

import android.view.View
import garravan.ui.components.NativeActionSheetAccessibility
import garravan.ui.text.view.NativeTextSemanticsClip
import garravan.ui.text.view.NativeTextSemanticsClipPolicy

class `ReverbAppFeedbackHostView$$ExternalSyntheticLambda3`(private val target: Any?, private val classId: Byte) :
    NativeTextSemanticsClipPolicy {
    @Suppress("UNCHECKED_CAST")
    override fun localClip(view: View): NativeTextSemanticsClip = when (classId.toInt()) {
        2 -> ((target as NativeActionSheetAccessibility).extraClip as (View) -> NativeTextSemanticsClip)(view)
        else -> throw IllegalArgumentException("ReverbAppFeedbackHostView\$\$ExternalSyntheticLambda3 case $classId")
    }
}
