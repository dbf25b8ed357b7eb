/*
 * Shows the About panel as a full-width dialog pinned to the top of the screen, sliding it down
 * when it first shows and sliding and fading it up before it closes. The root's measure callback
 * sets up the entry motion from the measured height, and requestDismiss retargets the same motion
 * for the exit. A Choreographer frame callback advances both the visibility and predictive-back
 * motions, and applyMotion copies their values onto the content views. Frames stop while the host
 * lifecycle is below STARTED and resume on ON_START. dismiss() sets disposed, which makes any
 * later frame or back event return early.
 */
package app.garravan.reverb.nativeui

import android.content.pm.PackageManager
import android.graphics.Outline
import android.os.Build
import android.view.Choreographer
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.Window
import android.view.WindowManager
import androidx.activity.BackEventCompat
import androidx.activity.ComponentDialog
import androidx.activity.OnBackPressedCallback
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.findViewTreeViewModelStoreOwner
import androidx.savedstate.findViewTreeSavedStateRegistryOwner
import app.garravan.reverb.NativeActivityContentView
import app.garravan.reverb.R
import kotlin.math.roundToInt
import garravan.ui.animation.core.AnimationSpec
import garravan.ui.animation.core.TargetBasedAnimation
import garravan.ui.animation.core.VectorConverter
import garravan.ui.animation.core.spring
import garravan.ui.animation.core.tween
import garravan.ui.unit.IntOffset

internal class ReverbAboutDialog(
    anchor: NativeActivityContentView,
    appearance: AboutContentAppearance,
    kind: Int,
    private var currentOnDismiss: () -> Unit,
) : ComponentDialog(ContextThemeWrapper(anchor.context, R.style.FloatingDialogWindowTheme)) {
    val anchor: View = anchor
    private val visibilityMotion = ReverbAboutVisibilityMotion()
    private val predictiveMotion = ReverbAboutPredictiveMotion()
    private val runtime = NativeAboutWindowRuntime(context)
    private val choreographer = Choreographer.getInstance()
    /**
     * Null when the anchor has no view-tree lifecycle owner; hostStarted() then treats the host as
     * started.
     */
    private val hostLifecycle = anchor.findViewTreeLifecycleOwner()?.lifecycle
    private var disposed = false
    private var callbackPosted = false
    /**
     * Pauses the frame loop while the host is stopped and closes the dialog when the host is
     * destroyed. LifecycleRegistry replays events up to the current state inside addObserver, so
     * ON_START can arrive during init, before the root is attached.
     */
    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_START -> {
                runtime.started = true
                requestFrame()
            }
            Lifecycle.Event.ON_STOP -> {
                runtime.started = false
                choreographer.removeFrameCallback(frameCallback)
                callbackPosted = false
            }
            Lifecycle.Event.ON_DESTROY -> dismiss()
            else -> Unit
        }
    }
    private val content = ReverbAboutContentView(
        context,
        appearance,
        (if (Build.VERSION.SDK_INT >= 33) {
            // API 33 added the PackageInfoFlags overload; older levels use the deprecated
            // int-flags call. A null versionName becomes an empty string.
            context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0)
        }).versionName ?: "",
        this::requestDismiss,
        runtime,
        kind,
    ).apply {
        // Hidden until the first measure has configured the motion and applyMotion has run.
        alpha = 0f
    }

    // Runs once the content has been measured: sets up the slide-in from above the panel height.
    private val root = AboutWindowRoot(context, requireNotNull(window), content) {
        // The height is read after measuring, so the slide distance always equals the panel's own
        // height: a 600 px panel starts at y = -600 and moves to 0 over 220 ms.
        val measuredHeight = content.measuredHeight
        if (!visibilityMotion.configured) {
            visibilityMotion.configured = true
            visibilityMotion.fullHeight = measuredHeight
            visibilityMotion.translation = IntOffset(0, -measuredHeight)
            visibilityMotion.offset = TargetBasedAnimation(
                tween(220),
                IntOffset.VectorConverter,
                visibilityMotion.translation,
                IntOffset.Zero,
            )
            if (visibilityMotion.exiting) {
                // Dismissed before the first measure: settle hidden without animating.
                visibilityMotion.offset = TargetBasedAnimation(
                    tween(0),
                    IntOffset.VectorConverter,
                    visibilityMotion.translation,
                    visibilityMotion.translation,
                )
                visibilityMotion.fade = TargetBasedAnimation(
                    tween(0),
                    Float.VectorConverter,
                    0f,
                    0f,
                )
                visibilityMotion.offsetFinished = true
                visibilityMotion.alphaFinished = true
            }
        } else if (visibilityMotion.fullHeight != measuredHeight) {
            visibilityMotion.fullHeight = measuredHeight
            if (visibilityMotion.exiting) {
                visibilityMotion.retargetOffset(IntOffset(0, -measuredHeight), tween(190))
            }
        }
        applyMotion()
        requestFrame()
    }

    /**
     * Clearing callbackPosted first lets requestFrame post the next frame from inside this
     * callback.
     */
    private val frameCallback = Choreographer.FrameCallback { nanos ->
        callbackPosted = false
        if (disposed) return@FrameCallback
        val deliverAnimationEnd = visibilityMotion.frame(nanos)
        val deliverPredictiveCommit = predictiveMotion.frame(context.reverbAnimatorDurationScale(), nanos)
        val deliverExitCompletion = visibilityMotion.exiting &&
            visibilityMotion.finished &&
            !exitDelivered
        // Animation end is delivered before the new values are applied, and the exit check is
        // computed before either, so a frame that finishes the exit still renders once before the
        // dialog closes.
        if (deliverAnimationEnd) visibilityMotion.deliverAnimationEnd()
        applyMotion()
        if (deliverPredictiveCommit) deliverPredictiveCommit()
        if (deliverExitCompletion) {
            exitDelivered = true
            dismiss()
            // The host learns that About has closed, so its brand mark can open it again.
            currentOnDismiss()
            return@FrameCallback
        }
        // Reposts only while requestFrame finds work left.
        requestFrame()
    }

    /**
     * Starts enabled so back gestures reach it; a plain back press without a predictive session
     * falls through to the animated exit.
     */
    private val predictiveCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackStarted(backEvent: BackEventCompat) {
            // Gestures that start while the host is stopped or after disposal are ignored.
            if (disposed || !hostStarted()) return
            isEnabled = true
            predictiveSession = true
            predictiveMotion.active = true
            predictiveMotion.progress = backEvent.progress
            predictiveMotion.continuation = null
            predictiveMotion.commitCompleted = false
            applyMotion()
        }

        override fun handleOnBackProgressed(backEvent: BackEventCompat) {
            if (!predictiveMotion.active ||
                predictiveMotion.commitCompleted ||
                disposed ||
                !hostStarted()
            ) return
            predictiveMotion.progress = backEvent.progress
            applyMotion()
        }

        // After a commit has completed, cancellation keeps the committed state and only drops the
        // continuation.
        override fun handleOnBackCancelled() {
            if (!predictiveMotion.active) return
            predictiveMotion.continuation = null
            predictiveMotion.firstFrameNanos = Long.MIN_VALUE
            if (predictiveMotion.commitCompleted) return
            predictiveMotion.progress = 0f
            predictiveMotion.active = false
            applyMotion()
        }

        // Ends in one of three ways: a completed commit just unregisters, an active session
        // commits by handing off to the host, and anything else runs the animated exit.
        override fun handleOnBackPressed() {
            val canCommitPredictive = !disposed &&
                hostStarted() &&
                predictiveSession &&
                predictiveMotion.active
            predictiveSession = false
            predictiveMotion.continuation = null
            predictiveMotion.firstFrameNanos = Long.MIN_VALUE
            if (predictiveMotion.commitCompleted) {
                remove()
                return
            }
            if (canCommitPredictive) {
                predictiveMotion.commitCompleted = true
                remove()
                predictiveMotion.active = false
                predictiveMotion.progress = 0f
                deliverPredictiveCommit()
                return
            }
            predictiveMotion.progress = 0f
            predictiveMotion.active = false
            remove()
            requestDismiss()
        }
    }

    /**
     * requestFeature has to run before setContentView, so the window is configured first.
     */
    init {
        val window = requireNotNull(window)
        window.requestFeature(Window.FEATURE_NO_TITLE)
        window.setBackgroundDrawableResource(android.R.color.transparent)
        // Lays the window out edge to edge and into display cutouts. On API 30 and later,
        // fit-insets types and sides are cleared so the window does not inset itself.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        @Suppress("DEPRECATION")
        window.setGravity(Gravity.TOP)
        window.addFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
        )
        window.attributes = window.attributes.also { attributes ->
            attributes.type = WindowManager.LayoutParams.TYPE_APPLICATION
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                attributes.setFitInsetsTypes(0)
                attributes.setFitInsetsSides(0)
            }
        }
        @Suppress("DEPRECATION")
        window.setSoftInputMode(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
            } else {
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            }
        )
        setTitle("")
        inheritSecurePolicy()
        root.layoutDirection = anchor.layoutDirection
        // Each content view may be wired to only one dialog; a second owner fails here.
        check(content.accessibilityOwner == null) { "About content already has its native Window cursor" }
        val column = content.content
        column.header.close.nativeInputRoot = root
        column.repository.row.nativeInputRoot = root
        val surface = content.surface
        content.accessibilityOwner = AboutContentAccessibilityOwner(
            root,
            content,
            surface,
            surface.clipped,
            surface.viewport,
            column,
        )
        // Gives an elevation of 8 dp, for example 22 px at density 2.75, with a rectangular
        // outline so the shadow follows the root's bounds.
        root.elevation = appearance.density.density * 8f
        root.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRect(0, 0, view.width, view.height)
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ReverbAboutForceDark.disallow(root)
        }
        (window.decorView as? ViewGroup)?.let { ReverbAboutDialogKt.disableClippingUntil(it, root) }
        setContentView(root)
        // The dialog has its own window, so the host's lifecycle, view-model and saved-state
        // owners are attached to the root by hand, where view-tree lookups inside the content can
        // find them.
        root.setTag(R.id.view_tree_lifecycle_owner, anchor.findViewTreeLifecycleOwner())
        root.setTag(R.id.view_tree_view_model_store_owner, anchor.findViewTreeViewModelStoreOwner())
        root.setTag(R.id.view_tree_saved_state_registry_owner, anchor.findViewTreeSavedStateRegistryOwner())
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        setCanceledOnTouchOutside(true)
        // Reached only once the predictive callback is disabled or removed. It starts the exit and
        // ignores a repeat while an exit is running.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!disposed && hostStarted() && !visibilityMotion.exiting) {
                    requestDismiss()
                }
            }
        })
        onBackPressedDispatcher.addCallback(this, predictiveCallback)
        hostLifecycle?.addObserver(lifecycleObserver)
        root.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = Unit

            override fun onViewDetachedFromWindow(v: View) {
                // Closes a dialog whose root left the window because the host was destroyed.
                if (!disposed && hostLifecycle?.currentState == Lifecycle.State.DESTROYED) dismiss()
            }
        })
    }

    /**
     * A host without a lifecycle counts as always started.
     */
    fun hostStarted(): Boolean =
        hostLifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) ?: true

    private fun inheritSecurePolicy() {
        // Copies FLAG_SECURE from the anchor's window. Because FLAG_SECURE is the mask, the flag
        // is also cleared when the host lacks it.
        val secure = (anchor.rootView.layoutParams as? WindowManager.LayoutParams)?.flags
            ?.and(WindowManager.LayoutParams.FLAG_SECURE) ?: 0
        requireNotNull(window).setFlags(secure, WindowManager.LayoutParams.FLAG_SECURE)
    }

    private fun requestDismiss() {
        // Idempotent: once exiting, or after disposal, further requests do nothing.
        if (disposed || visibilityMotion.exiting) return
        predictiveCallback.isEnabled = false
        predictiveSession = false
        predictiveMotion.continuation = null
        predictiveMotion.firstFrameNanos = Long.MIN_VALUE
        if (!predictiveMotion.commitCompleted) {
            predictiveMotion.progress = 0f
            predictiveMotion.active = false
        }
        // A settled entry animation restarts its clock for the exit.
        if (visibilityMotion.finished) {
            visibilityMotion.firstFrameNanos = Long.MIN_VALUE
            visibilityMotion.playTimeNanos = 0L
            visibilityMotion.offsetStartNanos = 0L
            visibilityMotion.alphaStartNanos = 0L
        }
        visibilityMotion.exiting = true
        if (visibilityMotion.configured) {
            visibilityMotion.retargetOffset(IntOffset(0, -visibilityMotion.fullHeight), tween(190))
            // A fade that has settled uses a fixed 140 ms tween. A fade still in progress switches
            // to a spring that starts from its current alpha and velocity, so it reverses without
            // a jump.
            val fadeSpec: AnimationSpec<Float> = if (visibilityMotion.alphaFinished) {
                tween(140)
            } else {
                spring(visibilityThreshold = 0.01f)
            }
            visibilityMotion.fade = TargetBasedAnimation(
                fadeSpec,
                Float.VectorConverter,
                visibilityMotion.alpha,
                0f,
                visibilityMotion.alphaVelocity,
            )
            visibilityMotion.alphaStartNanos = visibilityMotion.playTimeNanos
            visibilityMotion.alphaFinished = false
        }
        applyMotion()
        requestFrame()
    }

    /**
     * Predictive progress is clamped to 0..1. At 0.5 on a 400 px target, the target moves up 200
     * px and its alpha becomes 0.89. The floor is 0.78 at full progress.
     */
    private fun applyMotion() {
        content.translationX = visibilityMotion.translation.x.toFloat()
        content.translationY = visibilityMotion.translation.y.toFloat()
        content.alpha = visibilityMotion.alpha
        val progress = if (predictiveMotion.active) {
            predictiveMotion.progress.coerceIn(0f, 1f)
        } else {
            0f
        }
        content.predictiveMotionTarget.apply {
            translationY = -(height * progress)
            alpha = 1f - (progress * 0.22f)
        }
    }

    /**
     * The host callback is called directly rather than through the exit animation. The finally
     * block resets the predictive state even if that callback throws.
     */
    private fun deliverPredictiveCommit() {
        try {
            currentOnDismiss()
        } finally {
            predictiveMotion.active = false
            if (!disposed) applyMotion()
        }
    }

    /**
     * Skips posting when a callback is already pending, the root is detached or the host is
     * stopped. It also skips when all motion has settled, unless an exit is waiting to be
     * delivered.
     */
    private fun requestFrame() {
        if (disposed || callbackPosted || !root.isAttachedToWindow || !hostStarted()) return
        val predictiveContinuing = predictiveMotion.continuation != null
        if (visibilityMotion.finished &&
            !predictiveContinuing &&
            !(visibilityMotion.exiting && !exitDelivered)
        ) return
        callbackPosted = true
        choreographer.postFrameCallback(frameCallback)
    }

    /**
     * Dialog cancel requests do nothing. Outside taps are turned into requestDismiss by
     * onTouchEvent instead.
     */
    override fun cancel() = Unit

    override fun dismiss() {
        // Set first, so that a frame or back event already in flight returns early.
        disposed = true
        choreographer.removeFrameCallback(frameCallback)
        callbackPosted = false
        hostLifecycle?.removeObserver(lifecycleObserver)
        predictiveCallback.remove()
        content.input.close()
        content.accessibilityOwner?.close()
        content.accessibilityOwner = null
        runtime.close()
        super.dismiss()
    }

    /**
     * Only events that reach the dialog's own touch handling arrive here. Panel bounds are the
     * root's position plus the panel's position, with inclusive edges. If a panel is 300 px tall
     * at top 0, y = 300 still counts as inside.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val handled = super.onTouchEvent(event)
        val panel = content
        if (event.x.isFinite() && event.y.isFinite() && panel.visibility != View.GONE) {
            val panelLeft = root.left + panel.left
            val panelTop = root.top + panel.top
            val panelRight = panelLeft + panel.width
            val panelBottom = panelTop + panel.height
            val x = event.x.roundToInt()
            val y = event.y.roundToInt()
            if (x in panelLeft..panelRight && y in panelTop..panelBottom) {
                if (event.actionMasked == MotionEvent.ACTION_DOWN ||
                    event.actionMasked == MotionEvent.ACTION_UP ||
                    event.actionMasked == MotionEvent.ACTION_CANCEL
                ) {
                    pressOutside = false
                }
                return handled
            }
        }
        return when (event.actionMasked) {
            // An outside press is consumed and remembered, and the matching outside release
            // dismisses. A press that starts outside but is released inside the panel clears the
            // flag instead.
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
                    handled
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                pressOutside = false
                handled
            }
            else -> handled
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Escape dismisses only on a tracked, uncancelled key-up, so a release without its
        // matching press does not close the dialog.
        if (event.isTracking &&
            !event.isCanceled &&
            keyCode == KeyEvent.KEYCODE_ESCAPE
        ) {
            requestDismiss()
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Written only from callbacks and touch handling. predictiveSession records that a back
     * gesture started here, and exitDelivered guards against delivering exit completion twice.
     */
    private var predictiveSession = false
    private var pressOutside = false
    private var exitDelivered = false
}
