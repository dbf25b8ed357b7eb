/*
 * Tears down the binding made for one host view. Close stops the pending bind runnable, removes
 * the lifecycle observer, resets the owner's service state and then unbinds. The closed flag is a
 * shared Ref, so the runnable, observer and connection all see the lease as closed.
 */
package app.garravan.reverb

import android.content.Context
import android.content.ServiceConnection
import androidx.lifecycle.LifecycleOwner
import java.io.Closeable
import kotlin.jvm.internal.Ref

class BindLease(
    private val closed: Ref.BooleanRef,
    private val view: NativeActivityContentView,
    private val runnable: BindRunnable,
    private val lifecycleOwner: LifecycleOwner,
    private val stateObserver: BindStateObserver,
    private val callbacks: AttachCallbacks,
    private val uiOwner: CaptureServiceUiOwner,
    private val connection: Ref.ObjectRef<ServiceConnection?>,
    private val context: Context
) : Closeable {
    override fun close() {
        // Calling close a second time does nothing.
        if (closed.element) {
            return
        }
        // This is set before any cleanup so that callbacks arriving during teardown fail their
        // currency check.
        closed.element = true
        try {
            view.removeCallbacks(runnable)
            lifecycleOwner.lifecycle.removeObserver(stateObserver)
            callbacks.owner.run {
                detachActiveSaveUi()
                clearConnectedServiceState(retainPublishedService = false)
                publish()
            }
        } finally {
            // The nested finally blocks make the unbind run even if the cleanup above throws, and
            // clear bindingAttached even if the unbind throws.
            try {
                unbindCurrentConnection(connection, uiOwner, context)
            } finally {
                uiOwner.bindingAttached = false
            }
        }
    }
}
