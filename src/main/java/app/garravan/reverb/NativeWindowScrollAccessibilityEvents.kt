/*
 * Turns scroll and layout changes of views registered under one window root into accessibility
 * events sent through the root's parent. Each Registration marks itself pending and signals a
 * one-slot channel; a coroutine drains that channel, sends at most one subtree content-change
 * event per distinct target and one scroll event per registration with marked axes, then clears
 * the batch and waits 100 ms. The registration map, pending set and closed flag are shared by
 * registrations, the loop and close without locking. Closing the owner, or the loop ending,
 * retires every registration, closes the accessibility services and runs onClosed.
 */
package app.garravan.reverb

import android.accessibilityservice.AccessibilityServiceInfo
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import androidx.collection.ArraySet
import java.util.IdentityHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import garravan.ui.graphics.Matrix
import garravan.ui.scroll.NativeAccessibilityScrollRange

/** True when this view is root or lies under it. */
private fun View.belongsTo(root: ViewGroup): Boolean = Matrix.belongsTo(this, root)

internal class NativeWindowScrollAccessibilityEvents(
    private val windowRoot: ViewGroup,
    scope: CoroutineScope,
    private val onScrollGeometryChanged: () -> Unit,
    private val onBatchFinished: () -> Unit,
    private val onClosed: () -> Unit,
) : AutoCloseable {
    // Liveness compares against the owner's map by identity, so a registration that was closed or
    // cleared stops producing events even while still referenced.
    class Registration internal constructor(
        private val owner: NativeWindowScrollAccessibilityEvents,
        val source: View,
        val present: () -> Boolean,
        val subtreeTarget: () -> View?,
        val horizontal: (() -> NativeAccessibilityScrollRange?)?,
        val vertical: (() -> NativeAccessibilityScrollRange?)?,
    ) : AutoCloseable {
        /**
         * Set only by scrollChanged and read by the loop to choose which axes go into the scroll
         * event; cleared after every batch.
         */
        var pendingHorizontal = false
        var pendingVertical = false
        var retired = false

        override fun close() {
            if (retired) return
            retired = true
            // Removes the map entry only if it still points at this registration, so a newer
            // registration for the same source stays.
            if (owner.registrations[source] === this) owner.registrations.remove(source)
            owner.pending.remove(this)
            pendingHorizontal = false
            pendingVertical = false
        }

        /**
         * Rechecked by the loop before each event because the view can leave the window or the
         * root between signal and sending.
         */
        val isLiveAndAttached: Boolean
            get() = !owner.closed &&
                !retired &&
                owner.registrations[source] === this &&
                source.isAttachedToWindow &&
                source.belongsTo(owner.windowRoot)

        fun layoutChanged() {
            // Queues only a subtree event; add returns false for an already pending registration,
            // so repeated calls within one batch signal nothing more.
            if (isLiveAndAttached && owner.isEnabled && owner.pending.add(this)) {
                owner.notifications.trySend(Unit)
            }
        }

        /**
         * Geometry callback and invalidation run even when accessibility is off or present() is
         * false; only queuing depends on present().
         */
        fun scrollChanged() {
            if (!isLiveAndAttached) return
            owner.onScrollGeometryChanged()
            owner.windowRoot.invalidate()
            if (!present()) return
            // Marks every axis that has a range supplier, not only the one that moved.
            pendingHorizontal = horizontal != null
            pendingVertical = vertical != null
            if (owner.pending.add(this)) owner.notifications.trySend(Unit)
        }
    }

    private val services = NativeWindowAccessibilityServices(windowRoot)
    private val registrations = IdentityHashMap<View, Registration>()
    private val pending = ArraySet<Registration>()
    // At most one wake-up waits while a batch runs; extra trySend calls are dropped because the
    // pending set already holds the work.
    private val notifications = Channel<Unit>(1)
    private var closed = false
    private val onSendAccessibilityEvent: (AccessibilityEvent) -> Boolean = { event ->
        windowRoot.parent?.requestSendAccessibilityEvent(windowRoot, event) == true
    }

    private val loop = scope.launch {
        try {
            val sent = ArraySet<View>()
            for (ignored in notifications) {
                // Snapshot so the set can change while events are sent; only snapshot members are
                // cleared afterwards.
                val batch = pending.toList()
                // When disabled, the batch is dropped without events but still cleared below.
                if (isEnabled) {
                    for (registration in batch) {
                        if (!registration.isLiveAndAttached) continue
                        val target = registration.subtreeTarget()
                        // Adding to sent deduplicates targets, so registrations sharing one target
                        // yield a single subtree event per batch.
                        if (target?.isAttachedToWindow == true &&
                            target.belongsTo(windowRoot) &&
                            sent.add(target)
                        ) {
                            AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED).apply {
                                isEnabled = true
                                className = "android.view.View"
                                packageName = windowRoot.context.packageName
                                setSource(target)
                                contentChangeTypes = AccessibilityEvent.CONTENT_CHANGE_TYPE_SUBTREE
                                // Rechecked per event because closing or service state can change
                                // during the batch.
                                if (!closed && this@NativeWindowScrollAccessibilityEvents.isEnabled) {
                                    onSendAccessibilityEvent(this)
                                }
                            }
                        }
                        if (registration.isLiveAndAttached &&
                            (registration.pendingHorizontal || registration.pendingVertical)
                        ) {
                            val scrolling = registration.source
                            AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_SCROLLED).apply {
                                isEnabled = true
                                className = "android.view.View"
                                packageName = windowRoot.context.packageName
                                setSource(scrolling)
                                // A null range leaves that axis at the event defaults; a range of
                                // 12.7 over maximum 300.0 gives scrollX 12 and maxScrollX 300,
                                // since toInt truncates.
                                if (registration.pendingHorizontal) {
                                    registration.horizontal?.invoke()?.let {
                                        scrollX = it.value.toInt()
                                        maxScrollX = it.maximum.toInt()
                                    }
                                }
                                if (registration.pendingVertical) {
                                    registration.vertical?.invoke()?.let {
                                        scrollY = it.value.toInt()
                                        maxScrollY = it.maximum.toInt()
                                    }
                                }
                                if (!closed && this@NativeWindowScrollAccessibilityEvents.isEnabled) {
                                    onSendAccessibilityEvent(this)
                                }
                            }
                        }
                    }
                    // Cleared per batch so the same target can be reported again in the next one.
                    sent.clear()
                    if (!closed) onBatchFinished()
                }
                batch.forEach {
                    it.pendingHorizontal = false
                    it.pendingVertical = false
                    pending.remove(it)
                }
                // Coalesces notifications that arrive during the next 100 ms into one batch.
                delay(100L)
            }
        } finally {
            // Runs on cancellation or channel close, dropping work that never got sent.
            pending.clear()
        }
    }

    init {
        // Any end of the loop, including cancellation from close, runs close on the main thread;
        // the closed flag makes the repeat call return at once.
        loop.invokeOnCompletion {
            if (Looper.myLooper() == Looper.getMainLooper()) close() else Handler(Looper.getMainLooper()).post(::close)
        }
    }

    // Throws IllegalStateException after close or for a source already registered, and
    // IllegalArgumentException when no axis is given or the source lies outside the root.
    fun registerScroll(
        source: View,
        present: () -> Boolean,
        subtreeTarget: () -> View?,
        horizontal: (() -> NativeAccessibilityScrollRange?)? = null,
        vertical: (() -> NativeAccessibilityScrollRange?)? = null,
    ): Registration {
        check(!closed) { "Native window accessibility events are disposed" }
        require(horizontal != null || vertical != null) { "A scroll registration needs an axis" }
        require(source.belongsTo(windowRoot)) { "Scroller must belong to this native window root" }
        check(!registrations.containsKey(source)) { "This source already owns a scroll registration" }
        return Registration(this, source, present, subtreeTarget, horizontal, vertical).also {
            registrations[source] = it
        }
    }

    override fun close() {
        if (closed) return
        closed = true
        // The channel is closed before cancelling so later trySend calls fail instead of waking
        // the loop.
        notifications.close()
        loop.cancel()
        registrations.values.forEach {
            it.retired = true
        }
        registrations.clear()
        pending.clear()
        // services.close and onClosed both run even if the first throws; the first failure is
        // rethrown with the second attached as suppressed.
        var failure: Throwable? = null
        try {
            services.close()
        } catch (exception: Throwable) {
            failure = exception
        }
        try {
            onClosed()
        } catch (exception: Throwable) {
            failure?.addSuppressed(exception) ?: run { failure = exception }
        }
        failure?.let { throw it }
    }

    // Caches the enabled service list in services on first query and reuses it while set; an empty
    // list counts as disabled.
    private val isEnabled: Boolean
        get() {
            val manager = services.manager
            if (services.closed || !manager.isEnabled) return false
            val enabledServices = services.enabledServices
                ?: manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
                    .also { services.enabledServices = it }
            return enabledServices.isNotEmpty()
        }

}
