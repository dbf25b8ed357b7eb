/*
 * Wraps one scroll registration so closing this object retires that registration.
 */
package app.garravan.reverb

internal class ScrollRegistrationCloser(
    private val registration: NativeWindowScrollAccessibilityEvents.Registration,
) : AutoCloseable {
    override fun close() {
        registration.close()
    }
}
