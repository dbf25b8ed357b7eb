/*
 * Records a new lease object for the view in clipLeases and returns a closeable that removes the
 * entry only if this lease is still the one stored.
 */
package app.garravan.reverb

import android.view.View

class NativeMainScreenViewExternalSyntheticLambda51(
    val screen: NativeMainScreenView,
) : Function1<Any?, Any?> {
    override operator fun invoke(p1: Any?): Any? {
        val view = p1 as View
        val lease = Object()
        screen.clipLeases.put(view, lease)
        return NativeMainScreenViewExternalSyntheticLambda52(screen, view, lease)
    }
}
