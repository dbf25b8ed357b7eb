/*
 * Behaves like ClearViewDelegate: closing sets the view's accessibility delegate to null.
 */
package app.garravan.reverb.nativeui

import android.view.View

internal class ClearViewDelegateAlt(private val view: View) : AutoCloseable {
    override fun close() {
        view.accessibilityDelegate = null
    }
}
