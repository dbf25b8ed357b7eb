/*
 * The pending bring-into-view requests of one scroll container, oldest first; a cancelled caller
 * leaves the queue. When the scroll animation ends, every waiting caller is resumed (or cancelled
 * with the animation's cause) and the queue is emptied.
 */
package garravan.ui.scroll

import app.garravan.reverb.BringIntoViewRequestRemoval
import java.util.concurrent.CancellationException

class NativeBringIntoViewRequestQueue {
    val requests = ArrayList<NativeContentInViewOwner.Request>()

    /**
     * Queues a request whose bounds are known and drops it again if its caller is cancelled; a
     * request with no bounds is resumed at once and not queued (false).
     */
    fun enqueue(request: NativeContentInViewOwner.Request): Boolean {
        if (request.currentBounds() == null) {
            request.continuation.resumeWith(Result.success(Unit))
            return false
        }
        request.continuation.invokeOnCancellation(BringIntoViewRequestRemoval(this, request))
        requests.add(request)
        return true
    }

    fun resumeAndRemoveAll() {
        val pending = requests.toList()
        requests.clear()
        for (request in pending) request.continuation.resumeWith(Result.success(Unit))
    }

    fun cancelAndRemoveAll(cause: CancellationException?) {
        val pending = requests.toList()
        requests.clear()
        for (request in pending) request.continuation.cancel(cause)
    }
}
