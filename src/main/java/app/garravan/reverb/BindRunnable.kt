/*
 * Defers a bind so it can be posted to the view. When run, it calls bindIfNeeded with the same
 * shared closed flag, connection holder and owner state that the lifecycle observer passes.
 */
package app.garravan.reverb

import android.content.Context
import android.content.ServiceConnection
import androidx.lifecycle.LifecycleOwner
import kotlin.jvm.internal.Ref

class BindRunnable(
    private val closed: Ref.BooleanRef,
    private val connection: Ref.ObjectRef<ServiceConnection?>,
    private val lifecycleOwner: LifecycleOwner,
    private val uiOwner: CaptureServiceUiOwner,
    private val callbacks: AttachCallbacks,
    private val isAlive: () -> Boolean,
    private val context: Context
) : Runnable {
    override fun run() {
        bindIfNeeded(closed, connection, lifecycleOwner, uiOwner, callbacks, isAlive, context)
    }
}
