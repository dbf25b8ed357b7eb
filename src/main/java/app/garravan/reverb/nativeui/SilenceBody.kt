/*
 * A vertical panel pairs a silence curve editor with calibration controls and status text, all
 * driven by the current SettingsSilenceState. refresh() derives each child's visibility from that
 * state and rebuilds visibleItems, and onMeasure and onLayout stack only the views in that list.
 * Touches on the calibrate button pass through pointerNode into a SettingsCalibrationGesture,
 * which calls the hold, tap, finish and cancel actions and refreshes whenever pointer capture
 * changes. Curve edits are forwarded only while canEdit() holds. close() runs once: it stops the
 * gesture, detaches the curve callbacks and leaves the curve bound read-only.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import app.garravan.reverb.NativeAndroidInteropHost
import app.garravan.reverb.NativeAndroidInteropRequests
import app.garravan.reverb.NativeDragPointerEvent
import app.garravan.reverb.NativePointerPass
import garravan.ui.input.phase.NativeViewPhasePointerNode
import app.garravan.reverb.R
import app.garravan.reverb.SilenceCurveView
import app.garravan.reverb.uncalibratedSilenceCurve
import kotlin.math.roundToInt

/**
 * The selected point index lives with the caller and is read through selected and written through
 * select; actions may return null, and every action call then does nothing.
 */
internal class SilenceBody(
    context: Context,
    private var state: SettingsSilenceState,
    private var environment: ReverbViewEnvironment,
    updateRevision: () -> Unit,
    private val selected: () -> Int,
    private val select: (Int) -> Unit,
    private val actions: () -> SettingsSilenceActions?,
) : ViewGroup(context), SettingsExpansionContent, NativeAndroidInteropHost {
    override val view: View get() = this
    override val nativeInteropRequests = NativeAndroidInteropRequests()
    private val curve = SilenceCurveView(context)
    private val configuration = ViewConfiguration.get(context)
    private val calibrate = SettingsCalibrationActionView(
        context = context,
        environment = environment,
        updateRevision = updateRevision,
    ) {
        // The click calibrates only when the gesture is not tracking a pointer and the same
        // conditions as the gesture's canBegin hold.
        if (gesture.pointer == null && state.enabled && state.config.enabled && state.calibrationAllowed && !state.calibrating) {
            actions()?.calibrate()
        }
    }
    private val cancel = SettingsCalibrationActionView(
        context = context,
        environment = environment,
        updateRevision = updateRevision,
        onPrimary = { actions()?.cancel() },
    )
    private val buttonRow = CalibrationButtonRow(context, calibrate, cancel)
    private val sampling = environment.paragraph(
        context,
        context.getString(R.string.silence_sampling),
        ReverbTextRole.BODY_SMALL,
        environment.palette.onSurfaceVariant,
    )
    private val error = environment.paragraph(context, "", ReverbTextRole.BODY_SMALL, environment.palette.error)
    private val unavailable = environment.paragraph(
        context,
        "",
        ReverbTextRole.BODY_SMALL,
        environment.palette.onSurfaceVariant,
    )
    private val needsCalibration = environment.paragraph(
        context,
        context.getString(R.string.silence_needs_calibration),
        ReverbTextRole.BODY_SMALL,
        environment.palette.onSurfaceVariant,
    )
    private val progress = SettingsCalibrationProgressView(context, environment)
    private var closed = false
    /**
     * The capacity of 7 matches the seven children added in init. The list order is the display
     * order, which differs from the add order because needsCalibration sits directly under the
     * curve.
     */
    private val visibleItems = ArrayList<View>(7)

    /**
     * begin reports false when actions is null. Size, slop and timeout are read through lambdas,
     * so every check sees the current button size and system values.
     */
    private val gesture = SettingsCalibrationGesture(
        canBegin = {
            state.enabled && state.config.enabled && state.calibrationAllowed && !state.calibrating
        },
        begin = { actions()?.beginHeld() ?: false },
        tap = { actions()?.completeTap() },
        finish = { actions()?.finishHeld() },
        cancel = { actions()?.cancel() },
        pointerChanged = { active ->
            refresh()
        },
        width = { calibrate.width },
        height = { calibrate.height },
        slop = { configuration.scaledTouchSlop.toFloat() },
        longPressMillis = { ViewConfiguration.getLongPressTimeout().toLong() },
    )

    /**
     * The calibrate button is the node's target view, and all of its events and cancellation go to
     * the gesture.
     */
    private val pointerNode = object : NativeViewPhasePointerNode {
        override val view: View get() = calibrate
        override fun dispatch(event: NativeDragPointerEvent, pass: NativePointerPass) {
            gesture.dispatch(event, pass)
        }

        override fun cancel() {
            gesture.cancel()
        }
    }

    init {
        // The container is skipped by accessibility. Changes to the sampling, error and
        // needs-calibration text are announced politely through live regions.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        ViewCompat.setAccessibilityLiveRegion(sampling, ACCESSIBILITY_LIVE_REGION_POLITE)
        ViewCompat.setAccessibilityLiveRegion(error, ACCESSIBILITY_LIVE_REGION_POLITE)
        ViewCompat.setAccessibilityLiveRegion(needsCalibration, ACCESSIBILITY_LIVE_REGION_POLITE)
        addView(curve)
        addView(buttonRow)
        addView(sampling)
        addView(progress)
        addView(error)
        addView(unavailable)
        addView(needsCalibration)
        // The index is clamped to the committed points. points must be non-empty, because coerceIn
        // on an empty range throws.
        curve.onCommit = { points, selectedIndex ->
            if (canEdit()) {
                select(selectedIndex.coerceIn(points.indices))
                actions()?.configChanged(state.config.copy(points = points))
            }
        }
        // Selection is clamped to the current config's points, and the curve is rebound at once so
        // the highlight moves before any state update arrives.
        curve.onSelect = { selectedIndex ->
            if (canEdit()) {
                select(selectedIndex.coerceIn(state.config.points.indices))
                bindCurve()
            }
        }
        refresh()
    }

    override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        // The request is recorded in nativeInteropRequests before it reaches the parent.
        nativeInteropRequests.request(disallowIntercept)
        super.requestDisallowInterceptTouchEvent(disallowIntercept)
    }

    fun refresh() {
        // After close() this returns early, so a late pointerChanged callback cannot rebind
        // released views.
        if (closed) return
        bindCurve()
        // While a pointer is captured, calibrate stays enabled even though beginning a hold may
        // set calibrating. With calibrating true and capturing true, (!true || true) is still
        // true, so the press keeps going.
        val capturing = gesture.pointer != null
        calibrate.bind(
            label = context.getString(
                if (state.holdingCalibration) R.string.silence_release_to_finish else R.string.silence_calibrate,
            ),
            enabled = state.enabled && state.config.enabled &&
                (state.calibrationAllowed || capturing) &&
                (!state.calibrating || capturing),
            environment = environment,
        )
        cancel.bind(context.getString(R.string.cancel), enabled = true, environment = environment)
        // Cancel appears only during a calibration that is not being held and has no captured
        // pointer.
        buttonRow.showCancel = state.calibrating && !state.holdingCalibration && !capturing
        buttonRow.cancel.visibility = if (buttonRow.showCancel) VISIBLE else GONE
        buttonRow.requestLayout()
        environment.bindParagraphStyle(sampling, ReverbTextRole.BODY_SMALL, environment.palette.onSurfaceVariant)
        environment.bindParagraphStyle(error, ReverbTextRole.BODY_SMALL, environment.palette.error)
        environment.bindParagraphStyle(
            unavailable,
            ReverbTextRole.BODY_SMALL,
            environment.palette.onSurfaceVariant,
        )
        environment.bindParagraphStyle(
            needsCalibration,
            ReverbTextRole.BODY_SMALL,
            environment.palette.onSurfaceVariant,
        )
        error.setText(state.calibrationError.orEmpty())
        unavailable.setText(state.calibrationUnavailableReason.orEmpty())
        sampling.visibility = if (state.calibrating && !state.holdingCalibration) VISIBLE else GONE
        progress.visibility = if (
            state.calibrating && !state.holdingCalibration && state.calibrationProgress != null
        ) VISIBLE else GONE
        state.calibrationProgress?.let { progress.bind(it, environment) }
        error.visibility = if (state.calibrationError != null) VISIBLE else GONE
        // The unavailable reason shows only when calibration is disallowed, idle, and a reason
        // string exists.
        unavailable.visibility =
            if (!state.calibrationAllowed && !state.calibrating && state.calibrationUnavailableReason != null) {
                VISIBLE
            } else {
                GONE
            }
        // The prompt shows whenever no peaks have been sampled and no calibration is running.
        needsCalibration.visibility = if (state.sampledPeaks == null && !state.calibrating) VISIBLE else GONE
        // The list is rebuilt from the visibilities just set, and onMeasure and onLayout read it
        // rather than every child.
        visibleItems.clear()
        visibleItems.add(curve)
        if (needsCalibration.visibility == VISIBLE) visibleItems.add(needsCalibration)
        visibleItems.add(buttonRow)
        if (sampling.visibility == VISIBLE) visibleItems.add(sampling)
        if (progress.visibility == VISIBLE) visibleItems.add(progress)
        if (error.visibility == VISIBLE) visibleItems.add(error)
        if (unavailable.visibility == VISIBLE) visibleItems.add(unavailable)
        requestLayout()
    }

    /**
     * With no sampled peaks, the fixed uncalibratedSilenceCurve is shown in the muted color. The
     * stored selection is clamped to that curve, so an index of 5 on four points becomes 3.
     */
    private fun bindCurve() {
        val canonical = state.sampledPeaks == null
        val displayed = if (canonical) uncalibratedSilenceCurve else state.config
        val description = context.getString(
            if (canonical) R.string.silence_needs_calibration else R.string.silence_graph_description,
        )
        curve.contentDescription = description
        val selectedIndex = selected().coerceIn(displayed.points.indices)
        curve.bind(
            displayed,
            selectedIndex,
            state.sampledPeaks,
            state.maximumHz,
            if (state.sampledPeaks == null) environment.palette.onSurfaceVariant else environment.palette.primary,
            environment.palette.onSurface,
            environment.palette.onSurfaceVariant,
            canEdit(),
        )
    }

    /**
     * Editing needs sampled peaks, both enabled flags, and no calibration in progress.
     */
    private fun canEdit(): Boolean =
        state.enabled && state.config.enabled && state.sampledPeaks != null && !state.calibrating

    override fun close() {
        if (closed) return
        closed = true
        // finally releases the buttons and clears the curve callbacks even if cancelling the
        // gesture throws.
        try {
            gesture.cancel()
        } finally {
            calibrate.close()
            cancel.close()
            curve.onCommit = null
            curve.onSelect = null
            val canonical = state.sampledPeaks == null
            val displayed = if (canonical) uncalibratedSilenceCurve else state.config
            // The final bind passes no peaks and editing false, so the curve is left static.
            curve.bind(
                displayed,
                selected().coerceIn(displayed.points.indices),
                null,
                state.maximumHz,
                environment.palette.primary,
                environment.palette.onSurface,
                environment.palette.onSurfaceVariant,
                false,
            )
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // The content is inset 16 dp on each side and 12 dp top and bottom, with 8 dp between
        // items. At a density of 3 and a width of 1080, contentWidth is 1080 - 96 = 984 and height
        // starts at 72.
        val contentWidth = (width - toPixels(16) * 2).coerceAtLeast(0)
        var height = toPixels(12) * 2
        visibleItems.forEachIndexed { index, child ->
            val exact = child == curve || child == buttonRow || child == progress
            val childWidth = if (exact) {
                MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY)
            } else {
                contentWidth.atMost()
            }
            // The height is unspecified, so each child picks its own height, and the panel height
            // is their sum plus the gaps.
            child.measure(childWidth, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            if (index > 0) height += toPixels(8)
            height += child.measuredHeight
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var y = toPixels(12)
        visibleItems.forEachIndexed { index, child ->
            if (index > 0) y += toPixels(8)
            // In RTL, children align to the right inset. At a density of 3, a 500-pixel child in a
            // 1080-pixel panel starts at x = 1080 - 48 - 500 = 532.
            val x = if (layoutDirection == LAYOUT_DIRECTION_RTL) {
                width - toPixels(16) - child.measuredWidth
            } else {
                toPixels(16)
            }
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
            y += child.measuredHeight
        }
    }

    override fun onDetachedFromWindow() {
        // The gesture is cancelled on detach so that a held pointer does not keep a calibration
        // hold running after the view leaves its window.
        gesture.cancel()
        super.onDetachedFromWindow()
    }

    /**
     * Values scale by textDensity.density and are rounded. For example, 8 at a density of 2.625
     * gives 21 pixels.
     */
    private fun toPixels(value: Int): Int = (value * environment.textDensity.density).roundToInt()
}
