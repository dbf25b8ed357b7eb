/*
 * Keeps a bound connection to ReverbService and two UI-state leases tied to a lifecycle owner and
 * a view. bind adds a lifecycle observer and posts an initial bind on the view. It binds while the
 * owner is started, unbinds on stop, and reports each outcome through BindingCallbacks. A shared
 * generation counter lets every ServiceConnection tell whether it is still the current one, so
 * callbacks from older connections do nothing. Only one binding may be attached at a time, and its
 * Closeable must be closed before bind is called again. The two leases push resumed-and-focused
 * state to the service until they are closed.
 */
package app.garravan.reverb

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.view.View
import android.view.ViewTreeObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.io.Closeable

class CaptureServiceUiOwner {
    /**
     * Advanced on every new bind, unbind, rejection, unusable binder and disconnect; a connection
     * whose captured generation no longer matches ignores its callbacks.
     */
    internal var connectionGeneration = 0L
    /**
     * True from bind until closeBinding finishes, so a second bind while the first is attached
     * fails instead of adding a second observer.
     */
    internal var bindingAttached = false
    /**
     * Holds the outcome of the latest unbindService call instead of throwing, so teardown can
     * continue; bind adds a failure here as a suppressed exception when bindingAccepted throws.
     */
    internal var lastUnbindResult: Result<Unit>? = null
        private set

    fun bind(
        context: Context,
        owner: LifecycleOwner,
        view: View,
        isAlive: () -> Boolean,
        callbacks: BindingCallbacks,
        canBind: () -> Boolean,
    ): Closeable {
        if (bindingAttached) {
            error("Close the previous Capture binding before replacing it")
        }
        bindingAttached = true
        var connection: ServiceConnection? = null
        var closed = false
        lateinit var observer: LifecycleEventObserver
        lateinit var initialBind: Runnable
        // Ignores the ON_START replayed while the observer is being added.
        var observerAdded = false
        // Clears connection and advances the generation before unbinding, so any later callback on
        // that token fails isCurrent; returns early when nothing is bound, so ON_STOP and close
        // may both call it.
        fun unbindCurrentConnection() {
            val token = connection ?: return
            connection = null
            connectionGeneration++
            lastUnbindResult = runCatching { context.unbindService(token) }
        }
        // Runs once because of closed; the nested finally blocks make sure unbinding and the reset
        // of bindingAttached happen even if removing callbacks or stopped() throws, so the owner
        // can bind again.
        fun closeBinding() {
            if (closed) return
            closed = true
            try {
                view.removeCallbacks(initialBind)
                owner.lifecycle.removeObserver(observer)
                callbacks.stopped()
            } finally {
                try {
                    unbindCurrentConnection()
                } finally {
                    bindingAttached = false
                }
            }
        }
        // Both posted runnables and ON_START end up here; the connection check turns the later run
        // into a no-op once a bind is in flight. canBind is asked only after the cheaper state
        // checks pass.
        fun bindIfNeeded() {
            if (closed || connection != null ||
                !owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) ||
                !isAlive()
            ) {
                return
            }
            if (!canBind()) return
            connectionGeneration++
            var generation = connectionGeneration
            val token = object : ServiceConnection {
                private fun isCurrent(): Boolean {
                    return !closed && isAlive() && generation == connectionGeneration
                }
                override fun onServiceConnected(name: ComponentName, service: IBinder) {
                    if (!isCurrent()) return
                    // Any binder that is not a BackgroundRecorderBinder is reported as
                    // unavailable(false) rather than connected.
                    val binder = service as? ReverbService.BackgroundRecorderBinder
                    if (binder == null) {
                        callbacks.unavailable(false)
                        generation = ++connectionGeneration
                        return
                    }
                    callbacks.connected(binder.service)
                }

                override fun onServiceDisconnected(name: ComponentName) {
                    if (!isCurrent()) return
                    callbacks.unavailable(true)
                    generation = ++connectionGeneration
                }
            }
            // Set before bindService so the identity checks below can tell whether the connection
            // was cleared or replaced while the call ran.
            connection = token
            // An exception thrown by bindService counts the same as a refused bind.
            val bound = runCatching {
                context.bindService(
                    Intent(context, ReverbService::class.java),
                    token,
                    Context.BIND_AUTO_CREATE,
                )
            }.getOrElse { false }
            // If bindingAccepted throws, the whole binding is closed; errors from closing and
            // unbinding are added as suppressed, and the original error is rethrown.
            if (bound && connection === token) {
                try {
                    callbacks.bindingAccepted()
                } catch (error: Throwable) {
                    try {
                        closeBinding()
                    } catch (closeError: Throwable) {
                        if (closeError !== error) error.addSuppressed(closeError)
                    }
                    lastUnbindResult?.exceptionOrNull()?.let { unbindError ->
                        if (unbindError !== error) error.addSuppressed(unbindError)
                    }
                    throw error
                }
            } else if (!bound && connection === token) {
                connection = null
                // The generation moves only if nothing else has moved it since this token took it,
                // so later callbacks on the rejected token are ignored.
                if (connectionGeneration == generation) {
                    connectionGeneration++
                }
                callbacks.bindingRejected()
            }
        }
        // addObserver replays ON_START at once for an owner that is already started; observerAdded
        // is still false then, so that replay is ignored and the first bind comes from the posted
        // runnable. ON_STOP unbinds but keeps the observer, so the next ON_START binds again.
        observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> if (observerAdded) bindIfNeeded()
                Lifecycle.Event.ON_STOP -> {
                    callbacks.stopped()
                    unbindCurrentConnection()
                }
                else -> {}
            }
        }
        owner.lifecycle.addObserver(observer)
        observerAdded = true
        initialBind = Runnable { bindIfNeeded() }
        // Posted twice, on the next animation frame and after 250 ms. If the first run skipped
        // binding, for example because canBind was false, the second tries again; closeBinding
        // removes both.
        view.postOnAnimation(initialBind)
        view.postDelayed(initialBind, 250L)
        return Closeable { closeBinding() }
    }

    interface BindingCallbacks {
        /** Called only after the bind request has been accepted. */
        fun bindingAccepted()
        /**
         * By default a refused bind is reported as unavailable without a disconnect.
         */
        fun bindingRejected() {
            unavailable(false)
        }
        fun connected(service: ReverbService)
        fun unavailable(disconnected: Boolean)
        fun stopped()
    }

    companion object {
        /** The dispatcher that the Home screen reads service file state on. */
        internal val fileIoDispatcher = kotlinx.coroutines.Dispatchers.IO

        /**
         * Publishes whether the owner is resumed and the view's window has focus,
         * until the returned lease is closed.
         */
        @JvmStatic
        fun foregroundLease(
            service: ReverbService?,
            owner: LifecycleOwner,
            view: View,
            token: Any,
        ): Closeable {
            // Once closed, no further updates reach the service, even if an event arrives late.
            var closed = false
            var resumed = owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            var focused = view.hasWindowFocus()
            fun update() {
                if (!closed) service?.setAppUiForeground(token, resumed && focused)
            }
            val observer = LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_RESUME -> { resumed = true; update() }
                    // ON_STOP also clears resumed, so the published value is false from pause
                    // until the next resume.
                    Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> {
                        resumed = false; update()
                    }
                    else -> {}
                }
            }
            val focusListener = ViewTreeObserver.OnWindowFocusChangeListener {
                focused = it; update()
            }
            owner.lifecycle.addObserver(observer)
            view.viewTreeObserver.addOnWindowFocusChangeListener(focusListener)
            // Publishes the starting state right away, because lifecycle replay alone does not
            // cover a window that is focused but not resumed.
            update()
            return Closeable {
                if (closed) return@Closeable
                closed = true
                owner.lifecycle.removeObserver(observer)
                // Removing a listener through a dead ViewTreeObserver throws, so it is done only
                // while the observer is still alive.
                if (view.viewTreeObserver.isAlive) {
                    view.viewTreeObserver.removeOnWindowFocusChangeListener(focusListener)
                }
                // Closing always withdraws this token's foreground claim.
                service?.setAppUiForeground(token, false)
            }
        }

        /**
         * Registers [active] for visualization while the owner is resumed and the
         * view's window has focus, until the returned lease is closed.
         */
        @JvmStatic
        fun visualizationLease(
            service: ReverbService?,
            owner: LifecycleOwner,
            view: View,
            active: Any,
            onNativeStopped: () -> Unit,
        ): Closeable {
            var closed = false
            var resumed = owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            var focused = view.hasWindowFocus()
            var registered = false
            // Registers when resumed and focused become true together, and clears when either
            // turns false; registered becomes true only when a service exists, so a null service
            // never needs clearing.
            fun updateRegistration() {
                if (closed) return
                val desired = resumed && focused
                if (desired && !registered) {
                    service?.registerRecordingVisualizationForUi(active)
                    registered = service != null
                } else if (!desired && registered) {
                    service?.clearVisualizationCallback(active)
                    registered = false
                    onNativeStopped()
                }
            }
            val observer = LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_RESUME, Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> {
                        // ON_PAUSE and ON_STOP both set resumed to false.
                        resumed = event == Lifecycle.Event.ON_RESUME
                        updateRegistration()
                    }
                    else -> {}
                }
            }
            val focusListener = ViewTreeObserver.OnWindowFocusChangeListener {
                focused = it; updateRegistration()
            }
            owner.lifecycle.addObserver(observer)
            view.viewTreeObserver.addOnWindowFocusChangeListener(focusListener)
            updateRegistration()
            return Closeable {
                if (closed) return@Closeable
                closed = true
                owner.lifecycle.removeObserver(observer)
                if (view.viewTreeObserver.isAlive) {
                    view.viewTreeObserver.removeOnWindowFocusChangeListener(focusListener)
                }
                if (registered && service != null) service.clearVisualizationCallback(active)
                // Called on close even if nothing was registered, so the caller always gets a
                // final stop.
                onNativeStopped()
            }
        }
    }
}
