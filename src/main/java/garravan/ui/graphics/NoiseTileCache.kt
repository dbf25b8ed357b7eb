/*
 * Holds a generator with a one-time result slot; settle stores the first result unless retired,
 * locking the instance.
 */
package garravan.ui.graphics

internal class NoiseTileCache(val generate: () -> Any?) {
    var started = false
    @Volatile var retired = false
    @Volatile var terminal: Result<Any?>? = null

    /** The stored tile, or null while pending or after a failed generation. */
    val readyTile: Any? get() = terminal?.getOrNull()

    /** True once generation failed, so this cache will never yield a tile. */
    val failed: Boolean get() = terminal?.isFailure == true

    fun settle(result: Result<Any?>): Boolean {
        synchronized(this) {
            if (retired || terminal != null) return false
            terminal = result
            return true
        }
    }
}
