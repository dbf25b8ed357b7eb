/*
 * Supplies each view's local text clip by delegating every lookup to the onboarding screen's
 * sourceWindowTextClip, which may return null.
 */
package app.garravan.reverb

import android.view.View
import garravan.ui.text.view.NativeTextSemanticsClip
import garravan.ui.text.view.NativeTextSemanticsClipPolicy

internal class OnboardingWindowTextClipPolicy(
    private val screen: NativeOnboardingScreenView
) : NativeTextSemanticsClipPolicy {
    override fun localClip(view: View): NativeTextSemanticsClip? =
        screen.sourceWindowTextClip(view)
}
