package app.garravan.reverb

import android.graphics.Rect
import app.garravan.reverb.nativeui.NativeSourceAccessibilityNode

class NativeOnboardingScreenView11(private val receiver: NativeOnboardingAccessibility) :
    Function0<NativeOnboardingPagerNode> {
    override fun invoke(): NativeOnboardingPagerNode {
        val nodes = receiver.capture()
        val pager = receiver.pager
        // If the pager has no captured node, an empty placeholder with all flags false stands in.
        val node = nodes[pager.invoke()] ?: NativeSourceAccessibilityNode(
            false,
            false,
            false,
            Rect()
        )
        return NativeOnboardingPagerNode(
            node.present,
            node.hidden,
            node.visibleToUser,
            receiver.semanticChildren(pager.invoke()).filter { nodes[it]?.present ?: false }
        )
    }
}
