/*
 * One queued background delete of recordings: it waits until the delete queued before it has
 * finished, however that ended, then runs work on the recordings and reports to onDeleted.
 */
package garravan.ui.scroll

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

class NativeVerticalDragChannelStartBlock(
    private val previous: Deferred<*>?,
    private val work: suspend (List<*>) -> Any?,
    private val recordings: List<*>,
    private val onDeleted: (Throwable?) -> Unit,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        previous?.join()
        val result = work(recordings)
        onDeleted(null)
        return result
    }
}
