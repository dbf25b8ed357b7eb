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

import app.garravan.reverb.NativeDragPointerEvent
import app.garravan.reverb.NativePointerPass
import app.garravan.reverb.SilenceCurveView
import app.garravan.reverb.sampledSilenceCurve
import app.garravan.reverb.nativeui.SettingsSilenceActions
import app.garravan.reverb.nativeui.SettingsSilenceState

import kotlin.math.roundToInt

import garravan.ui.components.NativeArcDialRange
import garravan.ui.components.NativeArcValueDial
import garravan.ui.components.NativeExpansionContent
import garravan.ui.input.phase.NativeViewPhasePointerNode
import garravan.ui.reverb.AboutRepositoryRowExternalSyntheticLambda1
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.reverb.ReverbIcon
import garravan.ui.reverb.ReverbIconDrawable
import garravan.ui.reverb.ReverbTextSheet
import garravan.ui.reverb.ReverbTextSheetCloseCallback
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
    /**
     * The actions' delegate, read afresh on each use; null once the settings view drops its
     * actions.
     */
    private val delegate: SettingsSilenceActions?
        get() = actions.actions?.delegate as SettingsSilenceActions?
    // No icon and a progress surface; the three labels keep the button's size stable.
    val calibrate: ReverbSettingsActionView =
        ReverbSettingsActionView(
                context,
                initialEnvironment,
                inputRoot,
                null,
                listOf(labels.calibrate, labels.releaseToFinish, labels.cancel),
                { this.labels.sampling },
                {
                    if (gesture.pointer == null) {
                        // Selection acts only while the gesture holds no pointer, and cancelling
                        // takes priority over starting a calibration.
                        if (canCancel()) delegate?.cancel()
                        else if (canEdit() && this.state.calibrationAllowed)
                            delegate?.calibrate()
                    }
                },
                0,
            )
            .apply { reserveStableIcon = true }
    // Case 22 reads the silence_fit_reset string as the reset action's label.
    val fit =
        NativeArcValueDial(
            context,
            initialEnvironment,
            range,
            labels.fitDescription,
            AboutRepositoryRowExternalSyntheticLambda1(context, 22.toByte()),
            { value: Int -> labels.formatFit(value.toFloat()) },
            labels.describeFit,
            { clearance: Float ->
                if (canEdit())
                    actions.actions?.let { resolved ->
                        val silence = resolved.appContext as SettingsSilenceState
                        val current = silence.config
                        // With sampled peaks, the curve is recomputed from the new clearance,
                        // maximumHz and those peaks; without them the existing points are kept,
                        // and clearanceDb is updated either way.
                        val curve =
                            silence.sampledPeaks?.let {
                                sampledSilenceCurve(clearance, silence.maximumHz, it)
                            } ?: current.points
                        (resolved.delegate as SettingsSilenceActions?)?.configChanged(
                            current.copy(points = curve, clearanceDb = clearance)
                        )
                    }
            },
        )
    /**
     * Declared after calibrate, whose onSelect lambda reads it, which works because that lambda
     * runs only after construction; target size and touch slop are read lazily on each use.
     */
    private val gesture: ReverbCalibrationGesture =
        ReverbCalibrationGesture(
            // Kind 19 stands for canBegin: the body can edit and calibration is allowed.
            ReverbTextSheetCloseCallback(0, this, SilenceBody::class.java, "canBegin", "canBegin()Z", 0, 19.toByte()),
            { delegate?.beginHeld() == true },
            { delegate?.completeTap() },
            { delegate?.finishHeld() },
            { delegate?.cancel() },
            { _: Boolean -> refreshControls() },
            { calibrate.width },
            { calibrate.height },
            { configuration.scaledTouchSlop.toFloat() },
            { ViewConfiguration.getLongPressTimeout().toLong() },
        )
    val pointerNode =
        object : NativeViewPhasePointerNode {
            // Pointer phases on the calibrate button go straight to the gesture tracker.
            override val view: View get() = calibrate

            override fun dispatch(event: NativeDragPointerEvent, pass: NativePointerPass) =
                gesture.dispatch(event, pass)

            override fun cancel() = gesture.cancel()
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
            ReverbCalibrationGraphPalette(
                palette.primary,
                palette.onSurface,
                palette.onSurfaceVariant,
            ),
            canEdit(),
        )
        val editable = canEdit()
        fit.value = state.config.clearanceDb
        fit.environment = environment
        fit.isEnabled = editable
        fit.isFocusable = editable
        fit.colors.retarget(palette.onSurfaceVariant, palette.primary)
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
            calibrate.setLeadingActionIcon(
                if (density > 0f)
                    ReverbIconDrawable(ReverbIcon.Close, density, environment.theme.palette.onSurface)
                else null
            )
            cancelIconDensity = density
        }
        // Label priority is release-to-finish while held, then cancel, then calibrate.
        calibrate.bind(
            if (held) labels.releaseToFinish else if (canCancel()) labels.cancel else labels.calibrate,
            sampling,
            environment,
        )
        // The extended accessibility description is offered only when a calibration can actually
        // begin.
        calibrate.setActionDescription(
            if (canEdit() && state.calibrationAllowed) "${labels.calibrate}. ${labels.instructions}"
            else null
        )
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
