/*
 * Suspending helpers that set sheet tooltip visibility and step the onboarding pager one page for
 * accessibility actions.
 */
package app.garravan.reverb

import garravan.ui.animation.core.spring
import garravan.ui.foundation.MutatePriority
import garravan.ui.reverb.onboarding.NativeOnboardingPagerAccessibility
import garravan.ui.components.NativeSheetTooltip

private suspend fun applyTooltipVisibility(tooltip: NativeSheetTooltip, visible: Boolean) {
    if (visible) {
        tooltip.show(MutatePriority.PreventUserInput)
    }
    // Hides only while the motion still exists, so an already hidden tooltip is not retargeted.
    if (tooltip.motion.shouldExist && !visible) tooltip.target(false)
}

private suspend fun animatePagerForAccessibility(
    accessibility: NativeOnboardingPagerAccessibility,
    increment: Boolean,
) {
    val pager = accessibility.pager
    val delta = if (increment) 1 else -1
    val target = pager.currentPage + delta
    // Pages 0 to 2 only: incrementing from page 2 gives 3, which is skipped.
    if (target in 0 until 3) {
        pager.animateScrollToPage(target, spring())
    }
}
