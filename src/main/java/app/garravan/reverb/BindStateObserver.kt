/*
 * Ties the service binding to the host lifecycle by binding on start and tearing down on stop.
 * Both paths share the connection holder and closed flag with the lease and the runnable. As a
 * result, a stop followed by a start goes through bindIfNeeded again with the same holder.
 */
package app.garravan.reverb

import android.content.Context
import android.content.ServiceConnection
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.jvm.internal.Ref

class BindStateObserver(
    private val attached: Ref.BooleanRef,
    private val callbacks: AttachCallbacks,
    private val closed: Ref.BooleanRef,
    private val connection: Ref.ObjectRef<ServiceConnection?>,
    private val lifecycleOwner: LifecycleOwner,
    private val uiOwner: CaptureServiceUiOwner,
    private val isAlive: () -> Boolean,
    private val context: Context
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> {
                // ON_START only binds once the attached flag has been set; before that, it is
                // ignored.
                if (attached.element) {
                    bindIfNeeded(closed, connection, lifecycleOwner, uiOwner, callbacks, isAlive, context)
                }
            }

            Lifecycle.Event.ON_STOP -> {
                // The cleanup order matches BindLease.close. Here, however, the observer stays
                // registered and closed stays false, so a later ON_START can bind again.
                callbacks.owner.run {
                    detachActiveSaveUi()
                    clearConnectedServiceState(retainPublishedService = false)
                    publish()
                }
                unbindCurrentConnection(connection, uiOwner, context)
            }

            else -> Unit
        }
    }
}
