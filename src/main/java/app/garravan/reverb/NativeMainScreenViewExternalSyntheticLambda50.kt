/*
 * Looks up the screen's source node for the given view; the Float argument is cast but never used,
 * so a null there throws.
 */
package app.garravan.reverb

import android.view.View

class NativeMainScreenViewExternalSyntheticLambda50(
    val screen: NativeMainScreenView,
) : Function2<Any?, Any?, Any?> {
    override operator fun invoke(p1: Any?, p2: Any?): Any? {
        val view = p1 as View
        p2 as Float
        return screen.source.node(view)
    }
}
