/*
 * Shows an audio-reactive blob renderer filling the whole view, with a text overlay centered on
 * top, and turns touch, hover, focus and activation-key input into clicks that end in onActivate.
 * Each press adds a token to a set, and while any token is held the scale animates toward 0.96
 * over 100 ms. A frame loop advances that animation and reapplies the transform, which also takes
 * rotation and depth scale from a flip frame. updateRendererState copies state flags and palette
 * into the renderer and dims the view, and bindInput enables or disables clicking. Attaching
 * connects the state's controller to the renderer; detaching or close disconnects it and stops the
 * loop.
 */
package app.garravan.reverb.nativeui

import garravan.ui.interaction.view.NativeStateToken

import garravan.ui.interaction.view.NativePressToken

import garravan.ui.interaction.view.NativeClickIndication
import garravan.ui.interaction.view.NativeClickEnvironment

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewGroup
import app.garravan.reverb.AudioBlobController
import app.garravan.reverb.present
import garravan.ui.components.blob.AudioReactiveBlobView
import app.garravan.reverb.NativeClickPhaseHost
import app.garravan.reverb.R
import app.garravan.reverb.ReverbClickPhaseEndpoint
import kotlinx.coroutines.CoroutineScope
import garravan.ui.graphics.Matrix
import garravan.ui.animation.AnimatedValue
import garravan.ui.animation.core.AnimationVector1D
import garravan.ui.animation.core.FloatToVector
import garravan.ui.animation.core.tween
import garravan.ui.animation.view.ViewFrameLoop
import garravan.ui.text.font.FontFamily
import garravan.ui.text.font.FontWeight
import garravan.ui.unit.sp
import kotlin.math.roundToInt

class ReverbHomeBlobControl(
    context: Context,
    environment: ReverbViewEnvironment,
    blobInput: NativeClickEnvironment,
    scope: CoroutineScope,
    var onActivate: () -> Unit
) : ViewGroup(context), AutoCloseable, NativeClickPhaseHost {

    /**
     * Replaced by setEnvironment; applyTransform reads its text density for the camera distance.
     */
    internal var environment = environment

    /**
     * Null means there is no state: bindInput then disables input, and setEnvironment skips
     * refreshing the renderer and overlay.
     */
    internal var current: ReverbHomeBlobState? = null
    /**
     * Compared by identity in onAttachedToWindow, so reattaching with the same controller does not
     * bind it again.
     */
    internal var attachedController: AudioBlobController? = null
    /**
     * Supplies the rotation degrees, depth scale and pivot fraction that applyTransform reads.
     */
    internal var flip = ReverbHomeFlipFrame(0f, 0f, 15)
    internal val renderer = AudioReactiveBlobView(context)
    internal val overlay = BlobOverlay(context, environment)
    /**
     * Set only by close; it makes close run once and stops onAttachedToWindow from rebinding
     * afterwards.
     */
    internal var closed = false

    /** Identity key handed to every click binding of this control. */
    private val ownerKey = Any()
    /**
     * bindInput compares its enabled flag to skip rebinding; clearing it on detach or close forces
     * a fresh binding next time.
     */
    private var clickBinding: NativeClickBinding? = null
    /**
     * A set, so a repeated press of the same token counts once; the view looks pressed while the
     * set is non-empty.
     */
    private val presses = LinkedHashSet<NativePressToken>()
    private val pressMotion = AnimatedValue(
        initialValue = 1f,
        typeConverter = FloatToVector,
        animationSpec = tween(durationMillis = 100)
    ) { AnimationVector1D(0f) }
    /**
     * Each frame advances the press animation and reapplies the transform. The lambda stops the
     * loop once the press animation has settled.
     */
    private val frames = ViewFrameLoop(this, scope, { pressMotion.running }) { frameNanos, durationScale ->
        pressMotion.frame(durationScale, frameNanos)
        applyTransform()
    }
    /**
     * Kept as one lambda that every binding reuses; performClick runs the click listener, which
     * calls onActivate.
     */
    private val performCurrentClick: () -> Unit = { performClick() }
    private val click = ReverbClickController(
        host = this,
        environment = blobInput,
        indication = object : NativeClickIndication {
            // Hover and focus states are ignored; only presses change the appearance.
            override fun stateEnter(token: NativeStateToken) = Unit

            override fun stateExit(token: NativeStateToken) = Unit

            override fun press(token: NativePressToken) {
                presses += token
                updatePressed()
            }

            override fun release(token: NativePressToken) {
                presses -= token
                updatePressed()
            }

            // A cancel is handled like a release, so an aborted gesture still restores full scale.
            override fun cancel(token: NativePressToken) {
                presses -= token
                updatePressed()
            }
        }
    )

    override val nativeClickEndpoint = ReverbClickPhaseEndpoint(click)

    init {
        // Lets children draw outside the bounds and switches off force dark on Q and later, so the
        // system does not recolor the palette.
        clipChildren = false
        clipToPadding = false
        isClickable = true
        isFocusable = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isForceDarkAllowed = false
        }
        addView(renderer)
        addView(overlay)
        setOnClickListener { onActivate() }
    }

    /**
     * Reloads the overlay strings from resources and rebinds its state at its current alpha, then
     * reapplies the current state at full alpha and the transform; layout is requested because the
     * text may change size.
     */
    fun setEnvironment(nextEnvironment: ReverbViewEnvironment) {
        environment = nextEnvironment
        overlay.environment = nextEnvironment
        overlay.filledDescription = overlay.context.getString(R.string.buffer_filled)
        overlay.activeDescription = overlay.context.getString(R.string.tap_to_pause_buffer)
        overlay.readyDescription = overlay.context.getString(R.string.tap_to_start_buffer)
        overlay.bindTypography()
        overlay.state?.let { overlay.bind(it, overlay.alpha) }
        current?.let {
            updateRendererState(it)
            overlay.bind(it, 1f)
            applyTransform()
        }
        requestLayout()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (closed) return
        click.attached = true
        val next = current
        // Presenting the controller's latest frame right away means the renderer is not blank
        // until the next audio frame arrives.
        if (next != null && attachedController !== next.controller) {
            next.controller.view = renderer
            renderer.present(next.controller.latestFrame)
            attachedController = next.controller
        }
        bindInput()
        frames.request()
    }

    override fun onDetachedFromWindow() {
        click.detached()
        clickBinding = null
        // The controller's view is cleared only if it still points at this renderer, because
        // another view may have taken it over.
        attachedController?.let { controller ->
            if (controller.view === renderer) controller.view = null
        }
        attachedController = null
        frames.cancel()
        super.onDetachedFromWindow()
    }

    /**
     * The renderer fills the view and the overlay is centered: width 400 with overlay 250 gives
     * left = round(75.0) = 75. The transform is reapplied because pivotX depends on width.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        renderer.layout(0, 0, width, height)
        val overlayLeft = ((width - overlay.measuredWidth) / 2f).roundToInt()
        val overlayTop = ((height - overlay.measuredHeight) / 2f).roundToInt()
        overlay.layout(
            overlayLeft,
            overlayTop,
            overlayLeft + overlay.measuredWidth,
            overlayTop + overlay.measuredHeight
        )
        applyTransform()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The spec sizes are taken whatever the mode; the renderer gets exactly that size and the
        // overlay at most that size.
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
        renderer.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        )
        overlay.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST)
        )
    }

    override fun onTouchEvent(event: MotionEvent): Boolean = click.touch(event)

    override fun onHoverEvent(event: MotionEvent): Boolean {
        // Standard hover handling runs first, and the event counts as handled if either side
        // handled it.
        val handled = super.onHoverEvent(event)
        return click.hover(event) || handled
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        click.focusChanged(gainFocus)
    }

    /**
     * Only activation keys go to the click controller; all other keys get default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        if (Matrix.isNativeClickActivationKey(keyCode)) click.key(event) else super.onKeyDown(keyCode, event)

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean =
        if (Matrix.isNativeClickActivationKey(keyCode)) click.key(event) else super.onKeyUp(keyCode, event)

    override fun close() {
        if (closed) return
        closed = true
        click.detached()
        clickBinding = null
        attachedController?.let { controller ->
            if (controller.view === renderer) controller.view = null
        }
        attachedController = null
        frames.cancel()
        // Also clears the held presses, which detaching does not do.
        presses.clear()
    }

    internal fun bindInput() {
        val state = current
        // Saving disables input even when clickableEnabled is true.
        val enabled = state != null && state.clickableEnabled && !state.saving
        isEnabled = enabled
        isFocusable = enabled
        val existing = clickBinding
        // A new binding is created only when the enabled flag actually changes, or when there is
        // no binding.
        if (existing != null && existing.enabled == enabled) return
        val binding = NativeClickBinding(ownerKey, enabled, performCurrentClick)
        clickBinding = binding
        click.bind(binding)
    }

    private fun updatePressed() {
        // Each call retargets the animation and requests frames, so the loop runs until the scale
        // settles.
        pressMotion.target(if (presses.isEmpty()) 1f else 0.96f, frames.durationScale)
        frames.request()
    }

    internal fun applyTransform() {
        scaleX = pressMotion.value
        scaleY = pressMotion.value * flip.depthScale
        rotationY = flip.degrees
        pivotX = width * flip.pivotFractionX
        pivotY = height * 0.5f
        // Example: density 2 and densityDpi 320 give 2 × 24 × 320 = 15360.
        cameraDistance = environment.textDensity.density * 24f * resources.displayMetrics.densityDpi
    }

    internal fun updateRendererState(state: ReverbHomeBlobState) {
        val palette = environment.palette
        // For the renderer, a filled buffer counts as enabled even without capture, unlike the
        // click enabling in bindInput.
        val enabled = state.captureEnabled || state.filled
        val activeChanged = renderer.active != state.active
        val enabledChanged = renderer.enabledState != enabled
        val savingChanged = renderer.saving != state.saving
        val visibilityChanged = renderer.renderingVisible != state.visualizerVisible
        renderer.active = state.active
        renderer.enabledState = enabled
        renderer.saving = state.saving
        renderer.renderingVisible = state.visualizerVisible
        // Disabled gives .36, active and not saving gives 1, and every other case gives .38.
        renderer.targetLife = when {
            !enabled -> .36f
            state.active && !state.saving -> 1f
            else -> .38f
        }
        // setPalette reports whether the colors changed; the third color follows the filled flag.
        val renderChanged = renderer.renderer.setPalette(
            palette.primary,
            palette.tertiary,
            if (state.filled) palette.primaryContainer else palette.surfaceContainerHighest
        )
        // When inactive or saving, the audio targets and the last-signal timestamp are zeroed, so
        // stale levels do not keep animating.
        if (!state.active || state.saving) {
            renderer.targetActivity = 0f
            renderer.targetBands.fill(0f)
            renderer.lastAudioSignalNanos = 0L
        }
        if (activeChanged || enabledChanged || savingChanged || visibilityChanged) {
            // Drop any pending frame before the animation state is rebuilt.
            if (renderer.framePosted) {
                renderer.choreographer.removeFrameCallback(renderer.frameCallback)
                renderer.framePosted = false
            }
            renderer.ensureAnimationState()
        }
        // A palette change alone also triggers a redraw, without rebuilding the animation state.
        if (activeChanged || enabledChanged || savingChanged || visibilityChanged || renderChanged) renderer.invalidate()
        // Dimmed, disabled or saving drops the alpha to .56.
        alpha = if (state.dimmed || !enabled || state.saving) .56f else 1f
    }
}

/**
 * Monospace versions of the title and label roles: 18/22 sp for primary text and 14/18 sp for
 * secondary text.
 */
internal val blobPrimaryTextStyle = ReverbParagraphStyles.get(ReverbTextRole.TITLE_LARGE)
    .copy(fontSize = 18.sp, fontWeight = FontWeight.Medium, fontFamily = FontFamily.Monospace, lineHeight = 22.sp)

internal val blobSecondaryTextStyle = ReverbParagraphStyles.get(ReverbTextRole.LABEL_MEDIUM)
    .copy(fontSize = 14.sp, fontFamily = FontFamily.Monospace, lineHeight = 18.sp)
