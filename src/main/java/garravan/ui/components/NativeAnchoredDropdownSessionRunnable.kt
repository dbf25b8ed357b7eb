/*
 * Runnables for posting session work: one disposes a live session; the other, only while closing
 * and neither disposed nor retiring, starts a 240 ms animate call whose block settles on
 * candidatePosition.
 */
package garravan.ui.components

internal class NativeAnchoredDropdownSessionDisposeRunnable(
    private val session: NativeAnchoredDropdown.Session,
) : Runnable {
    override fun run() {
        if (!session.disposed) session.dispose()
    }
}

internal class NativeAnchoredDropdownSessionRunnable(
    private val session: NativeAnchoredDropdown.Session,
) : Runnable {
    override fun run() {
        if (session.closing && !session.disposed && !session.retiring) session.animate(session.settled.toFloat(), 0f, 240L, true) {
            session.settle(session.candidatePosition, preserveSettleTarget = true)
        }
    }
}
