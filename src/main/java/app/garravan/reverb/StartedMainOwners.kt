/*
 * The MainActivity windows between onStart and onStop, each with a check of whether it is visible
 * right now. A boot resume opens its own window only while no started main is visible, and a
 * launch is tied to the visibility revision it was made for: every change of visibility bumps the
 * revision, which makes older launches stale.
 */
package app.garravan.reverb

import java.util.concurrent.ConcurrentHashMap

class StartedMainOwners {
    val owners = ConcurrentHashMap<Any, () -> Boolean>()

    @Volatile
    var visibilityRevision = 0L
        private set
    private var visible = false

    /** Re-reads every owner's check; returns whether one is visible. */
    @Synchronized
    fun refreshVisibility(): Boolean {
        val now = owners.values.any { it() }
        if (now != visible) {
            visible = now
            visibilityRevision++
        }
        return now
    }
}
