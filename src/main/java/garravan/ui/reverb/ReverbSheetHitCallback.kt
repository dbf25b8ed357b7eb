/*
 * Adapts NativeActionSheetContentContext.hit to the four-argument function type that
 * ReverbSheetButtonHost takes as createHit. It passes view, children and owners straight through
 * and wraps hitTest in a new lambda that serves as the point check.
 */
package garravan.ui.reverb

import android.view.View
import garravan.ui.components.NativeActionSheetContentContext
import garravan.ui.geometry.Offset
import garravan.ui.input.phase.NativeViewPointerHitLayout

class ReverbSheetHitCallback(
    private val context: NativeActionSheetContentContext
) : (View, List<View>, () -> List<NativeViewPointerHitLayout>, (Offset) -> Boolean) -> NativeViewPointerHitLayout {
    // The fourth hit argument keeps its default.
    override fun invoke(
        view: View,
        children: List<View>,
        owners: () -> List<NativeViewPointerHitLayout>,
        hitTest: (Offset) -> Boolean
    ): NativeViewPointerHitLayout = context.hit(view, children, owners) { hitTest(it) }
}
