/*
 * A pre-draw listener that does one of three jobs, chosen by classId. Case 0 keeps the main
 * screen's open panel in step with the keyboard inset. Case 1 closes an anchored dropdown when its
 * layout drifts. Any other value moves a tooltip window. The target must be the type that its
 * classId expects, or the cast throws. Returning false cancels the current draw pass.
 */
package app.garravan.reverb

import android.view.ViewTreeObserver
import androidx.core.view.WindowInsetsCompat
import garravan.ui.components.NativeAnchoredDropdown
import garravan.ui.components.NativePlainTooltipWindow
import garravan.ui.components.acceptsNativeInput

class NativeMainScreenPreDrawListener(
    private val target: Any,
    private val classId: Byte,
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean =
        when (classId.toInt()) {
            0 -> {
                // Rebind the open panel once the keyboard inset changed and skip this frame.
                val view = target as NativeMainScreenView
                // Because of short-circuiting, updateSettingsBottomInset runs only while a panel
                // is open and the IME inset is nonzero. Only a true result from it triggers the
                // rebind.
                if (!view.closed &&
                    (view.navigation.showSettings || view.library?.inlineModalActive == true) &&
                    view.windowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom != 0 &&
                    view.updateSettingsBottomInset()
                ) {
                    view.settings?.bind(view.settingsInput(), view.environment)
                    view.library?.bind(view.libraryInput(), view.environment)
                    // Skipping this frame means the next draw uses the newly bound settings and
                    // library input, not the old layout.
                    false
                } else {
                    true
                }
            }
            1 -> {
                // Dismiss the dropdown once its anchor, its host or the safe area has changed.
                val target = target as NativeAnchoredDropdown.Session
                // The observed array is reused as a scratch buffer, so no array is allocated per
                // frame. It holds the anchor's screen location first and the root's location
                // later.
                val origin = target.observed
                target.anchor.getLocationOnScreen(origin)
                // The anchor's live position and size are compared with the origin, rowWidth and
                // rowHeight recorded in the session. Any difference, or an anchor that is hidden,
                // disabled, detached or no longer accepting input, ends the session.
                if (!target.root.isAttachedToWindow || !target.anchor.isEnabled ||
                    !acceptsNativeInput(target.anchor) || !target.anchor.isShown ||
                    !target.anchor.isAttachedToWindow ||
                    origin[0] != target.origin[0] || origin[1] != target.origin[1] ||
                    target.anchor.width != target.rowWidth ||
                    target.anchor.height != target.rowHeight
                ) {
                    target.dispose()
                }
                // Each later stage runs only if the earlier checks did not already dispose the
                // session.
                if (!target.disposed) {
                    target.root.getLocationOnScreen(origin)
                    if (origin[0] != target.modalX || origin[1] != target.modalY ||
                        target.root.width != target.modalWidth ||
                        target.root.height != target.modalHeight
                    ) {
                        target.dispose()
                    }
                    if (!target.disposed) {
                        // The safe edges are re-read before they are compared, and a missing
                        // viewport also closes the dropdown.
                        target.readSafeEdges()
                        val viewport = target.viewport
                        if (viewport == null || target.safeTop != viewport.top ||
                            target.safeBottom != viewport.bottom
                        ) {
                            target.dispose()
                        }
                    }
                }
                // This branch never cancels a frame, even when it disposes the session.
                true
            }
            else -> {
                val target = target as NativePlainTooltipWindow
                target.position()
                true
            }
        }
}
