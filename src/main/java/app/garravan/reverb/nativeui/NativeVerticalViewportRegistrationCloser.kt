/*
 * Clears a viewport's window scroll registration and pending flags on close, but only while that
 * registration is still current, leaving any newer one untouched.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.NativeWindowScrollAccessibilityEvents

internal class NativeVerticalViewportRegistrationCloser(
    private val viewport: NativeVerticalViewport,
    private val registration: NativeWindowScrollAccessibilityEvents.Registration,
) : AutoCloseable {
    override fun close() {
        if (viewport.windowScrollEvents === registration) {
            viewport.windowScrollEvents = null
            viewport.pendingScrollEvent = false
            viewport.pendingLayoutEvent = false
        }
    }
}
