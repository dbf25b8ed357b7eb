/*
 * Builds the pager's accessibility node from a single capture. The pager's own captured entry
 * supplies the present, hidden and visibleToUser flags. The node keeps only those semantic
 * children that are captured as present.
 */
package app.garravan.reverb

import android.graphics.Rect
import garravan.ui.reverb.onboarding.NativeOnboardingAccessibility
import garravan.ui.reverb.onboarding.NativeOnboardingPagerNode
import garravan.ui.text.view.NativeSourceAccessibilityNode

internal class NativeOnboardingScreenView11(private val receiver: NativeOnboardingAccessibility) :
    Function0<NativeOnboardingPagerNode> {
    override fun invoke(): NativeOnboardingPagerNode {
        // Both the flags and the child filter read this one capture.
        val nodes = receiver.capture()
        val pager = receiver.pager
        // If the pager has no captured entry, the node falls back to all three flags false with an
        // empty Rect.
        val node = nodes[pager.invoke()] ?: NativeSourceAccessibilityNode(
            false,
            false,
            false,
            Rect()
        )
        // Without a pager view there are no semantic children either.
        return NativeOnboardingPagerNode(
            node.present,
            node.hidden,
            node.visibleToUser,
            ArrayList(pager.invoke()?.let(receiver::semanticChildren).orEmpty().filter { nodes[it]?.present ?: false })
        )
    }
}
