package app.garravan.reverb

import android.view.View

class NativeMainScreenViewExternalSyntheticLambda52(
    val screen: NativeMainScreenView,
    val view: View,
    val lease: Any,
) : AutoCloseable {
    /**
     * Closing an older handle after a newer lease was stored leaves the newer lease in place.
     */
    override fun close() {
        // Only release the clip if this lease is still the current one for the view.
        screen.clipLeases.let {
            if (it.get(view) === lease) it.remove(view)
        }
    }
}
