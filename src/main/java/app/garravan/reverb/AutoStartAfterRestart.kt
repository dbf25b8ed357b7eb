/*
 * Shares one IO-dispatched coroutine scope and one AutoStartPolicy; the supervisor job keeps one
 * failed child from cancelling the others.
 */
package app.garravan.reverb

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

internal object AutoStartAfterRestart {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val policy = AutoStartPolicy()
}
