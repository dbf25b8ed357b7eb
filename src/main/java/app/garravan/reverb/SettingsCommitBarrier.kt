/*
 * Holds settle predicates: a barrier state is settled once no saves are accepted, and a lifecycle
 * is settled at RESUMED or later.
 */
package app.garravan.reverb

import androidx.lifecycle.Lifecycle

class SettingsCommitBarrier {
    data class State(val acceptedSaves: Int, val revision: Long)

    val readSettledBefore: suspend (State) -> Boolean = { it.acceptedSaves == 0 }
    val readSettledBeforeLifecycle: suspend (Lifecycle.State) -> Boolean = {
        it >= Lifecycle.State.RESUMED
    }
}
