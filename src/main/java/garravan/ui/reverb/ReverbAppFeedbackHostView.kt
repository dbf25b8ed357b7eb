/*
 * Hosts at most one feedback card and sizes itself to it, or to the smallest size the measure spec
 * allows when there is no card. The card's alpha and vertical translation come from a shared
 * motion object. Measuring retargets that motion to the card's height and starts frame coroutines
 * on a private child scope. Allowing visibility posts a render task once to the main looper.
 * Disallowing it stops the frames, resets the motion and drops the card. close() tears all of this
 * down, and later calls do nothing.
 */
package garravan.ui.reverb

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup

import app.garravan.reverb.NativeActivityContentView

import garravan.ui.animation.core.AnimationVector1D
import garravan.ui.animation.core.AnimationVector2D
import garravan.ui.common.MergedLambda0
import garravan.ui.input.phase.NativeWindowPointerCoordinates
import garravan.ui.runtime.MonotonicFrameClock
import garravan.ui.runtime.withFrameNanos
import garravan.ui.text.view.ParagraphView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

internal abstract class ReverbAppFeedbackHostView(
    context: Context,
    environment: ReverbEnvironment,
    val root: NativeActivityContentView,
    scope: CoroutineScope,
    private val bindTextAccessibility: () -> Unit,
) : ViewGroup(context), AutoCloseable {
    internal var environment = environment
    /**
     * The new Job's parent is the outer scope's Job, so cancelling the outer scope also cancels
     * this one, but close() can cancel this scope without touching the outer one.
     */
    internal val scope = CoroutineScope(scope.coroutineContext + Job(scope.coroutineContext[Job]))
    private val main = Handler(Looper.getMainLooper())
    /**
     * Starts with both animations finished, zero velocities and zero offset, so nothing runs until
     * a card is measured and the motion is retargeted.
     */
    internal val motion = NativeFeedbackVisibilityMotion().apply {
        firstFrame = Long.MIN_VALUE
        alphaVelocity = AnimationVector1D(0f)
        offsetVelocity = AnimationVector2D(0f, 0f)
        fadeFinished = true
        slideFinished = true
        offset = 0L
    }
    internal var visibleAllowed = false
    private var renderedEvent: ReverbFeedbackMessage? = null
    private var pendingEvent: ReverbFeedbackMessage? = null
    internal var card: BufferPill? = null
    private var textLease: AutoCloseable? = null
    private var frames: Job? = null
    private var renderPosted = false
    internal var closed = false
    internal val coordinates = NativeWindowPointerCoordinates { this }
    private val render = RootHitLayout(this)
    internal val hitLayout = AboutInputGeometryRootHit1(this, 5.toByte())

    init {
        // Fails at construction if the scope has no MonotonicFrameClock, since withFrameNanos in
        // startFrames cannot run without one.
        requireNotNull(this.scope.coroutineContext[MonotonicFrameClock.Key])
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        // Clipping is off so the card can still draw when its translation moves it outside this
        // view's bounds.
        clipChildren = false
        clipToPadding = false
        if (Build.VERSION.SDK_INT >= 29) isForceDarkAllowed = false
    }

    /**
     * With no card, resolveSize(0, spec) yields 0, or the full size for an EXACTLY spec, such as
     * 300 for EXACTLY 300. With a card, the host takes the card's measured size, and every measure
     * pass retargets the motion to that height.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val bubble = card
        if (bubble == null) {
            setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec))
            return
        }
        bubble.measure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(bubble.measuredWidth, bubble.measuredHeight)
        motion.target(bubble.measuredHeight, true)
        applyMotion()
        startFrames()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val bubble = card
        // The card is always placed at the origin; any movement comes only from translationY set
        // in applyMotion.
        if (bubble != null) bubble.layout(0, 0, bubble.measuredWidth, bubble.measuredHeight)
        applyMotion()
    }

    /**
     * Repeated calls with the same value return early. A true value posts the render task at most
     * once until renderPosted is cleared, and never after close.
     */
    fun setVisibilityAllowed(value: Boolean) {
        if (visibleAllowed == value) return
        visibleAllowed = value
        if (!value) {
            frames?.cancel()
            frames = null
            renderPosted = false
            motion.reset()
            removeCard()
            requestLayout()
        } else if (!closed && !renderPosted) {
            renderPosted = true
            main.post(render)
        }
    }

    /**
     * Each teardown step runs even if an earlier one throws. The first failure is kept, later ones
     * are added as suppressed, and it is rethrown at the end. The render callback is removed first
     * so a pending post cannot run after close.
     */
    override fun close() {
        if (closed) return
        closed = true
        var failure: Throwable? = null
        runCatching { main.removeCallbacks(render) }.onFailure { failure = it }
        renderPosted = false
        runCatching { scope.cancel() }.onFailure { if (failure == null) failure = it else failure!!.addSuppressed(it) }
        frames = null
        runCatching { removeCard() }.onFailure { if (failure == null) failure = it else failure!!.addSuppressed(it) }
        motion.reset()
        failure?.let { throw it }
    }

    /**
     * Null when there is no card or it has no label; a label of any other type makes the cast
     * throw.
     */
    internal val feedbackText: ParagraphView? get() = (card?.label as AboutErrorCard?)?.text

    internal fun applyMotion() {
        val bubble = card ?: return
        // Example: lower 32 bits of 0x28 give translationY 40f, and 0xFFFFFFF6 becomes -10f
        // because toInt reads the bits as signed.
        bubble.alpha = motion.alpha
        // The lower 32 bits of the packed offset hold the vertical translation.
        bubble.translationY = (motion.offset and 0xffffffffL).toInt().toFloat()
    }

    /**
     * The fields are cleared before anything is closed, so the host holds no card state even if
     * closing the lease or removing the view throws. The lease is closed before the view is
     * removed.
     */
    private fun removeCard() {
        val lease = textLease
        val bubble = card
        textLease = null
        card = null
        renderedEvent = null
        var failure: Throwable? = null
        if (lease != null) runCatching(lease::close).onFailure { failure = it }
        if (bubble != null) runCatching { removeView(bubble) }.onFailure { if (failure == null) failure = it else failure!!.addSuppressed(it) }
        failure?.let { throw it }
    }

    private fun startFrames() {
        // Frames run only while the host is open, visibility is allowed and the motion reports it
        // is running.
        if (closed || !visibleAllowed || !motion.running) return
        val active = frames
        if (active == null || !active.isActive) {
            // Each launch waits for one frame from the scope's clock and hands its time to the
            // frame step (MergedLambda0 case 28); a live job is reused rather than duplicated.
            frames = scope.launch { withFrameNanos { frameTimeNanos -> MergedLambda0(this@ReverbAppFeedbackHostView, 28.toByte()).invoke(frameTimeNanos) } }
        }
    }
}

/**
 * Requests layout on the host only while it is attached to a window; otherwise running it does
 * nothing.
 */
private class RootHitLayout(private val owner: ReverbAppFeedbackHostView) : Runnable {
    override fun run() { if (owner.isAttachedToWindow) owner.requestLayout() }
}
