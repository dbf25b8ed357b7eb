/*
 * Passes system back callbacks to the owner unless a selection is active. Start, progress and
 * press drive the owner's gesture, while a cancelled back, or a back press the selection consumes,
 * retires it.
 */
package app.garravan.reverb

import androidx.activity.BackEventCompat
import androidx.activity.OnBackPressedCallback

class NativeIncidentsScreenOwnerRegisterBackCallback(
    private val selectionActive: () -> Boolean,
    private val owner: NativeIncidentsScreenOwner,
    private val consumeSelectionBack: () -> Boolean,
    enabled: Boolean
) : OnBackPressedCallback(enabled) {
    override fun handleOnBackStarted(backEvent: BackEventCompat) {
        if (!selectionActive()) owner.startGesture()
    }

    override fun handleOnBackProgressed(backEvent: BackEventCompat) {
        if (!selectionActive()) {
            // Starts a gesture when progress arrives without a start event.
            if (owner.events == null) owner.startGesture()
            owner.events?.trySend(backEvent)
        }
    }

    override fun handleOnBackPressed() {
        if (consumeSelectionBack()) {
            owner.retireGesture()
        } else {
            if (owner.events == null) owner.startGesture()
            // Closing ends the gesture's event loop, which then animates to 1 and commits.
            owner.events?.close()
            owner.events = null
        }
    }

    override fun handleOnBackCancelled() { owner.retireGesture() }
}
