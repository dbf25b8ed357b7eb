/*
 * The clip policy of one page's text semantics inside a window, chosen by classId. Id 0 serves
 * the onboarding window text owner (an OnboardingPointerGeometry built by its window-text
 * constructor): views inside the page use the page's clips and every other view uses the host's.
 */
package app.garravan.reverb.nativeui

import android.view.View
import android.view.ViewGroup
import app.garravan.reverb.OnboardingPointerGeometry
import garravan.ui.text.view.NativeTextSemanticsClip
import garravan.ui.text.view.NativeTextSemanticsClipPolicy

class `NativeWindowTextAccessibilityOwner$$ExternalSyntheticLambda2`(
    private val contentRoot: ViewGroup,
    private val pageClips: NativeTextSemanticsClipPolicy,
    private val owner: Any,
    private val classId: Byte,
) : NativeTextSemanticsClipPolicy {
    override fun localClip(view: View): NativeTextSemanticsClip? {
        val hostClips = (owner as OnboardingPointerGeometry).root as NativeTextSemanticsClipPolicy
        val policy = if (NativePageTextAccessibilityOwnerKt.isWithin(view, contentRoot)) pageClips else hostClips
        return policy.localClip(view)
    }
}
