/*
 * Tracks the predictive back gesture in selection mode by storing active, progress and direction
 * on the screen content. It then rebinds the toolbar from the current presentation so the
 * selection bar follows the gesture.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.NativeLibraryPresentation

internal class ReverbLibraryScreenContentSelectionBackRef(
    private val receiver: ReverbLibraryScreenContent
) : Function3<Boolean, Float, Float, Unit> {
    override fun invoke(active: Boolean, progress: Float, direction: Float) {
        receiver.selectionBackActive = active
        receiver.selectionBackProgress = progress
        receiver.selectionBackDirection = direction
        // Without a presentation snapshot, only the three fields change and the toolbar stays as
        // it was. Otherwise the counts and flags come from the snapshot and the incident flag
        // comes from the input.
        receiver.presentation?.let { snapshot: NativeLibraryPresentation ->
            receiver.toolbar.bind(
                LibraryToolbarState(
                    snapshot.selectedCount,
                    snapshot.selectionHasBusyMutation,
                    snapshot.acceptsDeletions,
                    receiver.input.hasIncidents,
                    false,
                    active,
                    progress,
                    direction
                ),
                receiver.toolbarActions()
            )
        }
    }
}
