/*
 * Draws the home screen's capture blob and turns pointer, hover, focus and key input into a click
 * that calls onActivate. Callers set current and then call renderState, which pushes the state
 * into the renderer and the readout overlay; setEnvironment re-themes both and then re-renders. A
 * ViewClickController reports presses, which are gathered in a set and drive a short scale
 * animation that a frame loop applies. Attaching hands the renderer to the state's controller and
 * binds input; detaching and close undo that, and once closed the view never re-attaches its
 * input.
 */
package garravan.ui.reverb.home

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.view.KeyEvent
import android.view.MotionEvent

import app.garravan.reverb.AudioBlobController

import app.garravan.reverb.present

import kotlinx.coroutines.CoroutineScope

import garravan.ui.animation.AnimatedValue
import garravan.ui.animation.core.VectorConverter
import garravan.ui.animation.core.tween
import garravan.ui.animation.view.ViewFrameLoop
import garravan.ui.components.blob.NativeAudioBlobControlView
import garravan.ui.components.blob.NativeAudioBlobIcons
import garravan.ui.components.blob.NativeAudioBlobReadout
import garravan.ui.components.blob.audioBlobMaterialLuminance
import garravan.ui.graphics.Matrix
import garravan.ui.input.phase.NativeClickPhaseHost
import garravan.ui.input.phase.ViewClickPhaseEndpoint
import garravan.ui.interaction.view.NativeClickBinding
import garravan.ui.interaction.view.ViewClickController
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.reverb.ReverbIcon
import garravan.ui.reverb.ReverbIconDrawable

class ReverbHomeBlobControl(
    context: Context,
    environment: ReverbEnvironment,
    input: ReverbHomePointerInput,
    scope: CoroutineScope,
    internal var onActivate: () -> Unit,
) : NativeAudioBlobControlView(
    context = context,
    overlay = NativeAudioBlobReadout(
        context,
        density = environment.theme.density,
        fontResolver = environment.theme.fontResolver as techgnosis.ui.text.font.NativeFontResolver,
        style = environment.audioBlobStyle,
        icons = NativeAudioBlobIcons(
            active = ReverbIconDrawable(
                ReverbIcon.Check,
                environment.theme.density.density,
                environment.theme.palette.onSurface,
            ),
            inactive = ReverbIconDrawable(
                ReverbIcon.Pause,
                environment.theme.density.density,
                environment.theme.palette.onSurface,
            ),
            action = ReverbIconDrawable(
                ReverbIcon.Capture,
                environment.theme.density.density,
                environment.theme.palette.onSurface,
            ),
        ),
        descriptions = Matrix.homeBlobDescriptions(context),
    ),
    initialStyle = environment.audioBlobStyle,
    initialDensity = environment.theme.density.density,
),
    NativeClickPhaseHost,
    AutoCloseable {
    /**
     * Kept so later renders and close read the style last passed to setEnvironment, not the one
     * given at construction.
     */
    private var environment = environment
    var current: ReverbHomeBlobState? = null
    /**
     * The controller that currently holds this renderer, compared by identity so a re-attach with
     * the same state does not present it twice.
     */
    internal var attachedController: AudioBlobController? = null
    /**
     * One identity for every binding this view makes, so the click controller can tell its
     * bindings apart from other owners'.
     */
    private val ownerKey = Any()
    /**
     * Holds each press source once, so a repeated press-down from the same source is not counted
     * twice and removing an unknown one changes nothing.
     */
    private val presses = linkedSetOf<Any>()
    /**
     * Press scale: rests at 1 and eases over 100 ms toward the target set in updatePressed; its
     * own frame callback is empty because the frame loop applies it.
     */
    private val pressMotion = AnimatedValue(
        initialValue = 1f,
        typeConverter = Float.VectorConverter,
        spec = tween(100),
        onFrame = {},
    )
    /**
     * Keeps drawing frames only while the press animation moves and the view is open, reapplying
     * the transform on each one.
     */
    private val frames = ViewFrameLoop(
        view = this,
        scope = scope,
        running = { !closed && pressMotion.running },
        onFrame = { _, _ ->
            applyTransform()
        },
    )
    private val click: ViewClickController
    override val nativeClickEndpoint: ViewClickPhaseEndpoint
    internal var flip = ReverbHomeFlipFrame()
    internal var closed = false
    private var clickBinding: NativeClickBinding? = null
    /**
     * One shared lambda for every binding; performClick runs the listener set in init, which calls
     * onActivate.
     */
    private val performCurrentClick = {
        performClick()
        Unit
    }

    init {
        // The controller needs this view and the press callback, so the click endpoint can only be
        // built after it.
        click = ViewClickController(this, input, ::onPressChanged)
        nativeClickEndpoint = ViewClickPhaseEndpoint(click)
        isClickable = true
        isFocusable = true
        setOnClickListener { onActivate() }
    }

    fun renderState() {
        // With no state set, nothing is drawn or changed.
        val state = current ?: return
        updateRendererState(state)
        // INVISIBLE, not GONE, so the readout keeps its space until the capture state is known.
        overlay.setVisibility(if (state.captureStateKnown) VISIBLE else INVISIBLE)
        val overlay = overlay
        // Example: dimmed, capture and clicks enabled and not saving gives true; any save in
        // progress makes it false.
        val dimmedReady = state.dimmed && state.captureEnabled && state.clickableEnabled && !state.saving
        overlay.contentBound = true
        overlay.active = state.active
        overlay.filled = state.filled
        overlay.dimmedReady = dimmedReady
        overlay.primaryText = state.primaryText
        overlay.secondaryText = state.secondaryText
        overlay.setContentOpacity(1f)
        overlay.updateMaterialSupport()
        overlay.bindContent()
        applyTransform()
    }

    fun setEnvironment(environment: ReverbEnvironment) {
        this.environment = environment
        val audioBlobStyle = environment.audioBlobStyle
        val density = environment.theme.density
        style = audioBlobStyle
        this.density = density.density
        val overlay = overlay
        val fontResolver = environment.theme.fontResolver as techgnosis.ui.text.font.NativeFontResolver
        val descriptions = Matrix.homeBlobDescriptions(context)
        overlay.style = audioBlobStyle
        // Dark ink on light readout backgrounds, light ink on dark ones.
        overlay.dimmedReadyInk =
            if (audioBlobMaterialLuminance(audioBlobStyle.readoutBackground) >= 0.179) Color.BLACK else Color.WHITE
        overlay.textDensity = density
        overlay.descriptions = descriptions
        overlay.primary.setTypography(audioBlobStyle.primaryTextStyle, density, fontResolver)
        overlay.secondary.setTypography(audioBlobStyle.secondaryTextStyle, density, fontResolver)
        overlay.requestLayout()
        // Content is rebound only if renderState has already bound it once, so a re-theme before
        // the first render does no binding.
        if (overlay.contentBound) overlay.bindContent()
        renderState()
        requestLayout()
    }

    internal fun updateRendererState(state: ReverbHomeBlobState) {
        val style = environment.audioBlobStyle
        // The blob is drawn filled when capture is on or the state is filled; for example capture
        // off but filled still counts as visible.
        val visible = state.captureEnabled || state.filled
        renderer.updateState(
            active = state.active,
            filled = visible,
            running = state.saving,
            visualizerVisible = state.visualizerVisible,
            style = style,
            compactVisualizer = state.filled,
            compact = state.skipSilenceEnabled,
        )
        // Full opacity only when not dimmed, visible and not saving; any of those fails and both
        // the view and the readout material use 0.56.
        val alpha = if (!state.dimmed && visible && !state.saving) 1f else 0.56f
        overlay.updateMaterialGeometry(renderer, this.style.readoutBackground, alpha)
        this.alpha = alpha
    }

    private fun applyTransform() {
        val scale = pressMotion.value
        scaleX = scale
        // The flip frame squashes height only, so a flip looks like depth without changing width.
        scaleY = scale * flip.depthScale
        rotationY = flip.degrees
        pivotX = width * 0.5f
        pivotY = height * 0.5f
        // Scales with screen density; for example density 2 at 320 dpi gives 24 × 2 × 320 = 15360.
        cameraDistance = 24f * density * resources.displayMetrics.densityDpi
    }

    private fun updatePressed() {
        // Any held press shrinks the blob to 96%; releasing the last one returns it to full size.
        val target = if (presses.isEmpty()) 1f else 0.96f
        pressMotion.target(target, frames.durationScale)
        frames.request()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // After close the view stays inert even if it is attached again.
        if (closed) return
        click.attached = true
        // The renderer is presented only when the state's controller differs from the last one it
        // was given to.
        current?.controller?.let { controller ->
            if (attachedController !== controller) {
                controller.view = renderer
                renderer.present(controller.latestFrame)
                attachedController = controller
            }
        }
        bindInput()
        click.focusChanged(isFocused)
        frames.request()
    }

    override fun onDetachedFromWindow() {
        setFocusVisible(false)
        click.detached()
        clickBinding = null
        // Clears the controller's renderer only if it is still this one, so a view that took the
        // controller over is left alone.
        attachedController?.let { controller ->
            if (controller.view === renderer) controller.view = null
        }
        attachedController = null
        frames.cancel()
        super.onDetachedFromWindow()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        overlay.setDescriptions(Matrix.homeBlobDescriptions(context))
    }

    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
    ) {
        super.onLayout(changed, left, top, right, bottom)
        applyTransform()
    }

    override fun onFocusChanged(
        gainFocus: Boolean,
        direction: Int,
        previouslyFocusedRect: Rect?,
    ) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        if (!gainFocus) setFocusVisible(false)
        click.focusChanged(gainFocus)
    }

    override fun onHoverEvent(event: MotionEvent): Boolean {
        val changed = super.onHoverEvent(event)
        // Reports handled if either the base view or the click controller used the hover event.
        return click.hover(event) || changed
    }

    /**
     * Every touch goes to the click controller, which decides presses and clicks itself.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean = click.touch(event)

    override fun onKeyDown(
        keyCode: Int,
        event: KeyEvent,
    ): Boolean = if (Matrix.isNativeClickActivationKey(keyCode)) {
        // Both key down and key up of activation keys go to the click controller; other keys keep
        // the default handling.
        click.key(event)
    } else {
        super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(
        keyCode: Int,
        event: KeyEvent,
    ): Boolean = if (Matrix.isNativeClickActivationKey(keyCode)) {
        click.key(event)
    } else {
        super.onKeyUp(keyCode, event)
    }

    override fun close() {
        // Repeated calls do nothing after the first.
        if (closed) return
        closed = true
        current = null
        // Resets the renderer to a plain filled, inactive, not running look so no state-driven
        // visuals remain.
        renderer.updateState(
            active = false,
            filled = true,
            running = false,
            visualizerVisible = false,
            style = environment.audioBlobStyle,
            compactVisualizer = false,
            compact = false,
        )
        setFocusVisible(false)
        click.detached()
        clickBinding = null
        attachedController?.let { controller ->
            if (controller.view === renderer) controller.view = null
        }
        attachedController = null
        frames.cancel()
        // Dropping presses without updatePressed leaves the scale where it is, since the frame
        // loop has already stopped.
        presses.clear()
    }

    /**
     * A closed view shows no focus decoration.
     */
    override fun getFocusDecorationEnabled(): Boolean = !closed

    internal fun bindInput() {
        val state = current
        // Clicks are allowed only with a state that enables them and no save running; no state
        // means disabled.
        val enabled = state?.clickableEnabled == true &&
            !state.saving
        isEnabled = enabled
        isFocusable = enabled
        if (!enabled) setFocusVisible(false)
        // Rebinds only when enablement changes; detach clears the binding, so every attach binds
        // once more.
        if (clickBinding?.enabled == enabled) return
        val binding = NativeClickBinding(
            owner = ownerKey,
            enabled = enabled,
            onClick = performCurrentClick,
        )
        clickBinding = binding
        click.bind(binding)
    }

    // Tracks active presses so the blob shrinks while any of them is held.
    private fun onPressChanged(press: Any, pressed: Boolean) {
        if (pressed) presses.add(press) else presses.remove(press)
        updatePressed()
    }
}
