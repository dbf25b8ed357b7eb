/*
 * Merges refresh requests so only one loop runs them in the scope, always taking the newest
 * waiting request next and dropping older ones that never started. cancel clears whatever is still
 * waiting.
 */
package app.garravan.reverb

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import garravan.ui.reverb.InlineWaveformPointerBinding

class LibraryRefreshQueue(
    internal val scope: CoroutineScope,
    internal val canRefresh: () -> Boolean
) {
    /**
     * Holds only the latest request that has not started; each new request overwrites it.
     */
    internal var pending: (suspend () -> Unit)? = null
    internal var running = false

    fun request(refresh: suspend () -> Unit) {
        if (!scope.isActive || !canRefresh()) return
        pending = refresh
        if (running) return
        running = true
        // An undispatched start runs the first refresh at once on the caller's thread, up to its
        // first suspension.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // The guard is checked again after each refresh, so a request made during one runs
            // next.
            while (isActive && canRefresh() && pending != null) {
                val currentRefresh = pending ?: break
                pending = null
                currentRefresh()
            }
            running = false
        }
    }

    fun cancel() {
        val hadWork = pending != null
        pending = null
        if (hadWork) {
            // Only a waveform binding is told that the dropped request finished unsuccessfully.
            (canRefresh as? InlineWaveformPointerBinding)?.finish?.invoke(false)
        }
    }
}
