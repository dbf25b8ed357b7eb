/*
 * Refreshes the pager viewport when one exists. Outside a measure pass, it requests layout if the
 * pager needs remeasuring, the viewport is not laid out, or layout is pending. Otherwise it
 * reconciles and places children at the current width and height, then invalidates. State is
 * published whenever a viewport exists, even mid-measure.
 */
package app.garravan.reverb

class NativeOnboardingScreenViewPager1(private val receiver: NativeOnboardingScreenView) : () -> Unit {
    override fun invoke() {
        val viewport = receiver.viewport
        if (viewport != null) {
            if (viewport.measuring.not()) {
                if (viewport.pager.needsRemeasure || viewport.isLaidOut().not() || viewport.isLayoutRequested) viewport.requestLayout()
                else {
                    viewport.reconcilePlaced(viewport.width, viewport.height)
                    viewport.place(viewport.width, viewport.height)
                }
                viewport.invalidate()
            }
            receiver.publishState()
        }
    }
}
