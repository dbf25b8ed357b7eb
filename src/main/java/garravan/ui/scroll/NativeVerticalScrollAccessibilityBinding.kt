/*
 * Ties a viewport's window scroll-accessibility registration to its attachment: attaching
 * registers it and stores the lease in windowScrollEvents, while detaching or close releases both.
 * The constructor registers at once if the viewport is already attached, and close also removes
 * the attach listener.
 */
package garravan.ui.scroll

import android.view.View
import garravan.ui.reverb.settings.ReverbAudioChoices

@Suppress("kotlin:S6531")
class NativeVerticalScrollAccessibilityBinding(
    val viewport: NativeVerticalViewport,
    val window: ReverbAudioChoices,
    val sourcePresent: () -> Boolean,
) : AutoCloseable, View.OnAttachStateChangeListener {

    var viewportLease: AutoCloseable? = null

    var registration: NativeWindowScrollAccessibilityEvents.Registration? = null

    init {
        viewport.addOnAttachStateChangeListener(this)
        if (viewport.isAttachedToWindow) {
            onViewAttachedToWindow(viewport)
        }
    }

    override fun close() {
        viewport.removeOnAttachStateChangeListener(this)
        onViewDetachedFromWindow(viewport)
    }

    override fun onViewAttachedToWindow(view: View) {
        // Attaching twice without a detach in between fails here rather than leaking a second
        // registration.
        check(registration == null)
        registration = window.registerScroll(
            viewport,
            present = sourcePresent,
            subtreeTarget = { viewport },
            vertical = { viewport.scrollY },
        ).also { lease ->
            // A registration the viewport cannot take is released before the failure propagates.
            try {
                check(viewport.windowScrollEvents == null)
                viewport.windowScrollEvents = lease
                viewport.pendingScrollEvent = false
                viewportLease = AutoCloseable {
                    // Clears the field only while it still holds this lease, so a later lease is
                    // not wiped.
                    if (viewport.windowScrollEvents === lease) viewport.windowScrollEvents = null
                }
            } catch (e: Throwable) {
                lease.close()
                throw e
            }
        }
    }

    override fun onViewDetachedFromWindow(view: View) {
        // The finally block releases the registration even if closing the viewport lease throws.
        try {
            viewportLease?.close()
        } finally {
            viewportLease = null
            registration?.close()
            registration = null
        }
    }
}
