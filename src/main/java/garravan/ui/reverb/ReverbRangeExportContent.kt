/*
 * Lays out a range-export screen as one container: an optional duration wheel on top, then the
 * timeline, the fine-seek strip and the bottom controls. onMeasure decides from the body height
 * whether the layout is compact, and it creates or drops the wheel to match. It then sizes each
 * child from the space left over, and onLayout stacks the children with the gaps that measuring
 * stored. bindWheel pushes presentation and duration state into the wheel only when its WheelKey
 * changes. close releases every owned part exactly once.
 */
package garravan.ui.reverb

import android.content.Context
import android.os.Build
import android.view.View
import android.view.ViewConfiguration

import app.garravan.reverb.nativeui.reverbRangeLabels

import kotlin.math.min
import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope

import garravan.ui.components.NativeSpringFineSeekEnvironment
import garravan.ui.components.NativeSpringFineSeekView
import garravan.ui.components.blob.NativeBlobHandoffLayer
import garravan.ui.input.NativeAndroidInteropHost
import garravan.ui.input.NativeAndroidInteropRequests
import garravan.ui.runtime.MonotonicFrameClock

abstract class ReverbRangeExportContent(
    context: Context,
    private var environment: ReverbEnvironment,
    private val actions: ReverbRangeExportActions,
    scope: CoroutineScope,
    private val sourceWindow: View,
    controlsLocalSource: NativeLocalRenderSource,
    timelineSourceContext: ReverbTimelineSourceContext,
) : NativeBlobHandoffLayer(
    context,
    environment.theme.palette.waveformStyle.bodyColor,
), NativeAndroidInteropHost, AutoCloseable {
    override val nativeInteropRequests: NativeAndroidInteropRequests = NativeAndroidInteropRequests()

    private val labels: ReverbRangeLabels = reverbRangeLabels
    val timeline = ReverbRangeTimelineView(context, environment, timelineSourceContext)
    val fine = NativeSpringFineSeekView(
        context,
        NativeSpringFineSeekEnvironment(
            environment.theme.palette,
            environment.theme.density,
            ViewConfiguration.get(context).scaledTouchSlop.toFloat(),
            checkNotNull(scope.coroutineContext[MonotonicFrameClock.Key]),
            scope,
            sourceWindow,
            {},
        ),
        environment.theme.appearance.springFineSeek,
    ) { ReverbRangeExportContentService(it) }
    val controls = ReverbRangeExportControls(context, environment, controlsLocalSource, scope)
    private var endpointActions: List<ReverbRangeEndpointActions> = emptyList()
    private var wheel: ReverbRangeDurationWheel? = null
    private var wheelKey: WheelKey? = null
    private var fineKey: FineKey? = null
    private var presentation: NativeRangeExportPresentation? = null
    private var renderedDurationSeconds = Float.NaN
    private var compact = true
    private var closed = false
    var interactionEnabled = false
        private set
    private var endpointActionAvailable = false
    private var bodyHeight = 0
    private var contentHeight = 0
    private var fineGap = 0
    private var wheelGap = 0
    private var onCancel: () -> Unit = {}
    private var onExport: () -> Unit = {}
    var onLeafStructureChanged: () -> Unit = {}
    var onGeometryChanged: () -> Unit = {}
    var onInputBindingChanged: () -> Unit = {}
    /**
     * These stay the same objects while onCancel and onExport are reassigned, so anything holding
     * them always calls the current handler.
     */
    private val cancelCurrent: () -> Unit = { onCancel() }
    private val exportCurrent: () -> Unit = { onExport() }

    /**
     * This is false while fineKey is null.
     */
    private val currentFineEnabled: Boolean
        get() = fineKey?.enabled == true

    val durationWheel: View?
        get() = wheel?.view

    init {
        // Only the container is left out of accessibility; its children can still expose their own
        // nodes.
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        // Children may draw outside their own bounds and outside the padding.
        clipChildren = false
        clipToPadding = false
        // isForceDarkAllowed exists only from API 29, so older devices skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isForceDarkAllowed = false
        }
        addView(timeline)
        addView(fine)
        addView(controls)
    }

    /**
     * Rounds to the nearest pixel, so 24f at density 2.625 gives 63.
     */
    private fun dp(value: Float): Int =
        (value * environment.theme.density.density).roundToInt()

    /**
     * This does nothing until both a wheel and a presentation exist.
     */
    private fun bindWheel() {
        val wheel = wheel ?: return
        val view = wheel.view
        val presentation = presentation ?: return
        view.alpha = presentation.chromeAlpha
        val maximumDurationSeconds = presentation.maximumDurationSeconds
        val reachableMaximum = actions.duration.maximumSeconds(maximumDurationSeconds)
        val durationSeconds = actions.duration.durationSeconds()
        // The wheel takes input only after interaction is ready and while no back gesture has
        // progressed.
        val enabled = presentation.interactionReady && presentation.backProgress <= 0f
        val visible = presentation.visualizerVisible
        val key = WheelKey(environment, maximumDurationSeconds, reachableMaximum, durationSeconds, enabled, visible)
        // Skip rebinding when nothing the wheel depends on has changed.
        if (key == wheelKey) return
        wheelKey = key
        val environment = environment
        wheel.exportLimit = maximumDurationSeconds
        // The wheel's own flag also needs it to be visible, but the view's enabled state ignores
        // visibility.
        wheel.currentEnabled = enabled && visible
        view.isEnabled = enabled
        val theme = environment.theme
        view.setAppearance(theme.appearance.durationWheel, theme.palette)
        view.setMaximumDurationSeconds(reachableMaximum)
        view.setDurationSeconds(durationSeconds)
    }

    /**
     * The closed flag makes repeat calls no-ops.
     */
    final override fun close() {
        if (closed) return
        closed = true
        // Callbacks are cleared first so that teardown never notifies outside listeners.
        onLeafStructureChanged = {}
        onGeometryChanged = {}
        onInputBindingChanged = {}
        // Fields are cleared before anything is released, so the object already looks closed even
        // if a release throws.
        val endpointActions = endpointActions
        this.endpointActions = emptyList()
        val wheel = wheel
        var failure: Throwable? = null
        this.wheel = null
        wheelKey = null
        // Every part is released even if an earlier one fails; later failures are attached as suppressed.
        for (endpointAction in endpointActions) {
            try {
                endpointAction.close()
            } catch (error: Throwable) {
                if (failure == null) failure = error
                else if (failure !== error) failure.addSuppressed(error)
            }
        }
        try {
            controls.close.cancelInput()
            controls.exportAction.input.input.cancel()
        } catch (error: Throwable) {
            if (failure == null) failure = error
            else if (failure !== error) failure.addSuppressed(error)
        }
        try {
            fine.release()
        } catch (error: Throwable) {
            if (failure == null) failure = error
            else if (failure !== error) failure.addSuppressed(error)
        }
        if (wheel != null) {
            try {
                // The finally block closes the wheel even when removing its view fails.
                try {
                    removeView(wheel.view)
                } finally {
                    wheel.close()
                }
            } catch (error: Throwable) {
                if (failure == null) failure = error
                else if (failure !== error) failure.addSuppressed(error)
            }
        }
        // Only the first failure is thrown, with any later ones attached to it as suppressed.
        if (failure != null) throw failure
    }

    final override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Content is centered vertically inside the body area above the controls.
        var y = ((bodyHeight - contentHeight) * 0.5f).roundToInt()
        val wheelView = wheel?.view
        if (wheelView != null) {
            val inset = dp(24f)
            // The wheel is inset 24 dp from the left and keeps the width it was measured to.
            wheelView.layout(inset, y, wheelView.measuredWidth + inset, wheelView.measuredHeight + y)
            y += wheelView.measuredHeight + wheelGap
        }
        timeline.layout(0, y, width, timeline.measuredHeight + y)
        val fineTop = timeline.measuredHeight + fineGap + y
        fine.layout(0, fineTop, width, fine.measuredHeight + fineTop)
        // The controls sit directly under the body, so the 18 dp bottom gap ends up below them.
        controls.layout(0, bodyHeight, width, controls.measuredHeight + bodyHeight)
        onGeometryChanged()
    }

    final override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        // The controls take 70 dp, or the whole height if it is smaller.
        val controlsHeight = min(dp(70f), height)
        val bottomGap = dp(18f)
        val available = height - controlsHeight
        // If the height cannot fit the controls, available is negative, the gap shrinks to 0 and
        // the body is clamped to 0.
        bodyHeight = (available - min(bottomGap, available.coerceAtLeast(0))).coerceAtLeast(0)
        val theme = environment.theme
        // The duration wheel is only shown when the body is tall enough for it.
        val nextCompact = bodyHeight / theme.density.density < 390f
        // The second test also rebuilds the wheel when the layout is not compact but no wheel
        // exists yet.
        if (compact != nextCompact || !nextCompact && wheel == null) {
            compact = nextCompact
            if (nextCompact) {
                val currentWheel = wheel
                if (currentWheel != null) {
                    removeView(currentWheel.view)
                    currentWheel.close()
                }
                wheel = null
            } else {
                val newWheel = ReverbRangeDurationWheel(
                    context,
                    actions.duration,
                    environment.theme.appearance.durationWheel,
                )
                // Index 0 puts the wheel first in child order, so the other children draw over it.
                addView(newWheel.view, 0)
                wheel = newWheel
            }
            // Clearing the key makes bindWheel fully configure the new state instead of skipping.
            wheelKey = null
            bindWheel()
            onLeafStructureChanged()
        }
        val exactWidth = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
        controls.measure(exactWidth, View.MeasureSpec.makeMeasureSpec(controlsHeight, View.MeasureSpec.EXACTLY))
        var remaining = bodyHeight
        wheelGap = 0
        if (!compact) {
            val inset = dp(24f)
            // Each child gets its preferred height capped by what remains. At density 2 and a 1224
            // px body: wheel 320, gap 8, timeline 500, gap 16, fine 264.
            val wheelHeight = min(dp(160f), remaining)
            wheel?.view?.measure(
                View.MeasureSpec.makeMeasureSpec((width - inset - inset).coerceAtLeast(0), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(wheelHeight, View.MeasureSpec.EXACTLY),
            )
            val afterWheel = remaining - wheelHeight
            wheelGap = min(dp(4f), afterWheel)
            remaining = afterWheel - wheelGap
        }
        val timelineHeight = min(dp(if (compact) 232f else 250f), remaining)
        timeline.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(timelineHeight, View.MeasureSpec.EXACTLY),
        )
        val afterTimeline = remaining - timelineHeight
        fineGap = min(dp(if (compact) 2f else 8f), afterTimeline)
        val fineAvailable = afterTimeline - fineGap
        val fineHeight = min(dp(if (compact) 120f else 132f), fineAvailable)
        fine.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(fineHeight, View.MeasureSpec.EXACTLY),
        )
        // Only the unused space below the fine strip is subtracted, which gives 1224 − (380 − 264)
        // = 1108 in the example above. onLayout centers using this value.
        contentHeight = bodyHeight - (fineAvailable - fineHeight)
        setMeasuredDimension(width, height)
    }

    final override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        // Each request is recorded for the interop host before it propagates up the normal view
        // chain.
        nativeInteropRequests.request(disallowIntercept)
        super.requestDisallowInterceptTouchEvent(disallowIntercept)
    }

    /**
     * Data-class equality over every field is what lets bindWheel skip identical rebinds.
     */
    data class WheelKey(
        val environment: ReverbEnvironment,
        val maximum: Double,
        val reachableMaximum: Double,
        val duration: Double,
        val enabled: Boolean,
        val visible: Boolean,
    )

    /**
     * The enabled field here is what currentFineEnabled reads.
     */
    data class FineKey(
        val enabled: Boolean,
        val playing: Boolean,
        val duration: Float,
        val target: RangeEditTarget,
    )

}
