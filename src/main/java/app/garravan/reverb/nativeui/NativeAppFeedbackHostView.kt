/*
 * Hosts one passive feedback card and animates it in and out. A NativeAppFeedbackOwner reports the
 * latest event and whether the card may be visible through two callbacks. Each callback posts at
 * most one render to the main thread, which creates, rebinds or removes the card. onMeasure sets
 * the motion target from the card's height and starts a frame loop in a child coroutine. That loop
 * advances the fade and slide specs and copies their values onto the card. close() tears down the
 * owner, the posted render, the coroutines and the card in that order.
 */
package app.garravan.reverb.nativeui

import garravan.ui.text.view.NativeTextSemanticsClipPolicy

import garravan.ui.text.view.NativeTextSemanticsClip
import garravan.ui.text.view.NativeSourceAccessibilityNode

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import app.garravan.reverb.FeedbackEvent
import app.garravan.reverb.NativeActivityAccessibilityManager
import app.garravan.reverb.NativeActivityContentView
import app.garravan.reverb.NativeAppFeedbackOwner
import app.garravan.reverb.OnboardingPointerGeometry
import app.garravan.reverb.viewEnvironment
import garravan.ui.reverb.NativeFeedbackVisibilityMotion
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.input.phase.NativeViewPhasePointerNode
import garravan.ui.input.phase.NativeViewPointerHitLayout
import garravan.ui.input.phase.NativeWindowPointerCoordinates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.roundToLong
import garravan.ui.MotionDurationScale
import garravan.ui.geometry.Offset
import garravan.ui.geometry.Rect
import garravan.ui.geometry.Size
import garravan.ui.runtime.MonotonicFrameClock
import garravan.ui.runtime.withFrameNanos

class NativeAppFeedbackHostView(
    context: Context,
    environment: ReverbEnvironment,
    root: NativeActivityContentView,
    owner: LifecycleOwner,
    scope: CoroutineScope,
    manager: NativeActivityAccessibilityManager,
    private val windowText: OnboardingPointerGeometry,
    private val sourceNode: (View) -> NativeSourceAccessibilityNode,
) : ViewGroup(context), AutoCloseable {
    private var card: PassiveFeedbackCard? = null
    /**
     * Kept so that bind() can rebind the card when only the environment changes.
     */
    private var renderedEvent: FeedbackEvent? = null
    private var textLease: NativePageTextAccessibilityOwner? = null
    private var environment = environment
    val root: NativeActivityContentView = root

    // Child job of the caller's scope, so closing this host cancels only its own work.
    private val scope = CoroutineScope(scope.coroutineContext + Job(scope.coroutineContext[Job]))
    private val main = Handler(Looper.getMainLooper())
    private val motion = NativeFeedbackVisibilityMotion()
    private var pendingEvent: FeedbackEvent? = null
    /**
     * Set while a render is queued, so a burst of callbacks collapses into one render.
     */
    private var renderPosted = false
    private var closed = false
    /**
     * Gates both rendering and the frame loop, and is updated by the owner's visibility callback.
     */
    private var visibleAllowed = false
    private var frames: Job? = null

    private fun startFrames() {
        // Only one frame job runs at a time, and none runs while closed, hidden or with idle
        // motion.
        if (closed || !visibleAllowed || !motion.running || frames?.isActive == true) return
        frames =
            this.scope.launch {
                while (isActive) {
                    // Ending the loop here leaves frames inactive, so a later startFrames() can
                    // launch a new one.
                    if (!visibleAllowed || !motion.running) break

                    withFrameNanos { frameNs ->
                        val scale = scope.coroutineContext[MotionDurationScale]?.scaleFactor ?: 1f
                        if (motion.running) {
                            // Long.MIN_VALUE marks that no frame has been seen yet, so the first
                            // frame's time becomes the start for every later frame.
                            val start =
                                if (motion.firstFrame == Long.MIN_VALUE) frameNs.also { motion.firstFrame = it }
                                else motion.firstFrame
                            // Real time is divided by the scale: 100 ms of frames at scale 2 gives
                            // 50 ms of play time.
                            val elapsedNs =
                                (frameNs - start)
                                    .let { value ->
                                        if (scale == 0f) value
                                        else
                                            value
                                                .toDouble()
                                                .div(other = scale)
                                                .roundToLong()
                                    }
                            motion.playTime = elapsedNs
                            if (!motion.fadeFinished) {
                                val spec = requireNotNull(motion.fade)
                                val requested =
                                    if (scale == 0f) spec.durationNanos
                                    else (elapsedNs - motion.alphaStart).coerceAtLeast(0)
                                motion.alpha = spec.getValueFromNanos(requested)
                                motion.alphaVelocity = spec.getVelocityVectorFromNanos(requested)
                                motion.fadeFinished = spec.isFinishedFromNanos(requested)
                            }
                            if (!motion.slideFinished) {
                                val spec = requireNotNull(motion.slide)
                                val requested =
                                    if (scale == 0f) spec.durationNanos
                                    else (motion.playTime - motion.offsetStart).coerceAtLeast(0)
                                // The slide value is stored packed, and applyMotion() unpacks its
                                // y as an IntOffset.
                                motion.offset = spec.getValueFromNanos(requested).packedValue
                                motion.offsetVelocity = spec.getVelocityVectorFromNanos(requested)
                                motion.slideFinished = spec.isFinishedFromNanos(requested)
                            }
                            if (!motion.running && !motion.shown) motion.composed = false
                        }
                        // Runs on every frame, including the one on which both specs finish, so
                        // the final values reach the card.
                        applyMotion()
                    }
                }
            }
    }

    val coordinates = NativeWindowPointerCoordinates {
        // Coordinates are resolved against the card's surface when a card exists, otherwise
        // against the host.
        card?.surface ?: this@NativeAppFeedbackHostView
    }

    // Builds or updates the card for the latest pending event on the main thread.
    private val render = Runnable {
        // Cleared first, so an event arriving while this runs posts a fresh render.
        renderPosted = false
        if (closed || !visibleAllowed) return@Runnable
        val event = pendingEvent
        // No pending event: the card is dropped, motion is targeted at zero and not shown, and
        // frames are restarted.
        if (event == null) {
            removeCard()
            motion.target(0, false)
            requestLayout()
            startFrames()
            return@Runnable
        }
        renderedEvent = event
        val created =
            card
                ?: PassiveFeedbackCard(context, this.environment.viewEnvironment()).also {
                    card = it
                    addView(it)
                    textLease = windowText.bindContent(it, object : NativeTextSemanticsClipPolicy {
                            override fun localClip(owner: View): NativeTextSemanticsClip =
                                if (owner === it.surface.pointerContent)
                                    NativeTextSemanticsClip.Rectangle(
                                        Rect(0f, 0f, owner.width.toFloat(), owner.height.toFloat())
                                    )
                                else NativeTextSemanticsClip.Unclipped
                        }, sourceNode, { candidate ->
                            sourceNode(candidate).present
                        })
                }
        // Rebinds on every render with the current environment, including when the card already
        // existed.
        created.bind(event, this.environment.viewEnvironment())
        requestLayout()
    }

    val hitLayout: NativeViewPointerHitLayout =
        object : NativeViewPointerHitLayout {
            override val nodes: List<NativeViewPhasePointerNode>
                get() = card?.pointerNodes.orEmpty()

            // The card is a single leaf layer, so there are no nested hit layouts.
            override val childrenInHitOrder: List<NativeViewPointerHitLayout>
                get() = emptyList()

            override val placed: Boolean
                get() = !closed && visibleAllowed && card?.isAttachedToWindow == true
            override val minimumTouchTarget: Size
                get() {
                    // The minimum touch target is 48 times the density, so a density of 2.75 gives
                    // a 132 by 132 square.
                    val side = this@NativeAppFeedbackHostView.environment.theme.density.density * 48f
                    return Size(side, side)
                }

            override val size: Size
                get() = card?.surface?.let { surface -> Size(surface.width.toFloat(), surface.height.toFloat()) } ?: Size(0f, 0f)

            override fun screenToLocal(screen: Offset): Offset =
                coordinates.coordinates(card?.surface ?: this@NativeAppFeedbackHostView).local(screen)

            override fun withinLayerBounds(local: Offset): Boolean {
                // Without a card, no point is inside.
                val surface = card?.surface ?: return false
                return surface.containsVisualPoint(local.x, local.y)
            }
        }

    init {
        // withFrameNanos needs a MonotonicFrameClock in the context, so construction fails fast
        // without one.
        requireNotNull(this.scope.coroutineContext[MonotonicFrameClock])
        // Only the host is excluded from accessibility, and its children can still be reported.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        // Lets the card draw outside the host while translationY shifts it.
        clipChildren = false
        clipToPadding = false
        // isForceDarkAllowed exists only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isForceDarkAllowed = false
        }
    }

    /**
     * The first callback records the latest event, and the second records visibility. Both post
     * render only if none is queued and the host is still open.
     */
    internal val owner = NativeAppFeedbackOwner(root, owner, this.scope, manager, { event ->
        pendingEvent = event
        if (!closed && !renderPosted) {
            renderPosted = true
            main.post(render)
        }
    }, { visible ->
        visibleAllowed = visible
        if (!closed && !renderPosted) {
            renderPosted = true
            main.post(render)
        }
        startFrames()
    })

    /**
     * Does nothing once closed. Admission is only updated when the owner is open and the flag
     * actually differs.
     */
    fun bind(environment: ReverbEnvironment, deliveryAllowed: Boolean) {
        if (closed) return
        val environmentChanged = this.environment !== environment
        this.environment = environment
        if (!owner.closed && owner.deliveryAllowed != deliveryAllowed) {
            owner.deliveryAllowed = deliveryAllowed
            owner.updateAdmission()
        }
        // Compares by identity, so an equal but different environment object still triggers a
        // rebind.
        if (environmentChanged) renderedEvent?.let { event -> card?.bind(event, environment.viewEnvironment()) }
    }

    /**
     * Idempotent. Each teardown step runs even if an earlier one throws, and the first failure is
     * rethrown with later ones added as suppressed.
     */
    override fun close() {
        if (closed) return
        closed = true
        var failure: Throwable? = null
        runCatching { owner.close() }
            .onFailure { if (failure == null) failure = it }
        runCatching { main.removeCallbacks(render) }
            .onFailure { if (failure == null) failure = it else failure?.addSuppressed(it) }
        renderPosted = false
        runCatching { scope.cancel() }
            .onFailure { if (failure == null) failure = it else failure?.addSuppressed(it) }
        // The scope cancellation above already stopped the frame job, so only the reference is
        // dropped.
        frames = null
        runCatching { removeCard() }
            .onFailure { if (failure == null) failure = it else failure?.addSuppressed(it) }
        motion.reset()
        failure?.let { throw it }
    }

    private fun removeCard() {
        var failure: Throwable? = null
        // The fields are cleared before anything is closed, so any reentrant call sees no card.
        val leaseToClose = textLease
        val cardToRemove = card
        textLease = null
        card = null
        renderedEvent = null
        // The lease is closed before the view is removed, and a failure in either step does not
        // skip the other.
        leaseToClose
            ?.runCatching { close() }
            ?.onFailure { failure = it }
        cardToRemove?.let {
            runCatching { removeView(it) }.onFailure { removeFailure ->
                if (failure == null) failure = removeFailure
                else failure?.addSuppressed(removeFailure)
            }
        }
        failure?.let { throw it }
    }

    private fun applyMotion() {
        card?.apply {
            alpha = motion.alpha
            translationY = garravan.ui.unit.IntOffset(motion.offset).y.toFloat()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val view = card
        if (view == null) {
            // With no card the host asks for zero: an EXACTLY 300 spec still yields 300, while
            // AT_MOST yields 0.
            setMeasuredDimension(
                resolveSize(0, widthMeasureSpec),
                resolveSize(0, heightMeasureSpec),
            )
            return
        }
        view.measure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(view.measuredWidth, view.measuredHeight)
        // The measured height becomes the slide target, so a remeasure with a new height retargets
        // the motion and restarts frames.
        motion.target(view.measuredHeight, true)
        applyMotion()
        startFrames()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // The card always sits at the origin, and its vertical motion comes only from
        // translationY.
        card?.let { view -> view.layout(0, 0, view.measuredWidth, view.measuredHeight) }
        applyMotion()
    }
}
