/*
 * Picks the clip that text semantics use for a given view, with the rule depending on which kind
 * of owner holds it. A kind byte selects the owner type and the rule. A matching view is clipped
 * to its own local bounds, from the origin to its width and height. Other views are unclipped or
 * passed on to the owner.
 */
package garravan.ui.reverb

import android.view.View

import app.garravan.reverb.NativeActivityContentView

import garravan.ui.components.NativeActionSheetAccessibility
import garravan.ui.components.NativeGroupLayout
import garravan.ui.components.NativePlainTooltipWindow
import garravan.ui.geometry.Rect
import garravan.ui.scroll.NativeVerticalViewport
import garravan.ui.text.view.NativeTextSemanticsClip
import garravan.ui.text.view.NativeTextSemanticsClipPolicy

/**
 * target must have the type that kind selects, or the cast in localClip throws ClassCastException.
 */
private class ReverbAppFeedbackClipPolicy(
    private val target: Any,
    private val kind: Byte,
) : NativeTextSemanticsClipPolicy {
    /**
     * Kinds 0, 1 and 2 are explicit, and every other value falls through to the tooltip rule.
     */
    override fun localClip(view: View): NativeTextSemanticsClip = when (kind.toInt()) {
        0 -> {
            val owner = target as BufferPill
            if (view === (owner.labels as NativeGroupLayout).pointerContent) NativeTextSemanticsClip.Rectangle(
                Rect(0f, 0f, view.width.toFloat(), view.height.toFloat())
            ) else NativeTextSemanticsClip.Unclipped
        }
        1 -> {
            val owner = target as NativeActivityContentView
            // Any view directly inside a group layout is clipped. Otherwise the onboarding source
            // window decides, and a missing onboarding means unclipped.
            if (view.parent is NativeGroupLayout) NativeTextSemanticsClip.Rectangle(
                Rect(0f, 0f, view.width.toFloat(), view.height.toFloat())
            ) else owner.onboarding?.sourceWindowTextClip(view) ?: NativeTextSemanticsClip.Unclipped
        }
        2 -> {
            val owner = target as NativeActionSheetAccessibility
            if (view === owner.surface.painted.clip || view is NativeVerticalViewport) {
                NativeTextSemanticsClip.Rectangle(Rect(0f, 0f, view.width.toFloat(), view.height.toFloat()))
            } else owner.extraClip(view)
        }
        else -> {
            val owner = target as NativePlainTooltipWindow
            if (view === owner.bubble.clip) NativeTextSemanticsClip.Rectangle(
                Rect(0f, 0f, view.width.toFloat(), view.height.toFloat())
            ) else NativeTextSemanticsClip.Unclipped
        }
    }
}
