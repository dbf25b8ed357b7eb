/*
 * Produces one of two values chosen by $r8$classId. A value of 0 gives the density-scaled maximum
 * fling velocity from the Context in f$0, as a Float. Any other value reports whether the
 * description view's source node resolves to a present node.
 */
package app.garravan.reverb

import android.content.Context
import android.view.ViewConfiguration
import app.garravan.reverb.nativeui.ReverbTopBarDescriptionView
import garravan.ui.text.view.NativeSourceAccessibilityNode

class NativeOnboardingScreenViewExternalSyntheticLambda5(
    val `f$0`: Any,
    val `$r8$classId`: Byte
) : Function0<Any?> {
    override fun invoke(): Any {
        return when (`$r8$classId`.toInt()) {
            0 -> ViewConfiguration.get(`f$0` as Context).scaledMaximumFlingVelocity.toFloat()
            else -> {
                val sourceNode = (`f$0` as ReverbTopBarDescriptionView).sourceNode;
                // A missing sourceNode, or a provider that returns null, both yield false.
                sourceNode != null && (sourceNode.invoke() as NativeSourceAccessibilityNode?)?.present == true
            }
        }
    }
}
