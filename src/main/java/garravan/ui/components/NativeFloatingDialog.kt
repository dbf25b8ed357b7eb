/*
 * Shows content in a top-anchored, edge-to-edge dialog window and animates its exit, a slide up by
 * the full height plus a fade, and a separate predictive-back lift. A Choreographer frame callback
 * advances the visibility motion from elapsed frame time and writes it to the content view through
 * applyMotion. It reposts only while motion is unfinished, an exit is still undelivered, or a
 * predictive continuation exists. Frames run only while the root is attached and the host
 * lifecycle is at least STARTED. Every close path funnels into requestDismiss, the dismiss
 * callback runs once the exit ends or a predictive commit lands, and dismiss tears down all
 * registrations exactly once.
 */
package garravan.ui.components

import android.content.Context
import android.os.Build
import android.view.Choreographer
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.activity.BackEventCompat
import androidx.activity.ComponentDialog
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.findViewTreeViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.findViewTreeSavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import app.garravan.reverb.R
import garravan.ui.animation.core.AnimationVector1D
import garravan.ui.animation.core.AnimationVector2D
import garravan.ui.animation.core.FloatToVector
import garravan.ui.animation.core.IntOffsetToVector
import garravan.ui.animation.core.TargetBasedAnimation
import garravan.ui.animation.core.spring
import garravan.ui.animation.core.tween
import garravan.ui.graphics.Matrix
import garravan.ui.reverb.ReverbAboutContentView
import garravan.ui.reverb.ReverbTheme
import garravan.ui.unit.IntOffset
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * The current callback is the dismiss notification, run after the exit animation ends or on a
 * predictive commit. makeContent receives requestDismiss as its close action, so the content
 * closes through the same animated path. The root elevation is shadowDp times density, for example
 * 8 at density 2.5 gives 20 px.
 */
class NativeFloatingDialog(
    private val anchor: View,
    private val density: Float,
    current: () -> Unit,
    protection: NativeStatusBarProtection,
    private var shadowDp: Float,
    makeContent: (Context, NativeModalWindowRuntime, () -> Unit) -> ReverbTheme,
) : ComponentDialog(ContextThemeWrapper(anchor.context, R.style.FloatingDialogWindowTheme)) {
    /**
     * Invoked from two places: once by the frame callback when the exit finishes, and by
     * deliverPredictiveCommit.
     */
    private var currentOnDismiss = current
    /**
     * Long.MIN_VALUE marks the clock as unstarted; the next frame latches its own time as zero.
     * The offset runs from zero to zero, so it does not move until retargeted. The fade runs 0 to
     * 1 over 160 ms.
     */
    internal val visibilityMotion = NativeFloatingVisibilityMotion().apply {
        firstFrameNanos = Long.MIN_VALUE
        offset = TargetBasedAnimation(tween(220), IntOffsetToVector, IntOffset(0, 0), IntOffset(0, 0), null)
        fade = TargetBasedAnimation(tween(160), FloatToVector, 0f, 1f, null)
        offsetVelocity = AnimationVector2D(0f, 0f)
        alphaVelocity = AnimationVector1D(0f)
        translation = IntOffset(0, 0)
    }
    private val predictiveMotion = NativeFloatingPredictiveMotion(true)
    internal val runtime = NativeModalWindowRuntime(context)
    /**
     * Choreographer.getInstance returns the instance for the calling thread, so the dialog must be
     * built on a Looper thread, normally the main one.
     */
    internal val choreographer = Choreographer.getInstance()
    /**
     * When the anchor has no lifecycle owner this is null, and hostStarted then always reports
     * true.
     */
    private val hostLifecycle: Lifecycle? = anchor.findViewTreeLifecycleOwner()?.lifecycle
    private var disposed = false
    /**
     * Keeps at most one pending frame callback. The frame clears it, and requestFrame sets it
     * before posting.
     */
    internal var callbackPosted = false
    /**
     * True from back-gesture start until commit or cancel. Progress events are ignored outside a
     * session.
     */
    private var predictiveSession = false
    private var pressOutside = false
    /**
     * Ensures the exit path calls currentOnDismiss at most once.
     */
    private var exitDelivered = false
    /**
     * Created after runtime because it receives it; the content owner gets requestDismiss rather
     * than a raw dismiss.
     */
    private val contentOwner = makeContent(context, runtime, ::requestDismiss)
    /**
     * Starts transparent, so nothing shows until frames raise the alpha.
     */
    internal val content = (contentOwner.slot1 as ReverbAboutContentView).also { it.alpha = 0f }
    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        when (event) {
            // Frames stop while the host is stopped and resume on start. ON_DESTROY tears the
            // dialog down directly, without the exit animation.
            Lifecycle.Event.ON_START -> requestFrame()
            Lifecycle.Event.ON_STOP -> {
                choreographer.removeFrameCallback(frameCallback)
                callbackPosted = false
            }
            Lifecycle.Event.ON_DESTROY -> dismiss()
            else -> Unit
        }
    }

    /**
     * Built before init runs setContentView. After each measure it reports to this dialog, whose
     * visibility motion then starts from the content's measured height.
     */
    internal val root = FloatingWindowRoot(
        context,
        checkNotNull(window),
        content,
        protection,
        null,
        contentOwner.slot5 as () -> Any?,
        SheetRootLambda0(this, 10.toByte()),
    )
    internal val frameCallback = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            // Cleared first so the requestFrame at the end can post the next frame.
            callbackPosted = false
            // Returning here posts nothing. Frames resume from the attach listener or ON_START.
            if (disposed || !root.isAttachedToWindow || !hostStarted()) return
            val durationScale = Matrix.readCachedAnimatorDurationScale(context)
            with(visibilityMotion) {
                if (configured) {
                    if (firstFrameNanos == Long.MIN_VALUE) {
                        firstFrameNanos = frameTimeNanos
                    }
                    // A zero animator scale leaves the elapsed time unscaled; the specs then jump to their end.
                    var elapsedNanos = frameTimeNanos - firstFrameNanos
                    if (durationScale != 0f) {
                        // Scale 0.5 turns 100 ms of real time into 200 ms of play time, so the
                        // specs run twice as fast; scale 2 turns it into 50 ms.
                        elapsedNanos = (elapsedNanos.toDouble() / durationScale).roundToLong()
                    }
                    playTimeNanos = elapsedNanos
                    if (!offsetFinished) {
                        // Offset time counts from offsetStartNanos and never goes below zero. With
                        // a zero scale the full duration is used, so the value lands on the target
                        // in one frame.
                        val durationNanos = if (durationScale == 0f) {
                            offset.durationNanos
                        } else {
                            (playTimeNanos - offsetStartNanos).coerceAtLeast(0L)
                        }
                        translation = offset.getValueFromNanos(durationNanos)
                        offsetVelocity = offset.getVelocityVectorFromNanos(durationNanos)
                        offsetFinished = offset.isFinishedFromNanos(durationNanos)
                    }
                    if (!alphaFinished) {
                        val fade = checkNotNull(fade)
                        // alphaStartNanos is moved to the current play time when the exit fade is
                        // built, so that fade starts from its own zero.
                        val durationNanos = if (durationScale == 0f) {
                            fade.durationNanos
                        } else {
                            (playTimeNanos - alphaStartNanos).coerceAtLeast(0L)
                        }
                        alpha = fade.getValueFromNanos(durationNanos)
                        alphaVelocity = fade.getVelocityVectorFromNanos(durationNanos)
                        alphaFinished = fade.isFinishedFromNanos(durationNanos)
                    }
                }
            }
            // frame reports whether a predictive commit is ready to deliver. applyMotion runs
            // first so that frame is drawn.
            val deliverPredictiveCancellation = predictiveMotion.frame(durationScale, frameTimeNanos)
            applyMotion()
            // A predictive delivery takes precedence. The exit delivery then waits for a later
            // frame, where exitDelivered is still false.
            if (deliverPredictiveCancellation) {
                deliverPredictiveCommit()
            } else if (
                visibilityMotion.exiting && visibilityMotion.finished && !exitDelivered
            ) {
                // Set before the callback so a reentrant frame cannot deliver twice. GONE content
                // also makes every touch count as outside.
                exitDelivered = true
                content.visibility = View.GONE
                currentOnDismiss()
            }
            requestFrame()
        }
    }

    /**
     * Added after the plain back callback, so the dispatcher gives this one priority while it is
     * enabled. requestDismiss disables it, and later back presses then reach the plain callback,
     * whose requestDismiss returns early.
     */
    private val predictiveCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackStarted(backEvent: BackEventCompat) {
            if (!isEnabled || disposed) return
            predictiveSession = true
            predictiveMotion.started(backEvent.progress)
            applyMotion()
        }

        override fun handleOnBackProgressed(backEvent: BackEventCompat) {
            if (!isEnabled || disposed || !predictiveSession) return
            predictiveMotion.progressed(backEvent.progress)
            applyMotion()
        }

        override fun handleOnBackPressed() {
            if (!isEnabled || disposed) return
            // Three cases: an active gesture commits its session; a back press during a pending,
            // uncommitted cancellation continuation commits that continuation; otherwise a new
            // session starts from zero and commits at once.
            val committed =
                if (predictiveSession) {
                    predictiveMotion.committed()
                } else if (
                    predictiveMotion.animateCancellation &&
                    predictiveMotion.continuation != null &&
                    !predictiveMotion.committedContinuation
                ) {
                    predictiveMotion.committed()
                } else {
                    // A plain back press without a gesture runs a full predictive commit from zero.
                    predictiveMotion.disable()
                    predictiveMotion.started(0f)
                    predictiveMotion.committed()
                }
            predictiveSession = false
            // An immediate commit delivers now. Otherwise frames run until frame reports the
            // commit ready.
            if (committed) {
                applyMotion()
                deliverPredictiveCommit()
            } else {
                requestFrame()
            }
        }

        override fun handleOnBackCancelled() {
            if (!isEnabled || disposed) return
            predictiveSession = false
            // The cancellation is animated by later frames, so a frame is requested after the
            // first visual update.
            predictiveMotion.cancelled()
            applyMotion()
            requestFrame()
        }
    }

    init {
        val dialogWindow = checkNotNull(window)
        with(dialogWindow) {
            // requestFeature must precede setContentView, so all window setup comes first in init.
            requestFeature(Window.FEATURE_NO_TITLE)
            setBackgroundDrawableResource(android.R.color.transparent)
            // The window does not fit system windows. On R and later it also has no fitted inset
            // types or sides, so it spans under the bars and into the cutout.
            WindowCompat.setDecorFitsSystemWindows(this, false)
            setGravity(Gravity.TOP)
            addFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                    WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
            )
            val layoutParams = attributes.apply {
                type = WindowManager.LayoutParams.TYPE_APPLICATION
                layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    fitInsetsTypes = 0
                    fitInsetsSides = 0
                }
            }
            attributes = layoutParams
            // On S and later the window ignores the keyboard; earlier versions resize it.
            setSoftInputMode(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                } else {
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                },
            )
        }
        setTitle("")
        // Runs after the window exists and before content is shown, so the secure flag is in place
        // before the first draw.
        inheritSecurePolicy()
        root.layoutDirection = anchor.layoutDirection
        (contentOwner.slot3 as (View) -> Unit)(root)
        // The root casts a shadow from this elevation using the shared outline provider. On Q and
        // later the decor does not clip to its outline, so the shadow is not clipped.
        root.elevation = shadowDp * density
        root.outlineProvider = NativeWindowShadowOutline
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dialogWindow.decorView.clipToOutline = false
        }
        (dialogWindow.decorView as? ViewGroup)?.let { disableClippingUntil(it, root) }
        setContentView(root)
        WindowCompat.getInsetsController(dialogWindow, dialogWindow.decorView).apply {
            isAppearanceLightStatusBars = false
        }
        // Content that looks up lifecycle, view-model or saved-state owners from its views finds
        // the anchor's owners.
        root.setViewTreeLifecycleOwner(anchor.findViewTreeLifecycleOwner())
        root.setViewTreeViewModelStoreOwner(anchor.findViewTreeViewModelStoreOwner())
        root.setViewTreeSavedStateRegistryOwner(anchor.findViewTreeSavedStateRegistryOwner())
        // Full width, with the height wrapping the content, and placed at the top by the gravity
        // set above.
        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        // Outside touches that the framework routes to cancel() do nothing here. Outside dismissal
        // happens in onTouchEvent.
        setCanceledOnTouchOutside(true)
        onBackPressedDispatcher.addCallback(this) { requestDismiss() }
        onBackPressedDispatcher.addCallback(this, predictiveCallback)
        // Removed again in dismiss.
        hostLifecycle?.addObserver(lifecycleObserver)
        // Detaching drops the pending frame, and reattaching requests a new one when motion still
        // needs it.
        root.addOnAttachStateChangeListener(
            object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View) {
                    requestFrame()
                }

                override fun onViewDetachedFromWindow(view: View) {
                    choreographer.removeFrameCallback(frameCallback)
                    callbackPosted = false
                }
            },
        )
    }

    // Cancelling is ignored; closing goes through requestDismiss and the exit animation.
    override fun cancel() {
    }

    /**
     * Idempotent through disposed. The frame callback is removed before any release step, so no
     * frame runs during teardown.
     */
    override fun dismiss() {
        if (disposed) return
        disposed = true
        predictiveSession = false
        predictiveMotion.disable()
        choreographer.removeFrameCallback(frameCallback)
        callbackPosted = false
        // Every release step runs; the first failure is rethrown with later ones suppressed into it.
        var failure: Throwable? = null
        try {
            hostLifecycle?.removeObserver(lifecycleObserver)
        } catch (throwable: Throwable) {
            failure = throwable
        }
        try {
            // Removing the back callback keeps it from firing after disposal.
            predictiveCallback.remove()
        } catch (throwable: Throwable) {
            failure = failure?.also { if (throwable !== it) it.addSuppressed(throwable) } ?: throwable
        }
        // Calls the content owner's appearance function as a release step.
        try {
            (contentOwner.slot4 as () -> Unit)()
        } catch (throwable: Throwable) {
            failure = failure?.also { if (throwable !== it) it.addSuppressed(throwable) } ?: throwable
        }
        try {
            runtime.close()
        } catch (throwable: Throwable) {
            failure = failure?.also { if (throwable !== it) it.addSuppressed(throwable) } ?: throwable
        }
        try {
            // Runs even if earlier steps threw, so the window is always removed before any failure
            // is rethrown.
            super.dismiss()
        } catch (throwable: Throwable) {
            failure = failure?.also { if (throwable !== it) it.addSuppressed(throwable) } ?: throwable
        }
        failure?.let { throw it }
    }

    /**
     * Back, outside taps, Escape and the content all call this. Once disposed or already exiting
     * it does nothing, so only one exit ever starts.
     */
    internal fun requestDismiss() {
        if (
            disposed ||
            visibilityMotion.exiting
        ) return
        // Stops predictive handling so later back events cannot restart the lift during the exit.
        predictiveCallback.isEnabled = false
        predictiveSession = false
        predictiveMotion.disable()
        with(visibilityMotion) {
            if (!exiting) {
                // When entry motion had finished, the clock restarts: the next frame latches a new
                // zero, and the exit begins at play time zero. An unfinished entry keeps its
                // running clock.
                if (finished) {
                    firstFrameNanos = Long.MIN_VALUE
                    playTimeNanos = 0L
                    offsetStartNanos = 0L
                    alphaStartNanos = 0L
                }
                exiting = true
                // Without configuration only the exiting flag changes, and requestFrame then finds
                // no frame to post.
                if (configured) {
                    retargetOffset(
                        IntOffset(0, -fullHeight),
                        tween(durationMillis = 190),
                    )
                    // A fade still running is continued by a spring from the current alpha and
                    // velocity, so interrupting it has no jump; for example alpha 0.6 springs to
                    // 0. A finished fade instead uses a 140 ms tween.
                    val easing =
                        if (alphaFinished) {
                            tween<Float>(durationMillis = 140)
                        } else {
                            spring(visibilityThreshold = 0.01f)
                        }
                    fade =
                        TargetBasedAnimation(
                            animationSpec = easing,
                            typeConverter = FloatToVector,
                            initialValue = alpha,
                            targetValue = 0f,
                            initialVelocity = alphaVelocity,
                        )
                    alphaStartNanos = playTimeNanos
                    alphaFinished = false
                }
            }
        }
        applyMotion()
        requestFrame()
    }

    /**
     * Visibility translation and alpha are written first. The predictive lift uses progress
     * clamped to 0..1, or zero when inactive.
     */
    internal fun applyMotion() {
        val (x, y) = visibilityMotion.translation.x to visibilityMotion.translation.y
        content.translationX = x.toFloat()
        content.translationY = y.toFloat()
        content.alpha = visibilityMotion.alpha
        val cancellationProgress =
            if (predictiveMotion.active) {
                predictiveMotion.progress.coerceIn(0f, 1f)
            } else {
                0f
            }
        // The back gesture lifts and fades this view; when it is the content, on top of the visibility motion.
        val predictiveTarget = contentOwner.slot2 as View
        // For example, progress 0.5 on a 400 px view lifts it by 200 px and multiplies alpha by
        // 0.89. On the content this adds to the visibility motion; any other view gets absolute
        // values.
        if (predictiveTarget === content) {
            content.translationY -= predictiveTarget.height * cancellationProgress
            content.alpha *= 1f - cancellationProgress * 0.22f
            return
        }
        predictiveTarget.translationY = -predictiveTarget.height * cancellationProgress
        predictiveTarget.alpha = 1f - cancellationProgress * 0.22f
    }

    private fun deliverPredictiveCommit() {
        // The finally block clears active even if the callback throws. It then resets the lift
        // unless the callback already disposed the dialog.
        try {
            currentOnDismiss()
        } finally {
            predictiveMotion.active = false
            if (!disposed) applyMotion()
        }
    }

    internal fun requestFrame() {
        if (
            disposed ||
            callbackPosted ||
            !root.isAttachedToWindow ||
            !hostStarted()
        ) {
            return
        }
        // A frame is needed while a predictive continuation exists, or while configured motion is
        // unfinished or its exit is not yet delivered.
        val needsFrame =
            predictiveMotion.continuation != null ||
                (
                    visibilityMotion.configured &&
                        (
                            !visibilityMotion.finished ||
                                (visibilityMotion.exiting && !exitDelivered)
                        )
                )
        if (needsFrame) {
            callbackPosted = true
            choreographer.postFrameCallback(frameCallback)
        }
    }

    internal fun hostStarted() =
        hostLifecycle == null || hostLifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    private fun inheritSecurePolicy() {
        // Copies only FLAG_SECURE from the anchor's window. Using it as the setFlags mask sets or
        // clears just that bit, and anchor params that are not window params clear it.
        val secure = (anchor.rootView.layoutParams as? WindowManager.LayoutParams)?.flags
            ?.and(WindowManager.LayoutParams.FLAG_SECURE)
            ?: 0
        checkNotNull(window).setFlags(secure, WindowManager.LayoutParams.FLAG_SECURE)
    }

    // A press that starts and ends outside the content dismisses the dialog.
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Computed first so the default dialog handling runs for every event, inside or outside.
        val base = super.onTouchEvent(event)
        val contentView = root.content
        // The abs checks reject NaN and infinite coordinates. The content rectangle is offset by
        // the root's position, and GONE content counts as outside.
        val insideByContent =
            abs(event.x) <= Float.MAX_VALUE &&
                abs(event.y) <= Float.MAX_VALUE &&
                contentView.visibility != View.GONE &&
                run {
                    val left = root.left + contentView.left
                    val top = root.top + contentView.top
                    val right = left + contentView.width
                    val bottom = top + contentView.height
                    (
                        if (root.topPaintSpace > 0 || root.bottomPaintSpace > 0) {
                            event.y >= top && event.y < bottom
                        } else {
                            event.y.roundToInt() in top..bottom
                        }
                    ) &&
                        event.x.roundToInt() in left..right
                }
        // Inside events reset pressOutside, so a press that crosses the content edge never
        // dismisses.
        if (insideByContent) {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> pressOutside = false
            }
            return base
        }
        return when (event.actionMasked) {
            // The outside down is consumed so its matching up is seen here.
            MotionEvent.ACTION_DOWN -> {
                pressOutside = true
                true
            }

            MotionEvent.ACTION_UP -> {
                if (pressOutside) {
                    requestDismiss()
                    pressOutside = false
                    true
                } else {
                    base
                }
            }

            MotionEvent.ACTION_CANCEL -> {
                pressOutside = false
                base
            }

            else -> base
        }
    }

    override fun onKeyUp(
        keyCode: Int,
        event: KeyEvent,
    ): Boolean {
        // Only a tracked, uncancelled Escape key-up closes, through the animated path.
        if (event.isTracking && !event.isCanceled && keyCode == KeyEvent.KEYCODE_ESCAPE) {
            requestDismiss()
            return true
        }
        return super.onKeyUp(keyCode, event)
    }
}
