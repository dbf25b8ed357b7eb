/*
 * Gates delivery of pending app feedback to one activity content view. Window focus, followed
 * through a focus listener that moves with attach and detach, becomes one boolean sent both to
 * visibilityAllowed and to a state flow. While the lifecycle is RESUMED and that flag is true, a
 * coroutine claims the newest pending event from AppFeedbackCenter and hands it to handle. close()
 * runs once and tears all of it down.
 */
package app.garravan.reverb

import android.view.View
import android.view.ViewTreeObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import garravan.ui.runtime.MonotonicFrameClock

internal class NativeAppFeedbackOwner(
    private val root: NativeActivityContentView,
    private val lifecycleOwner: LifecycleOwner,
    scope: CoroutineScope,
    private val accessibilityManager: NativeActivityAccessibilityManager,
    private val handle: (FeedbackEvent) -> Unit,
    private val visibilityAllowed: (Boolean) -> Unit,
) : AutoCloseable {
    // Child job of the caller's scope, so close() cancels only this owner's work.
    private val scope = CoroutineScope(scope.coroutineContext + Job(scope.coroutineContext[Job]))
    internal var closed = false
    internal var deliveryAllowed = true
    /**
     * Starts false so nothing is delivered before init computes the first admission.
     */
    private val allowed = MutableStateFlow(false)
    private val focus = ViewTreeObserver.OnWindowFocusChangeListener { updateAdmission() }
    private var observer: ViewTreeObserver? = null
    private val attachment = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(view: View) {
            // Drops any earlier registration first, so repeated attaches never leave a listener on
            // an old observer.
            releaseFocus()
            observer = root.viewTreeObserver.also { nextObserver ->
                nextObserver.addOnWindowFocusChangeListener(focus)
            }
            updateAdmission()
        }

        override fun onViewDetachedFromWindow(view: View) {
            releaseFocus()
            updateAdmission()
        }
    }

    init {
        // Delivery is admitted only while the root window has focus and the lifecycle is RESUMED.
        check(this.scope.coroutineContext[MonotonicFrameClock.Key] != null) {
            "Feedback delivery must inherit its owning window's frame clock"
        }
        root.addOnAttachStateChangeListener(attachment)
        // An already attached root gets no attach callback, so the focus listener is registered
        // here as well.
        if (root.isAttachedToWindow) {
            releaseFocus()
            observer = root.viewTreeObserver.also { nextObserver ->
                nextObserver.addOnWindowFocusChangeListener(focus)
            }
        }
        updateAdmission()

        this.scope.launch {
            lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // collectLatest cancels the inner collection whenever admission changes, so
                // delivery stops as soon as focus is lost, and the distinct filter starts fresh on
                // each readmission.
                allowed.collectLatest { active ->
                    if (active) {
                        // Only the newest pending entry matters: pending [a, b] then [a, b, c]
                        // claims b then c, while [a, b] then [b] claims nothing new; an empty list
                        // maps to null and is skipped.
                        AppFeedbackCenter.events
                            .map { pending -> pending.lastOrNull() }
                            .distinctUntilChangedBy { delivery -> delivery?.id }
                            .collect { delivery ->
                                if (delivery != null) {
                                    AppFeedbackCenter.claim(delivery)?.let { handle(it) }
                                }
                            }
                    }
                }
            }
        }
    }

    override fun close() {
        if (closed) return
        closed = true
        // Every step runs even if an earlier one throws; the first failure is rethrown with the
        // later ones attached as suppressed.
        var failure: Throwable? = null
        try {
            visibilityAllowed(false)
        } catch (flush: Throwable) {
            failure = flush
        }
        try {
            releaseFocus()
        } catch (flush: Throwable) {
            failure = failure?.apply { addSuppressed(flush) } ?: flush
        }
        try {
            root.removeOnAttachStateChangeListener(attachment)
        } catch (flush: Throwable) {
            failure = failure?.apply { addSuppressed(flush) } ?: flush
        }
        try {
            scope.cancel()
        } catch (flush: Throwable) {
            failure = failure?.apply { addSuppressed(flush) } ?: flush
        }
        failure?.let { throw it }
    }

    private fun releaseFocus() {
        // Removing from a dead observer throws, so a dead one is only dropped.
        observer?.takeIf { it.isAlive }?.removeOnWindowFocusChangeListener(focus)
        observer = null
    }

    internal fun updateAdmission() {
        if (closed) return
        val next = deliveryAllowed && root.hasWindowFocus()
        visibilityAllowed(next)
        allowed.value = next
    }

}
