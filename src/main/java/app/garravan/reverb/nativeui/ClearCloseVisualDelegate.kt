/*
 * Undoes the close visual's accessibility setup: it drops the delegate, detaches the role view and
 * clears semanticRole.
 */
package app.garravan.reverb.nativeui

internal class ClearCloseVisualDelegate(
    private val visual: AboutCloseVisual,
    private val role: AboutCloseRoleView
) : AutoCloseable {
    override fun close() {
        visual.accessibilityDelegate = null
        visual.removeView(role)
        visual.semanticRole = null
    }
}
