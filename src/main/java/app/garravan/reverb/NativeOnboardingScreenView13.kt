/*
 * Moves the onboarding pager forward one page until index 2. On index 2 it calls onFinish only
 * when the pager has settled there, is not scrolling, no back motion is active, navigation's
 * mSpanFactory is empty and its mGlyphChecker is null.
 */
package app.garravan.reverb

internal class NativeOnboardingScreenView13(private val receiver: NativeOnboardingScreenView) : () -> Unit {
    override fun invoke() {
        // Advance to the next page, or finish once the last page has settled.
        val pager = receiver.pager
        // Taking the lower of settled and target means a tap during a scroll advances from the
        // earlier page. For example, settled 0 and target 1 navigates to 1.
        val current = minOf(pager.settledPage, pager.targetPage)
        if (current < 2) {
            receiver.navigate(current + 1)
        } else {
            val navigation = receiver.navigation
            val final = pager.settledPage == 2
            val scrolling = pager.isScrollInProgress
            val backActive = receiver.backMotion.active
            if (final && (navigation.mSpanFactory as Set<*>).isEmpty() && scrolling.not() && backActive.not() && navigation.mGlyphChecker == null) receiver.onFinish.invoke()
        }
    }
}
