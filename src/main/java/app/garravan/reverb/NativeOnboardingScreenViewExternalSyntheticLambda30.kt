/*
 * Supplies three accessibility queries for one viewport of the screen, chosen by kind: the
 * viewport's node, the semantic children whose captured node is present, and whether the viewport
 * is present while the screen is open.
 */
package app.garravan.reverb

import android.view.View

import garravan.ui.scroll.NativeVerticalViewport
import garravan.ui.text.view.NativeSourceAccessibilityNode

class NativeOnboardingScreenViewExternalSyntheticLambda30(
    @JvmField
    val view: NativeOnboardingScreenView,
    @JvmField
    val viewport: NativeVerticalViewport,
    @JvmField
    val kind: Byte,
) : () -> Any? {
    override fun invoke(): Any? {
        return when (kind.toInt()) {
            0 -> view.accessibility.node(viewport)
            1 -> {
                val accessibility = view.accessibility
                // One snapshot is captured up front and looked up for each child, so a child
                // missing from it is skipped just like one whose node is absent.
                val nodes = accessibility.capture()
                val list = ArrayList<View>()
                for (child in accessibility.semanticChildren(viewport)) {
                    val node: NativeSourceAccessibilityNode? = nodes[child]
                    if (node != null && node.present) {
                        list.add(child)
                    }
                }
                list
            }
            else -> !view.closed && view.accessibility.node(viewport).present
        }
    }
}
