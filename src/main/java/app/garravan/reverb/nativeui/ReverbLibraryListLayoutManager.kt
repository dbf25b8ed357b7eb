/*
 * Linear layout manager that starts each real layout pass by applying either a pending indicator
 * placement or a saved scroll position. After layout it clears the pending position and posts an
 * expansion reveal. State is shared with the list view through pendingPosition, placedPosition and
 * expansionRevealPosted.
 */
package app.garravan.reverb.nativeui

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import garravan.ui.foundation.MutatorMutex

class ReverbLibraryListLayoutManager(
    private val listView: ReverbLibraryListView,
) : LinearLayoutManager(listView.context) {
    override fun onLayoutChildren(
        recycler: RecyclerView.Recycler,
        state: RecyclerView.State,
    ) {
        // The predictive-animation pre-layout pass is skipped, so positioning runs once per real
        // pass.
        if (!state.isPreLayout) {
            val list = listView
            val recyclerView = list.list
            val count = state.itemCount
            val placed =
                if (recyclerView.layoutManager === this) {
                    recyclerView.coordinatedIndicatorLayout = this
                    recyclerView.pendingIndicatorPlacement?.let {
                        recyclerView.pendingIndicatorPlacement = null
                        it.apply(this, count)
                    } ?: false
                } else {
                    false
                }
            // An applied placement replaces the pending position with an empty mutex. Otherwise
            // the saved position is restored with its offset negated: index 5 with offset 120 puts
            // item 5 at −120 px.
            if (placed) {
                list.pendingPosition = MutatorMutex(null)
            } else {
                list.pendingPosition
                    .pendingForPlacement(state.itemCount, list.recordingIndexForPlacement)
                    ?.let { scrollToPositionWithOffset(it.firstVisibleItemIndex, -it.firstVisibleItemScrollOffset) }
            }
        }
        super.onLayoutChildren(recycler, state)
    }

    override fun onLayoutCompleted(state: RecyclerView.State) {
        super.onLayoutCompleted(state)
        if (state.isPreLayout) return
        val viewport = listView
        val pendingPosition = viewport.pendingPosition
        // Once a position has been placed, the pending mutator and mutex are dropped.
        if (viewport.placedPosition() != null) {
            pendingPosition.currentMutator = null
            pendingPosition.mutex = null
        }
        viewport.onViewportGeometryChanged()
        // The posted flag keeps the reveal to one post at a time, and only while the list is live,
        // attached and has a requested id.
        if (!viewport.disposed && viewport.expansionReveal.requestedId != null &&
            viewport.isAttachedToWindow && !viewport.expansionRevealPosted
        ) {
            viewport.expansionRevealPosted = true
            viewport.post(viewport.revealExpansion)
        }
    }
}
