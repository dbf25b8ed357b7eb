/*
 * Ties a vertical viewport's window attachment to a scroll accessibility registration on the
 * window. Attaching registers the viewport, hands the registration to it, clears its pending
 * scroll flag and takes a lease, and both callbacks ask the viewport for a pending scroll event.
 * Detaching or closing releases the lease first, then the registration.
 */
package app.garravan.reverb

import android.view.View

import app.garravan.reverb.nativeui.NativeVerticalViewport

internal class NativeVerticalScrollAccessibilityBinding(
    private val viewport: NativeVerticalViewport,
    private val window: NativeWindowScrollAccessibilityEvents,
    private val sourcePresent: (() -> Boolean)?,
) : View.OnAttachStateChangeListener, AutoCloseable {
    private var registration: NativeWindowScrollAccessibilityEvents.Registration? = null
    private var viewportLease: AutoCloseable? = null

    init {
        viewport.addOnAttachStateChangeListener(this)
        // Catches a viewport that is already attached, because no attach callback arrives for it.
        if (viewport.isAttachedToWindow) {
            onViewAttachedToWindow(viewport)
        }
    }

    override fun close() {
        viewport.removeOnAttachStateChangeListener(this)
        onViewDetachedFromWindow(viewport)
    }

    override fun onViewAttachedToWindow(view: View) {
        // Attaching twice without a detach in between throws IllegalStateException.
        check(registration == null)
        val nextRegistration = window.registerScroll(
            rowId = viewport,
            sourcePresent = sourcePresent,
            onBrowseRequested = { viewport.requestPendingScrollEvent() },
            onInitialFocusMismatch = { viewport.requestPendingScrollEvent() },
        )
        try {
            check(viewport.windowScrollEvents == null)
            viewport.windowScrollEvents = nextRegistration
            viewport.pendingScrollEvent = false
            viewportLease = viewport.acquireLease(nextRegistration)
            registration = nextRegistration
        } catch (error: Throwable) {
            // Release the new registration if the viewport could not take it.
            nextRegistration.close()
            throw error
        }
    }

    override fun onViewDetachedFromWindow(view: View) {
        try {
            viewportLease?.close()
        } finally {
            viewportLease = null
            // Runs in finally so the registration is released even if closing the lease throws.
            registration?.close()
            registration = null
        }
    }
}
