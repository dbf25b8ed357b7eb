/*
 * Undoes one node's registration as the listener of its Android interop requests: closing drops
 * the listener only while it is still the one this node installed.
 */
package app.garravan.reverb

class NativeAndroidInteropRequestsLease(
    private val requests: NativeAndroidInteropRequests,
    private val listener: Any,
) : AutoCloseable {
    override fun close() {
        if (requests.listener === listener) requests.listener = null
    }
}
