/*
 * Produces one of two values chosen by $r8$classId. A value of 0 gives the density-scaled touch
 * slop from the Context in f$0, as a Float. Any other value gives a plain-text accessibility
 * snapshot of a ReverbTopBarDescriptionView's content description.
 */
package app.garravan.reverb

import android.content.Context
import android.view.ViewConfiguration
import app.garravan.reverb.nativeui.PlainTextAccessibilitySnapshot
import app.garravan.reverb.nativeui.ReverbTopBarDescriptionView
import app.garravan.reverb.nativeui.ReverbTopBarDescriptionViewExternalSyntheticLambda4

class NativeOnboardingScreenViewExternalSyntheticLambda4(val `f$0`: Any, val `$r8$classId`: Byte) : Function0<Any?> {
    override fun invoke(): Any {
        return when (`$r8$classId`.toInt()) {
            0 -> ViewConfiguration.get(`f$0` as Context).scaledTouchSlop.toFloat()
            else -> {
                val reverbTopBarDescriptionView = `f$0` as ReverbTopBarDescriptionView
                // toString() on a null contentDescription yields the text "null", so the snapshot
                // always receives a string.
                PlainTextAccessibilitySnapshot(reverbTopBarDescriptionView.contentDescription.toString(), { null }, ReverbTopBarDescriptionViewExternalSyntheticLambda4())
            }
        }
    }
}
