/*
 * Keeps the incidents screen's state apart from any view. It sends history updates to whichever
 * renderer is connected, reports alert changes, and drives the panel's open progress from both
 * navigation and predictive back gestures. Navigation state arrives through bindNavigation, and
 * one renderer at a time attaches through connect and detaches through the handle it returns. A
 * back callback feeds gesture events into startGesture through the events channel, and every
 * motion change ends in publishMotion, which recomputes openProgress for the renderer. close is
 * final: it drops the renderer, removes the back registration, stops any gesture and cancels the
 * child scope.
 */
package app.garravan.reverb

import android.content.Context
import android.content.res.Configuration
import androidx.activity.BackEventCompat
import androidx.activity.OnBackPressedDispatcher
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import app.garravan.reverb.nativeui.NativeIncidentsScreenView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import garravan.ui.animation.core.FastOutSlowInEasing
import garravan.ui.animation.core.tween
import garravan.ui.animation.view.ViewFrameLoop
import garravan.ui.runtime.MonotonicFrameClock
import garravan.ui.animation.core.Animatable
import garravan.ui.animation.core.AnimationVector1D
import garravan.ui.runtime.FloatCell
import garravan.ui.runtime.IntCell

// The no-argument ViewFrameLoop holds the back gesture: its progress, the panel progress at the
// gesture's start and the swipe edge.
@Suppress("UNCHECKED_CAST")
private val ViewFrameLoop.progress get() = view as Animatable<Float, AnimationVector1D>
private val ViewFrameLoop.startProgress get() = frames as FloatCell
private val ViewFrameLoop.swipeEdge get() = scope as IntCell

class NativeIncidentsScreenOwner(
    context: Context,
    scope: CoroutineScope,
    initialOpen: Boolean,
    var onBackRequested: () -> Unit,
    var onAlertChanged: (Boolean) -> Unit
) : AutoCloseable {

    val appContext: Context = context.applicationContext
    val history = IncidentHistoryController(
        context.applicationContext,
        context.applicationContext
            .createConfigurationContext(Configuration(context.resources.configuration))
            .resources
    )

    // Child scope of the caller's scope, so closing cancels only this screen's work.
    val scope: CoroutineScope = CoroutineScope(scope.coroutineContext + Job(scope.coroutineContext[Job]))

    init {
        // The child scope only adds a Job, so the frame clock must come from the caller's scope;
        // without it construction fails with IllegalArgumentException.
        require(this.scope.coroutineContext[MonotonicFrameClock] != null) {
            "Incidents requires its window frame clock"
        }
    }

    var renderer: NativeIncidentsScreenView? = null
    var rendererToken: Any? = null
    var backRegistration: NativeIncidentsScreenOwnerRegisterBackCallback? = null
    var open = initialOpen
    var allowBack = initialOpen
    var closed = false
    /**
     * Null until the first history state arrives, so the first alert value is always reported,
     * even when it is false.
     */
    var lastAlert: Boolean? = null
    val back = ViewFrameLoop()
    val panel = NativeIncidentPanelMotion(initialOpen, this.scope, ::publishMotion)
    /**
     * Non-null only while a gesture coroutine is reading events; the back callback treats null as
     * no gesture running.
     */
    var events: Channel<BackEventCompat>? = null
    var gestureJob: Job? = null

    init {
        // Runs for the owner's lifetime. Each state goes to a connected, open renderer, while
        // alerts are tracked even with no renderer; connect fills a new renderer from
        // history.uiState.
        this.scope.launch {
            history.observeHistory { state ->
                renderer?.let { view ->
                    if (!view.closed) {
                        view.state = state
                        view.content?.bind(state.nativeHistory)
                    }
                }
                state.history.hasAlert.let { alert ->
                    if (lastAlert != alert) {
                        lastAlert = alert
                        onAlertChanged(alert)
                    }
                }
            }
        }
    }

    /**
     * The callbacks default to the current ones, so callers may pass only the flags. allowBack is
     * stored as allowBack && open, so open=false with allowBack=true stores false.
     */
    fun bindNavigation(
        open: Boolean,
        allowBack: Boolean,
        onBackRequested: () -> Unit = this.onBackRequested,
        onAlertChanged: (Boolean) -> Unit = this.onAlertChanged
    ) {
        if (closed) return
        this.onBackRequested = onBackRequested
        this.onAlertChanged = onAlertChanged
        val openChanged = this.open != open
        // The previous effective value, compared below to detect back being switched on or off.
        val enableBack = this.allowBack
        this.open = open
        this.allowBack = allowBack && open
        if (enableBack != this.allowBack) {
            if (this.allowBack) {
                back.commitCompleted = false
                // With no gesture running, the back progress is reset right away in the caller's
                // thread, so the next frame shows no leftover back offset.
                if (!back.gestureActive) scope.launch(start = CoroutineStart.UNDISPATCHED) {
                    back.progress.snapTo(0f)
                    publishMotion()
                }
            } else if (!back.commitCompleted) {
                // Panel progress the interrupted gesture was showing.
                val inheritedP = if (back.gestureActive) {
                    (1f - back.progress.value.coerceIn(0f, 1f)) * back.startProgress.floatValue
                } else {
                    null
                }
                // Claiming first means the cancelled gesture's catch and finally see a different
                // generation and skip their commit and cleanup. The panel then continues from the
                // progress the gesture showed.
                back.claimGesture()
                inheritedP?.let(panel::snapTo)
                panel.settleTo(open)
                retireGesture()
                scope.launch(start = CoroutineStart.UNDISPATCHED) {
                    back.progress.snapTo(0f)
                    publishMotion()
                }
            }
        }
        if (openChanged) panel.settleTo(open)
        // Keeps the system callback's enabled flag in step with the effective allowBack.
        backRegistration?.isEnabled = this.allowBack
        publishMotion()
    }

    fun connect(
        view: NativeIncidentsScreenView,
        lifecycleOwner: LifecycleOwner?
    ): AutoCloseable {
        // Only one renderer may be connected at a time; a second connect throws
        // IllegalStateException.
        check(!closed && renderer == null) { "Incidents already has a renderer" }
        // The token ties the returned handle to this connection, so closing a stale handle never
        // detaches a later renderer.
        val token = Any()
        rendererToken = token
        renderer = view
        try {
            // Fills the view right away instead of waiting for the next history update.
            val state = history.uiState
            if (!view.closed) {
                view.state = state
                view.content?.bind(state.nativeHistory)
            }
            val scrimVisible = open || panel.progress > 0f
            view.panelChanged(openProgress, scrimVisible)
        } catch (t: Throwable) {
            // If filling the view throws, the slot is released so connect can be retried, and the
            // error is rethrown.
            if (rendererToken === token) {
                renderer = null
                rendererToken = null
            }
            throw t
        }
        var observer: Job? = null
        if (lifecycleOwner != null) {
            observer = scope.launch {
                // history.visible is true only while the lifecycle is RESUMED. Leaving that state,
                // closing the handle or cancelling the scope runs the finally and resets it.
                lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                    history.visible.value = true
                    try {
                        awaitCancellation()
                    } finally {
                        history.visible.value = false
                    }
                }
            }
        }
        return AutoCloseable {
            observer?.cancel()
            if (rendererToken === token) {
                renderer = null
                rendererToken = null
            }
        }
    }

    override fun close() {
        // Calling close again does nothing. Afterwards, bindNavigation, startGesture and
        // publishMotion return early.
        if (closed) return
        closed = true
        renderer = null
        rendererToken = null
        backRegistration?.remove()
        backRegistration = null
        retireGesture()
        // back.job holds a commit that outlived a cancelled gesture. Cancelling the scope then
        // stops all remaining work, including history observation.
        back.job?.cancel()
        scope.cancel()
    }

    /**
     * Adds the back callback for the renderer's lifetime, enabled while back is allowed; closing
     * the returned lease removes it.
     */
    fun registerBack(
        dispatcher: OnBackPressedDispatcher,
        lifecycleOwner: LifecycleOwner,
        selectionActive: () -> Boolean,
        consumeSelectionBack: () -> Boolean,
    ): AutoCloseable {
        val callback = NativeIncidentsScreenOwnerRegisterBackCallback(selectionActive, this, consumeSelectionBack, allowBack)
        dispatcher.addCallback(lifecycleOwner, callback)
        backRegistration = callback
        return AutoCloseable {
            callback.remove()
            if (backRegistration === callback) backRegistration = null
        }
    }

    /** The header's back button asks the host to close the panel. */
    fun requestBack() = onBackRequested()

    fun startGesture() {
        if (!allowBack || closed) return
        // If a gesture is already running, the new one starts from the progress it showed, using
        // the same formula as openProgress.
        val snapshotP = if (back.gestureActive) {
            (1f - back.progress.value.coerceIn(0f, 1f)) * back.startProgress.floatValue
        } else {
            null
        }
        // The generation returned here is compared before every commit and cleanup, so older
        // gesture coroutines leave shared state alone.
        val generation = back.claimGesture()
        retireGesture()
        back.commitCompleted = false
        // Buffered so the callback can trySend without suspending.
        val gestureEvents = Channel<BackEventCompat>(Channel.BUFFERED)
        events = gestureEvents
        gestureJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            var committed = false
            var retiredByCancellation = false
            try {
                snapshotP?.let(panel::snapTo)
                // back.frames records the panel progress at gesture start. openProgress scales it
                // by 1 minus back.view, so dragging to 0.5 on a fully open panel shows 0.5.
                back.startProgress.floatValue = panel.stop().coerceIn(0f, 1f)
                back.progress.snapTo(0f)
                back.gestureActive = true
                publishMotion()
                // The loop ends normally when handleOnBackPressed closes the channel. It throws
                // CancellationException when retireGesture cancels it.
                for (event in gestureEvents) {
                    back.swipeEdge.intValue = event.swipeEdge
                    back.progress.snapTo(event.progress.coerceIn(0f, 1f))
                    publishMotion()
                }
                // Finishes the remaining back progress up to 1. The duration depends on the
                // current value, and zero means snap.
                val duration = predictiveBackCommitDurationMillis(back.progress.value)
                if (duration == 0) {
                    back.progress.snapTo(1f)
                    publishMotion()
                } else {
                    back.progress.animateTo(1f, tween(durationMillis = duration, easing = FastOutSlowInEasing)) {
                        publishMotion()
                    }
                }
                // Commits only if this is still the current gesture and back is allowed. The panel
                // snaps to 0 before onBackRequested, so the closed state shows at once.
                if (back.generation == generation && allowBack && !closed) {
                    committed = true
                    back.commitCompleted = true
                    panel.snapTo(0f)
                    onBackRequested()
                }
            } catch (e: CancellationException) {
                // A still-current gesture that gets cancelled finishes its commit in a separate job.
                if (back.generation == generation && allowBack && scope.isActive && !closed) {
                    // Tells the finally block to leave gestureActive and the swipe edge alone
                    // while the commit job still animates back.progress.
                    retiredByCancellation = true
                    // Stored in back.job so close can cancel it; it starts before the cancellation
                    // is rethrown.
                    back.job = scope.launch(start = CoroutineStart.UNDISPATCHED) {
                        val durationMillis = predictiveBackCommitDurationMillis(back.progress.value)
                        if (durationMillis == 0) {
                            back.progress.snapTo(1f)
                            publishMotion()
                        } else {
                            back.progress.animateTo(1f, tween(durationMillis = durationMillis, easing = FastOutSlowInEasing)) {
                                publishMotion()
                            }
                        }
                        if (back.generation == generation && allowBack && !closed) {
                            back.commitCompleted = true
                            panel.snapTo(0f)
                            onBackRequested()
                        }
                    }
                }
                throw e
            } finally {
                // A newer gesture may have replaced events, so the field is cleared only if it
                // still holds this channel.
                if (events === gestureEvents) events = null
                if (back.generation == generation && !retiredByCancellation) {
                    if (!committed) back.commitCompleted = false
                    back.gestureActive = false
                    // No swipe edge.
                    back.swipeEdge.intValue = 2
                    // An uncommitted gesture animates the panel back to the current open state.
                    if (!committed && allowBack && scope.isActive && !closed) panel.settleTo(open)
                    publishMotion()
                }
            }
        }
    }

    fun retireGesture() {
        // Cancelling the channel makes a running gesture's loop throw, so its catch and finally
        // run; with no gesture this does nothing.
        events?.cancel()
        events = null
        gestureJob?.cancel()
        gestureJob = null
    }

    val openProgress: Float
        get() {
            val panelProgress = panel.progress
            if (back.gestureActive) {
                return (1f - back.progress.value.coerceIn(0f, 1f)) * back.startProgress.floatValue.coerceIn(0f, 1f)
            }
            // After a committed back with the panel closed, this returns 0 whatever panel.progress
            // still reports.
            if (back.commitCompleted && !open) return 0f
            return panelProgress.coerceIn(0f, 1f)
        }

    fun publishMotion() {
        if (closed) return
        renderer?.let { view ->
            val scrimVisible = open || panel.progress > 0f
            view.panelChanged(openProgress, scrimVisible)
        }
    }
}
