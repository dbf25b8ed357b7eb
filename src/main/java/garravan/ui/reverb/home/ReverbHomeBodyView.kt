/*
 * Builds the home screen body: a centered blob control inside a swipe surface, a cluster of buffer
 * selectors and action buttons below it, and, when needed, a loading spinner or a
 * connection-unavailable paragraph near the bottom of the blob area. bind is the entry point. It
 * takes a state snapshot, the buffer being shown, a flip frame and action callbacks, then derives
 * capture flags, reuses or rebuilds the readout through the shared cache, attaches the shown
 * buffer's controller to the blob renderer and rebinds every control. The contentDirty flag is
 * shared with setEnvironment and onConfigurationChanged; while it is clear and nothing changed,
 * bind only refreshes flip transforms. onMeasure computes the geometry that onLayout then places
 * children with, so layout relies on a prior measure pass.
 */
package garravan.ui.reverb.home

import android.content.Context
import android.content.res.Configuration
import android.graphics.RectF
import android.os.Build
import android.view.View
import android.view.ViewGroup
import app.garravan.reverb.NativeCaptureContentAction
import app.garravan.reverb.R
import app.garravan.reverb.ReverbService.BufferSlot
import app.garravan.reverb.present
import app.garravan.reverb.nativeui.HomeReadoutCacheBytes
import app.garravan.reverb.nativeui.HomeReadoutCacheSeconds
import app.garravan.reverb.nativeui.ReverbHomeBodyOwner
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import garravan.ui.MotionDurationScale
import garravan.ui.components.NativeCircularProgress
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.reverb.ReverbIcon
import garravan.ui.runtime.MonotonicFrameClock
import garravan.ui.text.NativeTypographyRole
import garravan.ui.text.view.ParagraphView

class ReverbHomeBodyView(context: Context,
                         environment: ReverbEnvironment,
                         captureContent: NativeCaptureContentAction,
                         input: HomeClickableInput,
                         private val animationScope: CoroutineScope,
                         private val readoutCache: ReverbHomeReadoutCache,
                         wrapBlob: (ReverbHomeBlobControl) -> ViewGroup,
                         private val onBoundsChanged: (View, RectF, View) -> Unit): ViewGroup(context), AutoCloseable {
    /**
     * Typed as Any so it can be compared with the showingBuffer passed to bind, which decides
     * whether one-shot or looping metrics, enabled flag and controller are used.
     */
    private val oneShot: Any = BufferSlot.ONE_SHOT
    /**
     * Invoked in bind with the shown buffer, its enabled flag, one-shot fullness, listening and
     * the active buffer to yield a ReverbHomeCaptureState.
     */
    private val resolveCaptureState = ReverbHomeBodyOwner

    private var environment = environment
    private var state: ReverbHomeBodyState? = null
    private var actions: ReverbHomeActions? = null
    /**
     * Starts as the one-shot slot before any bind; setEnvironment rebinds with whatever value was
     * stored last.
     */
    private var renderedBuffer: Any = oneShot
    private var renderedDisabled = false
    private var flip = ReverbHomeFlipFrame()
    /**
     * Starts true so the first bind always takes the full path; it is cleared only at the very end
     * of a full bind, so a bind that throws midway leaves it set.
     */
    private var contentDirty = true

    // Disabled buffers open their settings; other buffers become the active one.
    private val activateRenderedBuffer: () -> Unit = {
        val actions = actions
        if (renderedDisabled) {
            actions?.openBufferSettings?.invoke(renderedBuffer)
        } else {
            actions?.activateBuffer?.invoke(renderedBuffer)
        }
    }

    /**
     * The lookup is repeated in setEnvironment, and the value is part of the readout cache key, so
     * a changed string forces a new readout.
     */
    private var disabledBufferLabel: String = context.getString(R.string.buffer_disabled)

    /**
     * The blob reads the current selection through a reference to the input's
     * activeBufferSelection.
     */
    private val blob = ReverbHomeBlobControl(context, environment, input, animationScope, input::activeBufferSelection)
    private val controls = ReverbHomeControls(context, environment, captureContent, animationScope)
    /**
     * wrapBlob supplies the container; init adds the blob to it, and bind later adds the spinner
     * and unavailable text to it as well.
     */
    val swipeSurface: ViewGroup = wrapBlob(blob)
    private var progress: NativeCircularProgress? = null
    private var unavailable: ParagraphView? = null
    private val bodyBounds = RectF()
    /**
     * Zero-sized until the first onMeasure replaces it.
     */
    private var geometry = reverbHomeGeometry(0, 0, environment.theme.density.density, environment.theme.appearance.captureControls)

    init {
        // Clipping is off so transformed children are not cut at this view's or their parent's
        // edges.
        clipChildren = false
        clipToPadding = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        if (Build.VERSION.SDK_INT >= 29) {
            // Only available from API 29, hence the version check.
            forceHasOverlappingRendering(false)
        }
        swipeSurface.addView(blob)
        // Added before the controls, so the controls draw above the swipe surface where they
        // overlap.
        addView(swipeSurface)
        addView(controls)
    }

    fun bind(newState: ReverbHomeBodyState,
             showingBuffer: Any,
             newFlip: ReverbHomeFlipFrame,
             newActions: ReverbHomeActions) {
        val state = newState
        val visualizerVisible = state.visualizerVisible
        val activeBuffer = state.activeBuffer
        val saving = state.saving
        val oneShotFull = state.oneShotFull
        val oneShotEnabled = state.oneShotEnabled
        val preparingRange = state.preparingRange
        val listening = state.listening
        // State and actions are compared by reference, so an equal but newly allocated state still
        // takes the full path.
        val unchanged = !contentDirty && this.state === newState && renderedBuffer == showingBuffer && actions === newActions
        // Stored before the early return so setEnvironment and the activation callback always see
        // the latest values.
        this.state = newState
        renderedBuffer = showingBuffer
        flip = newFlip
        actions = newActions
        if (unchanged) {
            // Same content: only the flip transforms need refreshing.
            check(!blob.closed)
            blob.flip = newFlip
            blob.current?.let(blob::updateRendererState)
            blob.blobOverlay.setContentOpacity(1f)
            blob.applyBlobTransform()
            // Only the first three buttons follow the flip frame; the fourth uses libraryFrame and
            // is left alone here.
            val buttons = controls.buttons
            val action = buttons[0] as HomeAction
            action.flip = newFlip
            action.applyTransform()
            val action1 = buttons[1] as HomeAction
            action1.flip = newFlip
            action1.applyTransform()
            val action2 = buttons[2] as HomeAction
            action2.flip = newFlip
            action2.applyTransform()
            return
        }
        // Set again during the rebuild so the flag stays true if anything below throws.
        contentDirty = true

        val displayedIsOneShot = showingBuffer == oneShot
        val selectedMetrics = if (displayedIsOneShot) newState.oneShotMetrics else newState.loopingMetrics
        val seconds = selectedMetrics.seconds
        val selectedEnabled = if (displayedIsOneShot) oneShotEnabled else newState.loopingEnabled
        val captureState = resolveCaptureState(showingBuffer, selectedEnabled, oneShotFull, listening, newState.activeBuffer)
        val hydrated = newState.serviceStateHydrated
        // Until service state is hydrated, recording, disabled and filled all stay false whatever
        // the resolved capture state is.
        val recording = hydrated && captureState == ReverbHomeCaptureState.RECORDING
        val disabled = hydrated && captureState == ReverbHomeCaptureState.DISABLED
        renderedDisabled = disabled
        val filled = hydrated && captureState == ReverbHomeCaptureState.FILLED
        val availableControlsReady = newState.serviceConnected && hydrated && !preparingRange
        val exportFiledEnabled = availableControlsReady && (captureState == ReverbHomeCaptureState.READY || recording)
        // Example: connected, hydrated, not preparing, not saving and capture state DISABLED gives
        // exportFiledEnabled false but exportFullEnabled true.
        val exportFullEnabled = availableControlsReady && !saving && (disabled || exportFiledEnabled)
        // A null mode makes the readout fall back to the dash below.
        val mode = if (hydrated) newState.retentionMode else null
        val bytes = selectedMetrics.bytes
        val disabledLabel = disabledBufferLabel

        // Rebuild the readout only when one of its inputs changed.
        val secondsBits = seconds.toRawBits()
        var readout = readoutCache.cached
        if (readout == null || readoutCache.mode != mode || readoutCache.disabled != disabled
            || readoutCache.secondsBits != secondsBits || readoutCache.bytes != bytes
            || readoutCache.disabledLabel != disabledLabel) {
            // The cache decides which of time and size becomes primary for the given mode.
            val isTimePrimary = readoutCache.isTimePrimary
            readout = if (disabled) {
                ReverbHomeReadout(disabledLabel, null)
            } else if (mode == null) {
                ReverbHomeReadout("\u2014", null)
            } else {
                // Negative metrics are clamped to zero before formatting.
                val time = HomeReadoutCacheSeconds(seconds.coerceAtLeast(0f))
                val size = HomeReadoutCacheBytes(bytes.coerceAtLeast(0L))
                if (isTimePrimary(mode)) {
                    ReverbHomeReadout(time, size)
                } else {
                    ReverbHomeReadout(size, time)
                }
            }
            // Every input is stored together with the result, so the next bind can compare against
            // all of them.
            readoutCache.mode = mode
            readoutCache.disabled = disabled
            readoutCache.secondsBits = secondsBits
            readoutCache.bytes = bytes
            readoutCache.disabledLabel = disabledLabel
            readoutCache.cached = readout
        }

        val controller = if (displayedIsOneShot) newState.oneShotController else newState.loopingController
        // True when capture is listening on a buffer other than the one shown; it is folded with
        // disabled into one blob flag.
        val mismatchedLooping = listening && activeBuffer != null && activeBuffer != showingBuffer

        val blobState = ReverbHomeBlobState(controller, recording, newState.saving, exportFiledEnabled, exportFullEnabled, filled,
                                            disabled || mismatchedLooping, readout.primary, readout.secondary,
                                            newState.visualizerVisible, newState.skipSilenceEnabled, hydrated)
        check(!blob.closed)
        blob.current = blobState
        blob.flip = newFlip
        blob.onActivate = activateRenderedBuffer
        val attachedController = blob.attachedController
        // Identity check, so rebinding the same controller neither detaches nor re-presents it.
        if (attachedController !== controller) {
            if (attachedController != null) {
                val renderer = blob.renderer
                // The old controller is cleared only if it still points at this renderer, leaving
                // alone any renderer it was given elsewhere.
                if (attachedController.view === renderer) {
                    attachedController.view = null
                }
            }
            val renderer = blob.renderer
            controller.view = renderer
            renderer.present(controller.latestFrame)
            blob.attachedController = controller
        }
        // The state is rendered before input is rebound, both using the blobState assigned above.
        blob.renderState()
        blob.bindInput()

        val loopingEnabled = newState.loopingEnabled
        // Zero, negative or NaN seconds give false, which disables export and clear.
        val hasRetainedCaptureState = seconds > 0f
        val loopingSlot = controls.loopingSlot
        val oneShotSlot = controls.oneShotSlot
        val actionButtons = controls.buttons
        controls.currentActions = newActions
        controls.selectedBuffer = showingBuffer

        // Once hydrated and full, the one-shot chip shows a check and is disabled; before
        // hydration fullness is ignored.
        controls.oneShot.bind(
            label = controls.oneShotLabel,
            icon = if (hydrated && oneShotFull) {
                ReverbIcon.Check
            } else {
                ReverbIcon.OneShot
            },
            selection = showingBuffer == oneShotSlot,
            recording = hydrated && listening && activeBuffer == oneShotSlot,
            bufferEnabled = oneShotEnabled && (!hydrated || !oneShotFull),
            filled = hydrated && oneShotFull,
            stateKnown = hydrated,
            onClick = { controls.selectOneShot.invoke() },
        )
        // The looping chip is never rest-filled, and only the looping enabled flag gates it.
        controls.looping.bind(
            label = controls.loopingLabel,
            icon = ReverbIcon.Looping,
            selection = showingBuffer == loopingSlot,
            recording = hydrated && listening && activeBuffer == loopingSlot,
            bufferEnabled = loopingEnabled,
            filled = false,
            stateKnown = hydrated,
            onClick = { controls.selectLooping.invoke() },
        )

        (actionButtons[0] as HomeAction).bind(
            availableControlsReady && !saving && hasRetainedCaptureState,
            false,
            newFlip,
            controls.exportFull,
        )
        (actionButtons[1] as HomeAction).bind(
            availableControlsReady && !saving && hasRetainedCaptureState,
            false,
            newFlip,
            controls.exportCustom,
        )
        (actionButtons[2] as HomeAction).bind(
            availableControlsReady && !saving && hasRetainedCaptureState && !recording,
            true,
            newFlip,
            controls.clearBuffer,
        )
        (actionButtons[3] as HomeAction).bind(
            !saving,
            false,
            controls.libraryFrame,
            controls.openLibrary,
        )
        // The unavailable paragraph is created lazily on first need, and it is removed and dropped
        // as soon as the condition clears.
        val serviceBindingRejected = visualizerVisible && newState.serviceBindingRejected
        if (serviceBindingRejected) {
            val text = context.getString(R.string.recorder_connection_unavailable)
            if (unavailable == null) {
                unavailable = environment.paragraph(context, text, NativeTypographyRole.BODY_MEDIUM, environment.theme.palette.onSurfaceVariant).also(swipeSurface::addView)
            }
            // Reassigned on every bind, so the text follows the current resources after reuse.
            unavailable!!.text = text
        } else if (unavailable != null) {
            swipeSurface.removeView(unavailable)
            unavailable = null
        }
        // The rejected check means the spinner never appears together with the unavailable
        // paragraph.
        val visualizerLoading = visualizerVisible && !serviceBindingRejected && (!newState.serviceStateHydrated || preparingRange)
        if (visualizerLoading) {
            // requireNotNull throws if the scope has no MonotonicFrameClock; a missing
            // MotionDurationScale counts as 1f.
            val visibleProgress = progress ?: NativeCircularProgress(context, environment.theme.palette.primary, requireNotNull(animationScope.coroutineContext[MonotonicFrameClock]),
                                                                     animationScope, { animationScope.coroutineContext[MotionDurationScale]?.scaleFactor ?: 1f }, 2f).also { created ->
                created.bindSurfacePreset(environment.theme.palette.surfacePreset)
                progress = created
                swipeSurface.addView(created)
            }
            // The description tells a preparing range apart from a history load that is still
            // running.
            visibleProgress.contentDescription =
                context.getString(if (preparingRange) R.string.preparing_audio_selection else R.string.loading_audio_history)
        } else {
            // The spinner is removed and dropped so the next loading phase builds a new one.
            progress?.let {
                swipeSurface.removeView(it)
                progress = null
            }
        }
        contentDirty = false
    }

    /**
     * Closes only the blob; any later bind fails its closed check.
     */
    override fun close() {
        blob.close()
    }

    val blobInputView: View
        get() {
            return blob
        }

    /**
     * Marks content dirty and clears the cached readout so that colours, label and readout are all
     * rebuilt, then requests layout because dp sizes depend on the new density.
     */
    fun setEnvironment(newEnvironment: ReverbEnvironment) {
        val palette = newEnvironment.theme.palette
        contentDirty = true
        environment = newEnvironment
        disabledBufferLabel = context.getString(R.string.buffer_disabled)
        readoutCache.cached = null
        blob.setEnvironment(newEnvironment)
        controls.setEnvironment(newEnvironment)
        progress?.bindSurfacePreset(palette.surfacePreset)
        progress?.setColor(palette.primary)
        unavailable?.let {
            newEnvironment.bindParagraphStyle(it, NativeTypographyRole.BODY_MEDIUM, palette.onSurfaceVariant)
        }

        val state = state
        val actions = actions
        // Rebinds only after at least one bind has stored state and actions.
        if (state != null && actions != null) {
            bind(state, renderedBuffer, flip, actions)
        }
        requestLayout()
    }

    /**
     * Only marks content dirty; the next bind from outside does the rebuild.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        contentDirty = true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The spec sizes are used whatever the spec mode, so this view always fills what it is
        // offered.
        val measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(measuredWidth, measuredHeight)
        // Recomputed on every measure; onLayout reads the geometry stored here.
        geometry = reverbHomeGeometry(measuredWidth, measuredHeight, environment.theme.density.density, environment.theme.appearance.captureControls)
        controls.measure(View.MeasureSpec.makeMeasureSpec(geometry.clusterWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(geometry.clusterHeight, View.MeasureSpec.EXACTLY))
        swipeSurface.measure(View.MeasureSpec.makeMeasureSpec(geometry.bodyWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(geometry.blobAreaHeight, View.MeasureSpec.EXACTLY))
        blob.measure(View.MeasureSpec.makeMeasureSpec(geometry.blobSize, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(geometry.blobSize, View.MeasureSpec.EXACTLY))
        unavailable?.let {
            // The paragraph may be at most the body width and the blob area height less a 12dp
            // bottom gap, floored at zero.
            it.measure(View.MeasureSpec.makeMeasureSpec(geometry.bodyWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec((geometry.blobAreaHeight - dp(12)).coerceAtLeast(0), View.MeasureSpec.AT_MOST))
        }
        progress?.let {
            // Example at density 2: 48 px, but a 50 px blob area leaves 50 - 24 = 26, so both
            // sides become 26 px.
            val diameter = dp(24)
            it.measure(View.MeasureSpec.makeMeasureSpec(diameter.coerceAtMost(geometry.bodyWidth), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(diameter.coerceAtMost((geometry.blobAreaHeight - dp(12)).coerceAtLeast(0)), View.MeasureSpec.EXACTLY))
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Offset horizontally by the side margin; the blob, spinner and paragraph below are placed
        // in the swipe surface's coordinates.
        swipeSurface.layout(geometry.side, 0, geometry.side + geometry.bodyWidth, geometry.blobAreaHeight)
        // Example: bodyWidth 300 and blob width 200 give left 50.
        val blobLeft = ((geometry.bodyWidth - blob.measuredWidth) / 2f).roundToInt()
        val blobTop = ((geometry.blobAreaHeight - blob.measuredHeight) / 2f).roundToInt()
        blob.layout(blobLeft, blobTop, blobLeft + blob.measuredWidth, blobTop + blob.measuredHeight)
        progress?.let {
            val progressLeft = ((geometry.bodyWidth - it.measuredWidth) / 2f).roundToInt()
            // The spinner's bottom sits 12dp above the blob area's bottom, clamped so it never
            // goes above the top.
            val progressBottom = geometry.blobAreaHeight - dp(12).coerceAtMost(geometry.blobAreaHeight)
            it.layout(progressLeft, progressBottom - it.measuredHeight, progressLeft + it.measuredWidth, progressBottom)
        }
        unavailable?.let {
            val left = ((geometry.bodyWidth - it.measuredWidth) / 2f).roundToInt()
            val bottom = geometry.blobAreaHeight - dp(12).coerceAtMost(geometry.blobAreaHeight)
            it.layout(left, bottom - it.measuredHeight, left + it.measuredWidth, bottom)
        }
        // Centered on the full width rather than the body, and placed directly under the blob
        // area.
        val clusterLeft = ((width - controls.measuredWidth) / 2f).roundToInt()
        controls.layout(clusterLeft, geometry.blobAreaHeight, clusterLeft + controls.measuredWidth, geometry.blobAreaHeight + controls.measuredHeight)
        // Spans the whole height but only the body's horizontal range, and is reported on every
        // layout pass.
        bodyBounds.set(geometry.side.toFloat(), 0f, (geometry.side + geometry.bodyWidth).toFloat(), height.toFloat())
        onBoundsChanged(this, bodyBounds, blob)
    }

    /**
     * Converts dp to pixels with the current density, rounding to nearest: 12 at density 2.625
     * gives 31.5, rounded to 32.
     */
    fun dp(value: Int): Int {
        return (value * environment.theme.density.density).roundToInt()
    }
}
