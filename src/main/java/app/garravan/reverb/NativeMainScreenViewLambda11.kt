/*
 * One Function0 that does two jobs, chosen by classId. Id 0 invalidates a NativeMainScreenView,
 * and any other id clicks an onboarding inputHost. A value of the wrong type for its id throws at
 * invoke, not at construction.
 */
package app.garravan.reverb

import app.garravan.reverb.nativeui.OnboardingNativeInteractions

final class NativeMainScreenViewLambda11(value: Any, classId: Byte) : Function0<Unit> {

    private val `value`: Any

    private val classId: Byte

    override fun invoke(): Unit {
        when (classId.toInt()) {
            0 -> {
                (value as NativeMainScreenView).invalidate()
            }
            else -> {
                (value as OnboardingNativeInteractions).inputHost.performClick()
            }
        }
    }

    init {
        this.`value` = value
        this.classId = classId
    }
}
