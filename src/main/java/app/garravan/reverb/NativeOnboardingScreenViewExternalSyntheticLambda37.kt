/*
 * Runs one of two actions chosen by $r8$classId. A value of 0 cancels the Job held in f$0 with no
 * cause. Any other value clicks the ReverbTopBarBrandAction held in f$0. Both paths return Unit.
 */
package app.garravan.reverb

import app.garravan.reverb.nativeui.ReverbTopBarBrandAction
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job

class NativeOnboardingScreenViewExternalSyntheticLambda37(
    val `f$0`: Any,
    val `$r8$classId`: Byte
) : Function0<Any?> {
    override fun invoke() {
        when (`$r8$classId`.toInt()) {
            0 -> (`f$0` as Job).cancel(null as CancellationException?)
            else -> (`f$0` as ReverbTopBarBrandAction).performClick()
        }
        return Unit
    }
}
