/*
 * Shares one IO-dispatched coroutine scope and one AutoStartPolicy; the supervisor job keeps one
 * failed child from cancelling the others.
 */
package app.garravan.reverb

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

internal object AutoStartAfterRestart {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val policy = AutoStartPolicy()

    /**
     * Reloads the stored auto-start choice into policy on the IO scope. A policy marked unavailable
     * is kept (only an explicit write replaces it); the revision moves only when the choice changes.
     */
    fun refresh(context: Context) {
        scope.launch {
            val enabled = RecorderPreferences.getRecorderPreferences(context).safeBoolean(PrefKey.AUTO_START_AFTER_RESTART, false)
            synchronized(policy) {
                @Suppress("UNCHECKED_CAST")
                val state = policy.mutable as MutableStateFlow<AutoStartChoice>
                val choice = AutoStartChoice(true, enabled, false, false, false)
                if (!state.value.unavailable && state.value != choice) {
                    policy.revision += 1L
                    state.value = choice
                }
            }
        }
    }
}
