/*
 * Abstract ViewGroup that feeds touch, hover, activation-key and focus events into a
 * ReverbClickController, whose click ends in performClick and so in the stored action. bindClick
 * stores the action and registers a NativeClickBinding with the controller. Attaching to a window
 * re-binds with the current enabled state and action. Detaching drops the binding, so the next
 * attach creates a fresh one. Size changes remeasure the row indication and refresh the rounded
 * outline.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.graphics.Outline
import android.graphics.PointF
import android.graphics.Rect
import android.os.Build
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import app.garravan.reverb.NativeClickPhaseHost
import app.garravan.reverb.ReverbClickPhaseEndpoint
import garravan.ui.interaction.view.NativeClickEnvironment
import garravan.ui.graphics.Matrix
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

abstract class HomeClickable(
    context: Context,
    currentEnvironment: ReverbViewEnvironment,
    private val nativeRoot: () -> Any?,
    internal val radiusDp: Float?,
) : ViewGroup(context), NativeClickPhaseHost {
    /**
     * Read afresh by the touch-size and outline code, so replacing it takes effect there without
     * rebuilding the controller.
     */
    var currentEnvironment = currentEnvironment

    /**
     * The colour is taken from the constructor's environment, so later changes to
     * currentEnvironment do not recolour the indication.
     */
    internal val indication: ReverbRowIndication = ReverbRowIndication.install(
        this,
        currentEnvironment.palette.onSurface,
    ) { context.reverbAnimatorDurationScale() }
    private var clickBinding: NativeClickBinding? = null
    /**
     * Identity token, unique per instance, passed as ownerKey on every binding this view creates.
     */
    private val key = Any()
    /**
     * One lambda shared by all bindings; performClick reaches the click listener, which reads the
     * action field at click time.
     */
    private val performCurrentClick: () -> Unit = { performClick() }
    private val input = ReverbClickController(
        host = this,
        environment = object : NativeClickEnvironment {
            override val nativeInputRoot: View get() = nativeRoot() as View

            // 48 dp minimum target in both directions.
            override val minimumTouchWidthPx: Float get() = 48f * this@HomeClickable.currentEnvironment.textDensity.density

            // Same as the width, so the minimum target is square.
            override val minimumTouchHeightPx: Float get() = minimumTouchWidthPx

            override fun interestedParent(parentEvent: MotionEvent): Boolean = false

            // A down counts inside the bounds; a finger may also land anywhere in the minimum
            // target centred on a smaller view.
            override fun admitDown(event: MotionEvent): Boolean {
                // Only the first pointer's tool type decides whether the minimum-target
                // enlargement applies.
                val finger = event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER
                // Example at density 2 (96 px minimum): a 40x100 px view touched by a finger gets
                // halfWidth 48 and halfHeight 50, so a down at x=-20 is admitted (|-20-20|=40); a
                // mouse gets halfWidth 20 and must land within 0..40.
                val halfWidth = max(width.toFloat(), if (finger) minimumTouchWidthPx else 0f) / 2f
                val halfHeight = max(height.toFloat(), if (finger) minimumTouchHeightPx else 0f) / 2f
                return abs(event.x - width / 2f) <= halfWidth && abs(event.y - height / 2f) <= halfHeight
            }

            override fun longPressOwnershipChanged(isLongPressOwned: Boolean) = Unit
        },
        indication = ReverbRowIndicationSink(indication) { x: Float, y: Float, point: PointF -> point.set(x, y) },
    )

    /**
     * Exposes the same controller to the click-phase host.
     */
    override val nativeClickEndpoint = ReverbClickPhaseEndpoint(input)

    /**
     * Its return value is ignored; replaced by bindClick.
     */
    var action: () -> Any? = {}

    init {
        clipChildren = false
        clipToPadding = false
        isClickable = true
        isFocusable = true
        setOnClickListener { action() }
        clipToOutline = true
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                val currentRadiusDp = radiusDp
                // Without an explicit radius the outline is fully rounded; it never exceeds half the shorter side.
                val radius = (if (currentRadiusDp != null) {
                    currentRadiusDp * this@HomeClickable.currentEnvironment.textDensity.density
                } else {
                    // Example: null radius on 100x40 px gives 20; 16 dp at density 3 is 48, capped
                    // to 20.
                    min(width, height) / 2f
                }).coerceAtMost(min(width, height) / 2f)
                outline.setRoundRect(0, 0, width, height, radius)
            }
        }
        // isForceDarkAllowed exists only from API 29, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) HomeClickableForceDark.disableForceDark(this)
    }

    /**
     * Action and enabled state update on every call, but a new binding is made only when none
     * exists or its enabled flag differs; the old binding still calls performCurrentClick, which
     * picks up the new action.
     */
    fun bindClick(enabled: Boolean, action: () -> Any?) {
        this.action = action
        isEnabled = enabled
        isFocusable = enabled
        val binding = clickBinding
        // A null binding gives null here, which never equals enabled, so a binding is always
        // created.
        if (binding?.enabled == enabled) {
            return
        }
        clickBinding = NativeClickBinding(
            ownerKey = key,
            enabled = enabled,
            onClick = performCurrentClick,
        ).also(input::bind)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // clickBinding was cleared on detach, so this bindClick always registers a new binding.
        input.attached = true
        bindClick(isEnabled, action)
    }

    override fun onDetachedFromWindow() {
        // The controller is told first, before the binding is forgotten and the platform detach
        // runs.
        input.detached()
        clickBinding = null
        super.onDetachedFromWindow()
    }

    /**
     * All touch handling goes to the controller; the platform touch path is bypassed.
     */
    final override fun onTouchEvent(event: MotionEvent): Boolean = input.touch(event)

    final override fun onHoverEvent(event: MotionEvent): Boolean {
        // Both handlers always run; hover is reported handled if either handles it.
        val platform = super.onHoverEvent(event)
        return input.hover(event) || platform
    }

    /**
     * Only activation keys reach the controller; other keys keep platform behaviour.
     */
    final override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        if (Matrix.isNativeClickActivationKey(keyCode)) input.key(event) else super.onKeyDown(keyCode, event)

    final override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean =
        if (Matrix.isNativeClickActivationKey(keyCode)) input.key(event) else super.onKeyUp(keyCode, event)

    final override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        input.focusChanged(gainFocus)
    }

    final override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // invalidateOutline is needed so the corner radius is recomputed for the new size.
        indication.onMeasured(currentEnvironment.textDensity.density, w, h)
        invalidateOutline()
    }
}
