/*
 * The tile capacities loaded for one edit of a quick-save tile. pending is the request of the read
 * in flight (its edit revision); a read's result is kept only while that request is still pending
 * and the editor still admits the same revision, so a read that finishes after the edit moved on
 * is dropped. ready gives the capacities only for the revision they were read for.
 */
package app.garravan.reverb

import garravan.ui.runtime.LongCell
import kotlinx.coroutines.flow.MutableStateFlow

internal class QuickTileCapacityLoad {
    val result = MutableStateFlow<TileCapacities?>(null)
    var pending: LongCell? = null
    private var loadedRevision: Long? = null

    fun finish(request: LongCell, admission: Long?, read: TileCapacities) {
        if (pending !== request) return
        pending = null
        if (admission == null || admission != request.longValue) return
        loadedRevision = request.longValue
        result.value = read
    }

    fun ready(editRevision: Long): TileCapacities? = result.value?.takeIf { loadedRevision == editRevision }
}
