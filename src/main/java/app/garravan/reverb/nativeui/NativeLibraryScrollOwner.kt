/*
 * Drives vertical scrolling of a RecyclerView from drags, paging keys, accessibility scroll
 * requests and flings, sending every pixel through a nested-scroll host and an overscroll effect.
 * Attaching to a window creates a child coroutine scope, an unbounded event channel and a pointer
 * router. Detaching cancels and drops all three, and close unhooks the owner from the view for
 * good. Queued drag events are drained by one listener coroutine that holds the mutator mutex for
 * the length of a gesture and then launches a fling. Every path ends in dispatch, which offers the
 * amount to the nested parent, moves the list by whole pixels while carrying the sub-pixel rest,
 * and reports what is left back to the parent.
 */
package app.garravan.reverb.nativeui

import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import garravan.ui.MotionDurationScale
import garravan.ui.animation.SplineBasedFloatDecayAnimationSpec
import garravan.ui.animation.core.TargetBasedAnimation
import garravan.ui.animation.core.VectorConverter
import garravan.ui.animation.core.spring
import garravan.ui.foundation.MutatePriority
import garravan.ui.foundation.MutatorMutex
import app.garravan.reverb.NativeDragSink
import garravan.ui.geometry.Offset
import app.garravan.reverb.NativeDragAxis
import app.garravan.reverb.NativeDragPointerRouter
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.reverb.home.DragNode
import garravan.ui.runtime.FloatCell
import garravan.ui.runtime.MonotonicFrameClock
import garravan.ui.scroll.NativeOverscrollAxis
import garravan.ui.scroll.NativeSourceRecyclerView
import garravan.ui.scroll.NativeVerticalFling
import garravan.ui.scroll.NativeVerticalNestedHost
import garravan.ui.scroll.NativeVerticalOverscroll
import garravan.ui.scroll.NativeVerticalScrollSource
import garravan.ui.scroll.`NativeVerticalPhaseBinding$observerNode$1`
import garravan.ui.scroll.ScrollPlayTime
import garravan.ui.unit.Velocity

internal class NativeLibraryScrollOwner(
    val view: NativeSourceRecyclerView,
    environment: ReverbEnvironment,
    val frames: MonotonicFrameClock,
    val parentScope: CoroutineScope,
    val nested: NativeVerticalNestedHost,
    val parentInterested: (MotionEvent) -> Boolean,
) : View.OnAttachStateChangeListener, AutoCloseable {
    /**
     * Gesture events read by ensureListener: Start opens a mutate session, each Delta scrolls by
     * its y, and Stop or Cancel ends the session; a Stop's velocity seeds the fling, while Cancel
     * flings at zero.
     */
    sealed class Event {
        data object Start : Event()

        data class Delta(val value: Offset) : Event()

        data class Stop(val velocity: Velocity) : Event()

        data object Cancel : Event()
    }

    /**
     * Every scroll path takes this mutex through mutateScroll with its own priority, so the drag,
     * paging, semantics and fling paths never move the list at the same time.
     */
    val mutex = MutatorMutex()
    val decay = SplineBasedFloatDecayAnimationSpec(environment.theme.density)
    val overscroll =
        NativeVerticalOverscroll(
            view.context,
            environment.theme.density,
            environment.theme.palette.onSurfaceVariant,
            NativeOverscrollAxis.VERTICAL,
            view::invalidate,
        )

    val consumeIntegerPixels = this::consumeInteger
    val userInputScroll = { amount: Float -> dispatch(amount, NativeVerticalScrollSource.USER_INPUT) }
    val sideEffectScroll = { amount: Float -> dispatch(amount, NativeVerticalScrollSource.SIDE_EFFECT) }
    /**
     * Detaching cancels every running scroll coroutine, resets the fraction and disposes the
     * overscroll; reattaching then builds a fresh scope, channel and router if the owner is still
     * open and the view is still in a window.
     */
    val stopScroll = {
        onViewDetachedFromWindow(view)
        if (!closed && view.isAttachedToWindow) onViewAttachedToWindow(view)
    }
    /**
     * Returns false when detached or closed; otherwise it launches a spring animation from 0 to
     * amount and returns true at once, before any scrolling happens.
     */
    val semanticsScroll = semantics@{ amount: Float ->
        val owning = scope ?: return@semantics false
        if (closed) return@semantics false
        view.sourceOnUserScroll?.invoke()
        owning.launch {
            val owner = scope
            if (owner != null) {
                var previous = 0f
                mutateScroll(MutatePriority.Default) {
                    val animation = TargetBasedAnimation(spring(), Float.VectorConverter, 0f, amount, null)
                    val time = ScrollPlayTime()
                    val duration = currentCoroutineContext()[MotionDurationScale]
                    duration?.scaleFactor
                    var finished = false
                    // Each frame dispatches the spring's change since the previous frame, so the
                    // deltas add up to amount: values 12.4 and then 30 give deltas 12.4 and 17.6.
                    // If the scope has been replaced, the loop ends without scrolling.
                    val onFrame: (Long) -> Unit = { frameNanos ->
                        if (scope !== owner) {
                            finished = true
                        } else {
                            // Play time is scaled by the context's MotionDurationScale, or by 1
                            // when there is none.
                            val playTimeNanos = time.advance(duration?.scaleFactor ?: 1f, frameNanos)
                            val value = animation.getValueFromNanos(playTimeNanos)
                            val delta = value - previous
                            previous = value
                            dispatch(delta, NativeVerticalScrollSource.SIDE_EFFECT)
                            finished = animation.isFinishedFromNanos(playTimeNanos)
                        }
                    }
                    while (!finished) {
                        frames.withFrameNanos(onFrame)
                    }
                }
            }
        }
        true
    }

    // Sub-pixel scroll that has not yet been applied to the list.
    var fraction = FloatCell()
    /**
     * Filled by scrollListener only while countingConsumption is true, so scrolls the RecyclerView
     * makes on its own are not counted.
     */
    var consumedY = 0
    var countingConsumption = false
    /**
     * Set on attach and cleared on detach; callbacks compare it by identity to notice that their
     * scope has been retired.
     */
    var scope: CoroutineScope? = null
    var channel: Channel<Event>? = null
    /**
     * At most one listener per scope; it is cleared on detach so the next scope gets its own.
     */
    var listener: Job? = null
    var router: NativeDragPointerRouter? = null
    val scrollListener =
        object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (countingConsumption) consumedY += dy
            }
        }
    /** Queues the router's drag events for ensureListener; a start also makes sure it runs. */
    val sink = object : NativeDragSink {
        override fun start(nodeOffset: Offset) {
            channel?.trySend(Event.Start)
            ensureListener()
        }

        override fun delta(nodeDelta: Offset) {
            channel?.trySend(Event.Delta(nodeDelta))
        }

        override fun stop(velocity: Velocity) {
            channel?.trySend(Event.Stop(velocity))
        }

        override fun cancel() {
            channel?.trySend(Event.Cancel)
        }
    }
    val dragNode = DragNode(this)
    val observerNode = `NativeVerticalPhaseBinding$observerNode$1`(this, 1)
    var mutating = false
    var closed = false

    /**
     * The view hooks are installed first, so an already attached view gets its scope right away,
     * while a detached one waits for the attach callback.
     */
    init {
        view.sourceOverscroll = overscroll
        view.sourceSemanticsScrollBy = semanticsScroll
        view.sourceStopScroll = stopScroll
        overscroll.measured(view.width, view.height)
        view.addOnScrollListener(scrollListener)
        view.addOnAttachStateChangeListener(this)
        if (view.isAttachedToWindow) onViewAttachedToWindow(view)
    }

    /**
     * Scrolls by one view height, through the overscroll path and at UserInput priority; with an
     * 800 px view, up gives -800. Returns false without scrolling when detached, inactive or
     * blocked.
     */
    fun pageKey(
        up: Boolean,
        active: Boolean,
        blocked: Boolean,
    ): Boolean {
        val owning = scope
        if (owning == null || !active || blocked) return false
        view.sourceOnUserScroll?.invoke()
        val amount = if (up) -view.height.toFloat() else view.height.toFloat()
        owning.launch {
            mutateScroll(MutatePriority.UserInput) {
                scroll(amount, NativeVerticalScrollSource.USER_INPUT)
            }
        }
        return true
    }

    override fun onViewAttachedToWindow(host: View) {
        // Guards against a second scope if attach fires twice, and against reviving a closed
        // owner.
        if (closed || scope != null) return
        // The SupervisorJob is a child of the parent's Job, so cancelling the parent cancels this
        // scope, but cancelling this scope leaves the parent running.
        scope = CoroutineScope(parentScope.coroutineContext + SupervisorJob(parentScope.coroutineContext[Job]))
        // Unlimited capacity, so sending an event never suspends for lack of space.
        channel = Channel(Channel.UNLIMITED)
        val configuration = ViewConfiguration.get(host.context)
        router =
            NativeDragPointerRouter(
                NativeDragAxis.VERTICAL,
                { configuration.scaledTouchSlop.toFloat() },
                { configuration.scaledMaximumFlingVelocity.toFloat() },
                { mutating || overscroll.isInProgress },
                sink,
                parentInterested,
            )
    }

    /**
     * The scope is cancelled before the channel closes, so running coroutines stop first. A new
     * FloatCell starts the next attach at zero pending scroll, which keeps dispatch's check from
     * failing.
     */
    override fun onViewDetachedFromWindow(host: View) {
        scope?.cancel()
        scope = null
        fraction = FloatCell()
        channel?.close()
        channel = null
        listener = null
        router?.reset()
        router = null
        overscroll.dispose()
    }

    /**
     * Safe to call twice. The attach listener is removed before detaching so nothing reattaches,
     * and a view hook is cleared only if it still holds this owner's lambda.
     */
    override fun close() {
        if (closed) return
        closed = true
        view.removeOnAttachStateChangeListener(this)
        onViewDetachedFromWindow(view)
        view.removeOnScrollListener(scrollListener)
        view.sourceOverscroll = null
        if (view.sourceSemanticsScrollBy === semanticsScroll) {
            view.sourceSemanticsScrollBy = null
        }
        if (view.sourceStopScroll === stopScroll) {
            view.sourceStopScroll = null
        }
    }

    // Feeds queued drag events into scrolling until the owner's scope ends.
    fun ensureListener() {
        val scope = this.scope ?: return
        val events = channel ?: return
        if (listener != null) return
        listener =
            scope.launch {
                while (isActive) {
                    // Events that come outside a Start-to-Stop gesture are dropped here.
                    var event: Event = events.receive()
                    if (event is Event.Start) {
                        try {
                            mutateScroll(MutatePriority.UserInput) {
                                while (true) {
                                    val next = events.receive()
                                    event = next
                                    when (next) {
                                        is Event.Delta -> scroll(next.value.y, NativeVerticalScrollSource.USER_INPUT)
                                        is Event.Stop, Event.Cancel -> break
                                        Event.Start -> Unit
                                    }
                                }
                            }
                            // event holds the last event received, so a Stop yields its y velocity
                            // and a Cancel yields 0.
                            val velocity = (event as? Event.Stop)?.velocity?.y ?: 0f
                            // The fling runs in its own coroutine at Default priority, so the
                            // listener goes straight back to waiting for the next gesture.
                            scope.launch {
                                stopped(velocity)
                            }
                        } catch (e: CancellationException) {
                            scope.launch {
                                stopped(0f)
                            }
                        }
                    }
                }
            }
    }

    /**
     * When the list cannot scroll in either direction, the overscroll is skipped and the amount
     * goes straight to dispatch; otherwise the overscroll sees it first and passes the rest to
     * dispatch with the same source.
     */
    fun scroll(
        amount: Float,
        source: NativeVerticalScrollSource,
    ): Float =
        if (!view.canScrollVertically(ScrollAxisUp) && !view.canScrollVertically(ScrollAxisDown)) {
            dispatch(amount, source)
        } else {
            val backend =
                when (source) {
                    NativeVerticalScrollSource.USER_INPUT -> userInputScroll
                    NativeVerticalScrollSource.SIDE_EFFECT -> sideEffectScroll
                }
            overscroll.scroll(amount, source, backend)
        }

    fun dispatch(
        amount: Float,
        source: NativeVerticalScrollSource,
    ): Float {
        // A positive amount moves toward the top of the list; consumeInteger flips the sign for
        // scrollBy.
        val preConsumed = nested.preScroll(amount, source)
        val outerLeft = amount - preConsumed
        val pending = fraction
        val consumed =
            if (outerLeft.isNaN() || (outerLeft < 0 && !view.canScrollVertically(ScrollAxisDown)) || (outerLeft > 0 && !view.canScrollVertically(ScrollAxisUp))) {
                0f
            } else {
                // Between calls the fraction must stay within half a pixel; otherwise check throws
                // IllegalStateException.
                check(abs(pending.floatValue) <= 0.5f) { "entered drag with non-zero pending scroll" }
                pending.floatValue += outerLeft
                // Example: a fraction of 0.3 plus 2.4 gives 2.7, which rounds to 3 pixels. After
                // the list moves 3, -0.3 is carried and all 2.4 counts as consumed. If the list
                // moves only 1, the 1.7 left over is returned as unconsumed and the fraction
                // resets to 0.
                if (abs(pending.floatValue) > 0.5f) {
                    pending.floatValue -= consumeIntegerPixels(pending.floatValue.roundToInt()).toFloat()
                }
                if (abs(pending.floatValue) <= 0.5f) {
                    outerLeft
                } else {
                    val remaining = pending.floatValue
                    pending.floatValue = 0f
                    outerLeft - remaining
                }
            }
        val left = outerLeft - consumed
        // The total is what the parent took before, what the list moved, and what the parent took
        // after.
        return preConsumed + consumed + nested.postScroll(consumed, left, source)
    }

    /**
     * Overscroll fling (only when the list can scroll), then nested preFling, then a decay fling
     * of the remaining velocity, then nested postFling, and finally the overflow goes back to the
     * overscroll.
     */
    suspend fun stopped(velocity: Float) {
        val owning = scope ?: return
        val overscrollFling =
            if (view.canScrollVertically(ScrollAxisUp) || view.canScrollVertically(ScrollAxisDown)) {
                overscroll.beginFling(velocity)
            } else {
                null
            }
        val overscrollLeft = overscrollFling?.remainingVelocity ?: velocity
        val consumed = nested.preFling(overscrollLeft)
        // Aborts if detach or stopScroll replaced the scope while preFling was suspended.
        if (scope != owning) throw CancellationException("scroll owner retired")
        val afterOuter = overscrollLeft - consumed
        // The driver runs on the negated velocity, so each of its deltas is negated back into a
        // scroll amount. remaining keeps the full velocity unless the driver reports leftover or
        // is cancelled.
        var remaining = -afterOuter
        mutateScroll(MutatePriority.Default) {
            val duration = currentCoroutineContext()[MotionDurationScale]
            val driver =
                NativeVerticalFling(
                    decay,
                    { delta: Float -> if (scope === owning) -dispatch(-delta, NativeVerticalScrollSource.SIDE_EFFECT) else 0f },
                    { leftover: Float -> remaining = leftover },
                )
            val onFrame: (Long) -> Unit = { nanos ->
                driver.frame(duration?.scaleFactor ?: 1f, nanos)
            }
            driver.start(-afterOuter)
            try {
                if (driver.animation != null) duration?.scaleFactor
                while (driver.animation != null) {
                    frames.withFrameNanos(onFrame)
                }
            } catch (e: CancellationException) {
                remaining = driver.remainingVelocity
            } finally {
                driver.cancel()
            }
        }
        // Converts back to velocity sign: with afterOuter 1000 and remaining -200, outerLeft is
        // 200 and postFling is told 800 was consumed.
        val outerLeft = -remaining
        val consumedAfter = nested.postFling(afterOuter - outerLeft, outerLeft)
        val overflow = outerLeft - consumedAfter
        overscrollFling?.let { overscroll.finishFling(it, overflow) }
    }

    /**
     * coroutineScope runs the mutation as a child of the caller, so it returns only after the
     * block and its children finish.
     */
    private suspend fun mutateScroll(
        priority: MutatePriority,
        block: suspend () -> Unit,
    ) {
        coroutineScope {
            mutex.mutate(priority) {
                block()
            }
        }
    }

    // Scrolls the list by whole pixels and reports how far it actually moved.
    private fun consumeInteger(amount: Int): Int {
        // onScrolled runs inside scrollBy, so dy is counted only for this call. Example: an amount
        // of 3 calls scrollBy(0, -3), dy is -3, and the method returns 3.
        consumedY = 0
        countingConsumption = true
        try {
            view.scrollBy(0, -amount)
        } finally {
            countingConsumption = false
        }
        return -consumedY
    }

    private companion object {
        /**
         * Direction arguments for View.canScrollVertically: negative checks upward, positive
         * checks downward.
         */
        const val ScrollAxisUp: Int = -1

        const val ScrollAxisDown: Int = 1
    }
}
