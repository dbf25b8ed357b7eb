/*
 * Undoes what `ReverbAppTopBarView.bindAccessibility` set up, releasing its leases just once; any
 * later `close` returns early through the shared released flag.
 */
package app.garravan.reverb.nativeui

import garravan.ui.unit.closeAccessibilityLeases

class ReverbAppTopBarViewAccessibilityLease(
    private val released: BooleanArray,
    private val owner: ReverbAppTopBarView,
    private val refresh: () -> Unit,
    private val getBackLease: () -> AutoCloseable?,
    private val setBackLease: (AutoCloseable?) -> Unit,
    private val staticLeases: List<AutoCloseable?>
) : AutoCloseable {
    override fun close() {
        if (released[0]) return
        released[0] = true
        // The view's callbacks are cleared only while they still belong to this lease, so closing
        // an older lease leaves a newer binding alone. The back lease closes first, then the
        // static ones in reverse.
        if (owner.refreshAccessibilityBack === refresh) {
            owner.refreshAccessibilityBack = null
            owner.admitAccessibilityChildren = null
        }
        val backLease = getBackLease()
        setBackLease(null)
        closeAccessibilityLeases(
            listOfNotNull(backLease) + staticLeases.asReversed(),
            null
        )
    }
}
