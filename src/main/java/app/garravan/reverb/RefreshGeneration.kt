/*
 * The Library's refresh generations: each refresh or deletion commit moves the revision on, and a
 * result is applied only while its generation is still the current one. onRefreshingChange drives
 * the pull-to-refresh spinner.
 */
package app.garravan.reverb

class RefreshGeneration(val onRefreshingChange: (Boolean) -> Unit) {
    var revision = 0L

    /** Starts a new generation, so every result still in flight is dropped; returns it. */
    fun invalidate(): Long = ++revision

    fun isCurrent(generation: Long): Boolean = generation == revision

    /** Ends a refresh: the spinner stops only when generation is still the current one. */
    fun complete(generation: Long) {
        if (isCurrent(generation)) onRefreshingChange(false)
    }
}
