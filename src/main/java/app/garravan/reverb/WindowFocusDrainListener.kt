/*
 * Drains any pending share delivery when the window gains focus; losing focus is ignored.
 */
package app.garravan.reverb

import android.view.ViewTreeObserver

private class WindowFocusDrainListener(
    private val controller: NativeLibraryController,
) : ViewTreeObserver.OnWindowFocusChangeListener {
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (!hasFocus) return
        controller.shareDelivery[0]?.drain()
    }
}
