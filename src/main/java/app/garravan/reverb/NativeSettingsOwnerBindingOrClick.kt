/*
 * Tag 0 returns the owner's service binding sample, and any other tag clicks the onboarding input
 * host.
 */
package app.garravan.reverb

import app.garravan.reverb.nativeui.OnboardingNativeInteractions

private class NativeSettingsOwnerBindingOrClick(
    private val target: Any,
    private val classId: Byte,
) : () -> Any? {
    override fun invoke(): Any? = if (classId.toInt() == 0) (target as NativeSettingsOwner).serviceBinding.sample else { (target as OnboardingNativeInteractions).inputHost.performClick(); Unit }
}
