/*
 * Recomputes the owner's presentation visibility on every window focus change, whether focus was
 * gained or lost.
 */
package app.garravan.reverb

import android.view.ViewTreeObserver

class NativeCaptureUiOwnerWindowFocusListener(
    private val owner: NativeCaptureUiOwner
) : ViewTreeObserver.OnWindowFocusChangeListener {
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        owner.refreshPresentationVisibility()
    }
}
