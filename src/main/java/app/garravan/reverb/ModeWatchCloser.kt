/*
 * Ends an app-op watch and unregisters its broadcast receiver. The finally block unregisters the
 * receiver even if stopping the watch throws, and a null manager skips straight to unregistering.
 */
package app.garravan.reverb

import android.app.AppOpsManager
import android.content.BroadcastReceiver
import android.content.Context
import java.io.Closeable

private class ModeWatchCloser(
    private val listener: OpChangeListener,
    private val manager: AppOpsManager?,
    private val context: Context,
    private val receiver: BroadcastReceiver,
) : Closeable {
    override fun close() {
        try {
            manager?.stopWatchingMode(listener)
        } finally {
            context.unregisterReceiver(receiver)
        }
    }
}
