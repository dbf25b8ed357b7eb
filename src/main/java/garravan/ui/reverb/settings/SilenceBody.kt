/*
 * Drives a silence calibration panel made of a curve view, a calibrate or cancel button with a
 * clearance dial, and an error line. Touches on the button go through a gesture tracker, which
 * calls the delegate to begin a hold, complete a tap, finish a hold or cancel. Dial changes push a
 * new config to the delegate. bind copies a new state and environment into every child and ends
 * with refreshControls, which the gesture also calls whenever its captured pointer changes. close
 * runs once and releases any captured pointer before closing the children.
 */
package garravan.ui.reverb.settings

import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

import androidx.core.view.ViewCompat

import app.garravan.reverb.SilenceCurveView
import app.garravan.reverb.sampledSilenceCurve
import app.garravan.reverb.nativeui.SettingsSilenceState

import kotlin.math.roundToInt

import garravan.ui.components.NativeArcDialRange
import garravan.ui.components.NativeArcValueDial
import garravan.ui.components.NativeExpansionContent
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.reverb.ReverbIcon
import garravan.ui.reverb.ReverbIconDrawable
import garravan.ui.reverb.ReverbTextSheet
import garravan.ui.text.NativeTypographyRole

internal class SilenceBody(
    context: Context,
    state: SettingsSilenceState,
    initialEnvironment: ReverbEnvironment,
    inputRoot: () -> Any?,
    private val labels: ReverbSilenceCalibrationLabels,
    range: NativeArcDialRange,
    private val graph: ReverbTextSheet,
    private val actions: ReverbSilenceSettingsView,
) : ReverbCalibrationBodyLayout(context, initialEnvironment), NativeExpansionContent {
    override var environment: ReverbEnvironment = initialEnvironment
    /**
     * Replaced on every bind, and read by all the can-checks below.
     */
    internal var state = state
    private val configuration = ViewConfiguration.get(context)
    /**
     * Density the current leading icon was built with, where 0 means there is no icon, so the
     * drawable is rebuilt only when this value changes.
     */
    private var cancelIconDensity = 0f
    private var closed = false
    override val calibrate =
        ReverbSettingsActionView(
                context = context,
                environment = initialEnvironment,
                interior = inputRoot,
                labels = listOf(labels.calibrate, labels.releaseToFinish, labels.cancel),
                valueText = { this.labels.sampling },
                onSelect = {
                    if (gesture.pointer == null) {
                        // Selection acts only while the gesture holds no pointer, and cancelling
                        // takes priority over starting a calibration.
                        if (canCancel()) actions.actions?.delegate?.cancel()
                        else if (canEdit() && this.state.calibrationAllowed)
                            actions.actions?.delegate?.calibrate()
                    }
                },
            )
            .apply { reserveStableIcon = true }
    override val fit =
        NativeArcValueDial(
            context = context,
            environment = initialEnvironment,
            range = range,
            contentDescription = labels.fitDescription,
            resetDescription = labels.fitReset,
            valueText = labels.formatFit,
            feedbackDescription = labels.describeFit,
            onValueChanged = { clearance ->
                if (canEdit())
                    actions.actions?.let { resolved ->
                        val current = resolved.appContext.config
                        // With sampled peaks, the curve is recomputed from the new clearance,
                        // maximumHz and those peaks; without them the existing points are kept,
                        // and clearanceDb is updated either way.
                        val curve =
                            resolved.appContext.sampledPeaks?.let {
                                sampledSilenceCurve(clearance, resolved.appContext.maximumHz, it)
                            } ?: current.points
                        resolved.delegate?.configChanged(
                            current.copy(points = curve, clearanceDb = clearance)
                        )
                    }
            },
        )
    /**
     * Declared after calibrate, whose onSelect lambda reads it, which works because that lambda
     * runs only after construction; target size and touch slop are read lazily on each use.
     */
    private val gesture =
        ReverbCalibrationGesture(
            canBegin = ::canBegin,
            beginHeld = { actions.actions?.delegate?.beginHeld() == true },
            completeTap = { actions.actions?.delegate?.completeTap() },
            finishHeld = { actions.actions?.delegate?.finishHeld() },
            cancel = { actions.actions?.delegate?.cancel() },
            capturedChanged = { refreshControls() },
            targetWidth = { calibrate.width },
            targetHeight = { calibrate.height },
            touchSlop = { configuration.scaledTouchSlop.toFloat() },
            clock = { SystemClock.uptimeMillis() },
        )
    override val pointerNode =
        object : ReverbCalibrationPointerNode {
            // Raw motion events go straight to the gesture tracker, whose return value reports
            // whether the event was consumed.
            override fun onPointerEvent(event: MotionEvent): Boolean =
                gesture.onTouchEvent(event)
        }

    init {
        // Fails with a cast exception if the sheet's dialog is not a SilenceCurveView.
        curve = graph.dialog as SilenceCurveView
        buttonRow = CalibrationButtonRow(this.context, calibrate, fit)
        addView(curve)
        addView(buttonRow)
        addView(error)
        // Binding once here makes the children reflect the initial state before the first external
        // bind.
        bind(state, environment)
    }

    override fun getView(): View = this

    fun canEdit(): Boolean = state.enabled && state.config.enabled && !state.calibrating

    /**
     * While the calibration is held, releasing finishes it, so cancelling is offered only for a
     * calibration that is running without a hold.
     */
    fun canCancel(): Boolean = state.calibrating && !state.holdingCalibration

    private fun canBegin(): Boolean = canEdit() && state.calibrationAllowed

    fun bind(state: SettingsSilenceState, environment: ReverbEnvironment) {
        this.state = state
        this.environment = environment
        val palette = environment.theme.palette
        graph.bind(
            palette =
                ReverbCalibrationGraphPalette(
                    background = palette.primary,
                    contour = palette.onSurface,
                    cutoff = palette.onSurfaceVariant,
                ),
            editable = canEdit(),
        )
        val editable = canEdit()
        fit.value = state.config.clearanceDb
        fit.environment = environment
        fit.isEnabled = editable
        fit.isFocusable = editable
        fit.colors.retarget(intArrayOf(palette.onSurfaceVariant, palette.primary))
        val valueLabel = fit.valueLabel
        environment.bindParagraphStyle(valueLabel, NativeTypographyRole.LABEL_LARGE, palette.onSurface)
        // The label and the state description both use the rounded value, so a clearance of -12.6
        // is shown and announced as -13.
        valueLabel.setText(fit.formatValue(fit.value.roundToInt()))
        valueLabel.alpha = if (editable) 1f else 0.5f
        // Ends any drag in progress so that a disabled dial cannot keep emitting changes.
        if (!editable) fit.cancelDrag()
        ViewCompat.setStateDescription(fit, fit.describeValue(fit.value.roundToInt()))
        fit.invalidate()
        refreshControls()
        // An unavailable reason is only shown while calibration is not allowed.
        val message =
            state.calibrationError
                ?: state.calibrationUnavailableReason?.takeIf { !state.calibrationAllowed }
        super.environment = environment
        environment.bindParagraphStyle(error, NativeTypographyRole.BODY_SMALL, palette.error)
        error.setText(message ?: "")
        // A calibration error always wins, and a blank or null message collapses the row instead
        // of leaving empty space.
        error.visibility = if (!message.isNullOrBlank()) View.VISIBLE else View.GONE
    }

    fun refreshControls() {
        if (closed) return
        val captured = gesture.pointer != null
        // A captured pointer keeps the button enabled through a hold even after calibrating
        // starts. For example, with calibrating and holding both true, canCancel is false, but
        // captured satisfies both bracketed terms.
        val sampling =
            canCancel() ||
                state.enabled &&
                    state.config.enabled &&
                    (state.calibrationAllowed || captured) &&
                    (!state.calibrating || captured)
        val held = state.holdingCalibration
        val density = if (canCancel()) environment.theme.density.density else 0f
        if (cancelIconDensity != density) {
            calibrate.leadingActionIcon =
                if (density > 0f)
                    ReverbIconDrawable(ReverbIcon.Close, density, environment.theme.palette.onSurface)
                else null
            cancelIconDensity = density
        }
        // Label priority is release-to-finish while held, then cancel, then calibrate.
        calibrate.bind(
            text = if (held) labels.releaseToFinish else if (canCancel()) labels.cancel else labels.calibrate,
            enabled = sampling,
            environment = environment,
        )
        // The extended accessibility description is offered only when a calibration can actually
        // begin.
        calibrate.actionDescription =
            if (canEdit() && state.calibrationAllowed) "${labels.calibrate}. ${labels.instructions}"
            else null
        calibrate.bindProgress(state.calibrationProgress, state.calibrating)
    }

    override fun onDetachedFromWindow() {
        // Detaching releases the pointer and clears the pending-release flags without closing the
        // children, so the view can be attached again.
        if (gesture.pointer != null) gesture.retire(false)
        gesture.awaitAllUp = false
        gesture.checkFinal = false
        super.onDetachedFromWindow()
    }

    override fun close() {
        // Repeated calls do nothing, and setting closed also stops refreshControls from touching
        // children that are being closed.
        if (closed) return
        closed = true
        try {
            if (gesture.pointer != null) gesture.retire(false)
            gesture.awaitAllUp = false
            gesture.checkFinal = false
        } finally {
            calibrate.close()
            fit.close()
            graph.close()
        }
    }
}
