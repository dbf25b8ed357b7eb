/*
 * Dispatches on classId between two targets. With 0 it takes the argument as the one-shot toggle
 * and writes it into the owner's draft under the open-and-idle guards, cancelling a running
 * calibration but keeping its result. Any other id reads an animatable's current value as a float
 * and repaints the top bar's hint at that progress.
 */
package app.garravan.reverb

import app.garravan.reverb.nativeui.ReverbSettingsTopBarView

import garravan.ui.animation.core.Animatable

private class SettingOrHintCallback(
    private val target: AutoCloseable,
    private val classId: Byte,
) : (Any?) -> Any {
    override fun invoke(p1: Any?): Any = when (classId.toInt()) {
0 -> (target as NativeOnboardingScreenOwner).let { owner ->
    val enabled = p1 as Boolean
    if (
        !owner.closed &&
        owner.showingOnboarding &&
        owner.finishState == OnboardingFinishState.IDLE
    ) {
        owner.draft?.let { settings ->
            if (owner.calibrationBinding.controller.running) {
                owner.calibrationBinding.controller.cancel(clearResult = false)
            }
            settings.oneShotEnabled = enabled
            // The revision bump marks calibrations started before this toggle as older than the
            // draft.
            owner.editRevision += 1L
            owner.publish()
        }
    }
    Unit
}
else -> (target as ReverbSettingsTopBarView).let { header ->
    val hintProgress = ((p1 as Animatable<*, *>).value as Number).toFloat()
    header.paintHint(hintProgress)
    Unit
}
    }
}
