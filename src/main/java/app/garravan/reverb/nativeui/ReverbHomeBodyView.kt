/*
 * Hosts the home screen body: a swipe surface holding the blob control and an optional loading
 * indicator, with the control cluster below it. `bind` works out the selected capture buffer's UI
 * state from the body state and pushes it into the blob and the controls. When nothing but the
 * flip frame changed, it only re-applies transforms. `onMeasure` computes the geometry that
 * `onLayout` reads, so layout uses whatever the last measure pass produced. Environment changes
 * and configuration changes set `contentDirty`, which forces the next `bind` to do a full rebuild.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.content.res.Configuration
import android.graphics.RectF
import android.os.Build
import android.view.View
import android.view.ViewGroup
import garravan.ui.reverb.home.ReverbHomeReadout
import app.garravan.reverb.CaptureBufferUiState
import app.garravan.reverb.R
import app.garravan.reverb.RecorderPreferences
import app.garravan.reverb.RetentionMode
import app.garravan.reverb.ReverbService
import app.garravan.reverb.formatShortFileSize
import app.garravan.reverb.isBufferActivelyRecording
import app.garravan.reverb.present
import kotlinx.coroutines.CoroutineScope
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn
import garravan.ui.runtime.MonotonicFrameClock
import garravan.ui.MotionDurationScale
import garravan.ui.reverb.home.ReverbHomeBodyState
import garravan.ui.reverb.home.ReverbHomeActions
import garravan.ui.interaction.view.NativeClickEnvironment

/**
 * Closing this view closes the blob control, after which `bind` fails its `check(!blob.closed)`.
 */
class ReverbHomeBodyView(
    context: Context,
    environment: ReverbViewEnvironment,
    nativeInputRoot: () -> View,
    blobInput: NativeClickEnvironment,
    private val animationScope: CoroutineScope,
    blobSurface: (ReverbHomeBlobControl) -> View,
    private val onBoundsChanged: (View, RectF, View) -> Unit,
) : ViewGroup(context), AutoCloseable {
    /**
     * Changing the environment refreshes the disabled label and clears the cached readout so it is
     * reformatted. If `bind` has already run, the stored inputs are re-bound; `contentDirty` is
     * true at that point, so the full path runs. Before the first `bind`, only the children
     * receive the new environment.
     */
    var environment: ReverbViewEnvironment = environment
        set(value) {
            contentDirty = true
            field = value
            disabledBufferLabel = context.getString(R.string.buffer_disabled)
            readoutCache.cached = null
            blob.setEnvironment(value)
            controls.setEnvironment(value)
            progress?.setColor(value.palette.primary)
            val body = state
            val handlers = actions
            if (body != null && handlers != null) bind(body, renderedBuffer, flip, handlers)
            requestLayout()
        }
    private var state: ReverbHomeBodyState? = null
    private var actions: ReverbHomeActions? = null
    private var renderedBuffer = ReverbService.BufferSlot.ONE_SHOT
    private var flip = ReverbHomeFlipFrame(0f, 0f, 15)
    private var renderedDisabled = false
    private var contentDirty = true
    /**
     * Reads `actions`, `renderedBuffer` and `renderedDisabled` when invoked rather than when
     * created, so this one lambda stays correct across binds. Tapping a disabled buffer opens its
     * settings instead of activating it.
     */
    private val activateRenderedBuffer: () -> Unit = {
        val handlers = actions
        if (renderedDisabled) handlers?.openBufferSettings?.invoke(renderedBuffer) else handlers?.activateBuffer?.invoke(renderedBuffer)
    }
    private val readoutCache = HomeReadoutCache()
    private var disabledBufferLabel = context.getString(R.string.buffer_disabled)
    private val blob = ReverbHomeBlobControl(context, environment, blobInput, animationScope) {}
    private val controls = ReverbHomeControls(context, environment, nativeInputRoot, animationScope)
    /**
     * The factory's result is cast to `ViewGroup`; any other view type throws here.
     */
    val swipeSurface: ViewGroup = blobSurface(blob) as ViewGroup
    private var progress: ReverbIncidentLoadingView? = null
    private val bodyBounds = RectF()
    /**
     * Starts from a 0×0 size and is replaced on every `onMeasure`.
     */
    private var geometry = reverbHomeGeometry(environment.textDensity.density, 0, 0)

    val blobInputView: View
        get() = blob

    /**
     * Clipping is turned off so children can draw outside their bounds. Adding `swipeSurface`
     * before `controls` makes the controls draw above it.
     */
    init {
        clipChildren = false
        clipToPadding = false
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            this.isForceDarkAllowed = false
        swipeSurface.addView(blob)
        addView(swipeSurface)
        addView(controls)
    }

    fun bind(
        body: ReverbHomeBodyState,
        selectedBuffer: ReverbService.BufferSlot,
        homeFlip: ReverbHomeFlipFrame,
        handlers: ReverbHomeActions,
    ) {
        val saving = body.saving
        val serviceStateHydrated = body.serviceStateHydrated
        val serviceConnected = body.serviceConnected
        val oneShotEnabled = body.oneShotEnabled
        val preparingRange = body.preparingRange
        val activeBuffer = body.activeBuffer
        val isRecording = body.listening
        // Comparisons use identity, so a new but equal body, slot or handlers object still counts
        // as changed and takes the full path. A stored `contentDirty` flag also forces the full
        // path.
        val geometryCurrent = contentDirty || state !== body || renderedBuffer !== selectedBuffer || actions !== handlers
        state = body
        renderedBuffer = selectedBuffer
        flip = homeFlip
        actions = handlers
        if (!geometryCurrent) {
            // Same content as last time: only push the new flip transform through.
            check(!blob.closed)
            blob.flip = homeFlip
            blob.current?.let(blob::updateRendererState)
            blob.overlay.setAlpha(1f.coerceIn(0f, 1f))
            blob.applyTransform()
            controls.buttons[0].flip = homeFlip
            controls.buttons[0].applyTransform()
            controls.buttons[1].flip = homeFlip
            controls.buttons[1].applyTransform()
            controls.buttons[2].flip = homeFlip
            controls.buttons[2].applyTransform()
            return
        }
        // Stays true until the last line of the full path clears it.
        contentDirty = true
        val selectedMetrics = if (selectedBuffer == ReverbService.BufferSlot.ONE_SHOT) body.oneShotMetrics else body.loopingMetrics
        val bufferDuration = selectedMetrics.seconds
        val enabled = if (selectedBuffer == ReverbService.BufferSlot.ONE_SHOT) oneShotEnabled else body.loopingEnabled
        val oneShotFull = body.oneShotFull
        // `DISABLED` wins over every other state, then `RECORDING`, then `FILLED`, which only a
        // one-shot slot can reach. For example, an enabled one-shot slot that is not recording and
        // has `oneShotFull` true becomes `FILLED`.
        val state = when {
            !enabled -> CaptureBufferUiState.DISABLED
            isBufferActivelyRecording(selectedBuffer, isRecording, activeBuffer) -> CaptureBufferUiState.RECORDING
            selectedBuffer == ReverbService.BufferSlot.ONE_SHOT && oneShotFull -> CaptureBufferUiState.FILLED
            else -> CaptureBufferUiState.READY
        }
        val activelyRecording = state == CaptureBufferUiState.RECORDING
        val disabled = state == CaptureBufferUiState.DISABLED
        renderedDisabled = disabled
        val bufferFilled = state == CaptureBufferUiState.FILLED
        val readyToStart = serviceConnected && serviceStateHydrated && !preparingRange
        // Only a `READY` or `RECORDING` buffer is activatable. With the service connected,
        // hydrated and not preparing, a `FILLED` buffer gives false here.
        // `activationReleaseActive` is then true only if the buffer is disabled, which lets a tap
        // open its settings.
        val activatable = (readyToStart && (serviceConnected && (state == CaptureBufferUiState.READY || activelyRecording)))
        val activationReleaseActive = readyToStart && !saving && (disabled || activatable)
        val retentionMode = body.retentionMode
        val selectedBytes = selectedMetrics.bytes
        val label = disabledBufferLabel
        // Comparing the raw bits of the float checks for exact equality, so any change in the
        // duration reformats the readout.
        val secondsBits = bufferDuration.toRawBits()
        val cachedReadout = readoutCache.cached
        // Reformat the readout only when one of its inputs changed.
        val readouts = if (cachedReadout == null || readoutCache.mode != retentionMode || readoutCache.disabled != disabled ||
            readoutCache.secondsBits != secondsBits || readoutCache.bytes != selectedBytes || readoutCache.disabledLabel != label
        ) {
            val readout = when {
                disabled -> ReverbHomeReadout(label, null)
                // With no retention mode, the primary line shows a dash and there is no secondary
                // line.
                retentionMode == null -> ReverbHomeReadout("\u2014", null)
                else -> {
                    // Negative durations clamp to zero and fractions are truncated, so 12.9
                    // seconds is formatted as 12.
                    val duration = RecorderPreferences.formatDurationInput(bufferDuration.coerceAtLeast(0f).toInt().coerceAtLeast(0))
                    val size = formatShortFileSize(selectedBytes.coerceAtLeast(0L))
                    // In `TIME` mode the duration is the primary line and the size the secondary;
                    // any other mode swaps them.
                    if (retentionMode == RetentionMode.TIME) ReverbHomeReadout(duration, size) else ReverbHomeReadout(size, duration)
                }
            }
            readoutCache.mode = retentionMode
            readoutCache.disabled = disabled
            readoutCache.secondsBits = secondsBits
            readoutCache.bytes = selectedBytes
            readoutCache.disabledLabel = label
            readoutCache.cached = readout
            readout
        } else {
            cachedReadout
        }
        val controller = if (selectedBuffer == ReverbService.BufferSlot.ONE_SHOT) body.oneShotController else body.loopingController
        // The seventh argument is true when the selected buffer is disabled, or when a buffer
        // other than the selected one is recording.
        val rendererState = ReverbHomeBlobState(controller, activelyRecording, body.saving, activatable, activationReleaseActive, bufferFilled, disabled || isRecording && activeBuffer != null && activeBuffer != selectedBuffer, readouts.primary, readouts.secondary, body.visualizerVisible)
        check(!blob.closed)
        blob.current = rendererState
        blob.flip = homeFlip
        blob.onActivate = activateRenderedBuffer
        val attachedController = blob.attachedController
        // The old controller's view is cleared only if it still points at this renderer, so an
        // attachment made elsewhere is left alone. The new controller's latest frame is presented
        // at once so the renderer does not wait for the next frame.
        if (attachedController !== controller) {
            // Move the renderer over to the newly selected buffer's controller.
            if (attachedController != null && attachedController.view === blob.renderer) {
                attachedController.view = null
            }
            controller.view = blob.renderer
            blob.renderer.present(controller.latestFrame)
            blob.attachedController = controller
        }
        blob.current?.let { current ->
            blob.updateRendererState(current)
            blob.overlay.bind(current, 1f)
            blob.applyTransform()
        }
        blob.bindInput()
        val loopingEnabled = body.loopingEnabled
        val hasBuffer = bufferDuration > 0f
        controls.currentActions = handlers
        controls.selectedBuffer = selectedBuffer
        // A full one-shot buffer shows the check icon, and its enabled argument becomes false.
        controls.oneShot.bind(
            controls.oneShotLabel,
            if (oneShotFull) ReverbIcon.Check else ReverbIcon.OneShot,
            selectedBuffer == ReverbService.BufferSlot.ONE_SHOT,
            isBufferActivelyRecording(ReverbService.BufferSlot.ONE_SHOT, isRecording, activeBuffer),
            oneShotEnabled && !oneShotFull,
            oneShotFull,
            true,
            controls.selectOneShot,
        )
        controls.looping.bind(
            controls.loopingLabel,
            ReverbIcon.Looping,
            selectedBuffer == ReverbService.BufferSlot.LOOPING,
            isBufferActivelyRecording(ReverbService.BufferSlot.LOOPING, isRecording, activeBuffer),
            loopingEnabled,
            false,
            true,
            controls.selectLooping,
        )
        // Export needs the service ready, no save in progress and a positive buffer duration.
        // Clearing additionally needs the buffer not to be recording. The library button depends
        // only on `saving` and uses `libraryFrame` instead of the home flip frame.
        val exportEnabled = readyToStart && !saving && hasBuffer
        controls.buttons[0].bind(exportEnabled, false, homeFlip, controls.exportFull)
        controls.buttons[1].bind(exportEnabled, false, homeFlip, controls.exportCustom)
        controls.buttons[2].bind(exportEnabled && !activelyRecording, true, homeFlip, controls.clearBuffer)
        controls.buttons[3].bind(!saving, false, controls.libraryFrame, controls.openLibrary)
        // The loading indicator is created lazily and added to the swipe surface the first time it
        // is needed. It is shown while the visualizer is visible and the service is either not yet
        // hydrated or preparing a range. Creating it requires a `MonotonicFrameClock` in
        // `animationScope`'s context, otherwise this throws. It is removed and dropped when no
        // longer needed.
        if (body.visualizerVisible && (!serviceStateHydrated || preparingRange)) {
            val loading = progress ?: ReverbIncidentLoadingView(
                context,
                environment.palette.primary,
                animationScope.coroutineContext[MonotonicFrameClock.Key] ?: error("Required value was null."),
                animationScope,
                { animationScope.coroutineContext[MotionDurationScale]?.scaleFactor ?: 1f },
                2f,
            ).also {
                progress = it
                swipeSurface.addView(it)
            }
            loading.contentDescription = context.getString(if (preparingRange) R.string.preparing_audio_selection else R.string.loading_audio_history)
        } else {
            progress?.let {
                swipeSurface.removeView(it)
                progress = null
            }
        }
        // Cleared only after the full rebuild, so the next `bind` with the same inputs takes the
        // flip-only path.
        contentDirty = false
    }

    override fun close() {
        blob.close()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Forces the next `bind` into a full rebuild even when its inputs are identical.
        contentDirty = true
    }

    /**
     * Relies on the `geometry` from the last `onMeasure`. The blob is a child of the swipe
     * surface, so it is centred in that surface's own coordinates. For example, a body width of
     * 300 and a blob width of 200 give a blob left of 50.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val content = geometry
        swipeSurface.layout(content.side, 0, content.side + content.bodyWidth, content.blobAreaHeight)
        val blobLeft = ((geometry.bodyWidth - blob.measuredWidth) / 2f).roundToInt()
        val blobTop = ((geometry.blobAreaHeight - blob.measuredHeight) / 2f).roundToInt()
        blob.layout(blobLeft, blobTop, blobLeft + blob.measuredWidth, blobTop + blob.measuredHeight)
        progress?.let { view ->
            val loadingLeft = ((geometry.bodyWidth - view.measuredWidth) / 2f).roundToInt()
            // The indicator's bottom edge sits 12 dp above the bottom of the blob area, clamped so
            // it never goes above the top of the area.
            val loadingBottom = geometry.blobAreaHeight - (12f * environment.textDensity.density).roundToInt().coerceAtMost(geometry.blobAreaHeight)
            view.layout(loadingLeft, loadingBottom - view.measuredHeight, loadingLeft + view.measuredWidth, loadingBottom)
        }
        // The control cluster sits directly below the blob area, centred horizontally within the
        // body and offset by `side`.
        val clusterLeft = (geometry.side + ((geometry.bodyWidth - controls.measuredWidth) / 2f)).roundToInt()
        controls.layout(clusterLeft, geometry.blobAreaHeight, clusterLeft + controls.measuredWidth, geometry.blobAreaHeight + controls.measuredHeight)
        bodyBounds.set(geometry.side.toFloat(), 0f, geometry.side + geometry.bodyWidth.toFloat(), height.toFloat())
        // Reports the body's horizontal span over the full view height, together with the blob,
        // after every layout pass.
        onBoundsChanged(this, bodyBounds, blob)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Takes the spec sizes whatever the spec mode is, so this view always measures to the size
        // it is offered.
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
        geometry = reverbHomeGeometry(environment.textDensity.density, width, height)
        controls.measure(
            MeasureSpec.makeMeasureSpec(geometry.clusterWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(geometry.clusterHeight, MeasureSpec.EXACTLY),
        )
        swipeSurface.measure(MeasureSpec.makeMeasureSpec(geometry.bodyWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(geometry.blobAreaHeight, MeasureSpec.EXACTLY))
        blob.measure(MeasureSpec.makeMeasureSpec(geometry.blobSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(geometry.blobSize, MeasureSpec.EXACTLY))
        progress?.let { view ->
            val size = (24f * environment.textDensity.density).roundToInt()
            val availableHeight = (geometry.blobAreaHeight - (12f * environment.textDensity.density).roundToInt()).coerceAtLeast(0)
            view.measure(
                MeasureSpec.makeMeasureSpec(size.coerceAtMost(geometry.bodyWidth), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(size.coerceAtMost(availableHeight), MeasureSpec.EXACTLY),
            )
        }
    }
}
