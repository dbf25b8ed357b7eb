/*
 * Hosts the range export editor as one view group: an optional duration wheel, the range timeline,
 * a fine seek strip and a bottom strip of controls. onMeasure decides from the body height whether
 * the layout is compact, creating or closing the wheel to match, then stacks the children;
 * onLayout centres that stack in the body and pins the controls below it. bindWheel copies
 * presentation and editor state into the wheel, skipping the work when a WheelKey shows no change.
 * Until the transition starts, dispatchDraw paints a circle over the children, and close tears
 * everything down once.
 */
package app.garravan.reverb.nativeui

import garravan.ui.reverb.ReverbRangeTimelineView

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Build
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import garravan.ui.input.NativeAndroidInteropHost
import garravan.ui.input.NativeAndroidInteropRequests
import app.garravan.reverb.NativeDragPointerChange
import app.garravan.reverb.NativeMainScreenView
import app.garravan.reverb.NativeRangeEndpointActions
import garravan.ui.reverb.NativeRangeExportPresentation
import app.garravan.reverb.NativeRangeSelectionDurationWheel
import garravan.ui.reverb.RangeEditTarget
import garravan.ui.reverb.NativeRangeEndpointView
import garravan.ui.text.view.NativeSourceAccessibilityNode
import garravan.ui.text.view.PlainTextAccessibilityWindowScope
import app.garravan.reverb.RangeExportEditorState
import kotlinx.coroutines.CoroutineScope
import garravan.ui.runtime.MonotonicFrameClock
import kotlin.math.roundToInt

class ReverbRangeExportContent(
    context: Context,
    var environment: ReverbViewEnvironment,
    val state: RangeExportEditorState,
    private val lifecycle: Lifecycle,
    scope: CoroutineScope,
    private val sourceWindow: View,
    inputRoot: () -> NativeMainScreenView,
    waveformPositioned: (View) -> Unit,
) : ViewGroup(context), NativeAndroidInteropHost, AutoCloseable {
    /**
     * Read by bindWheel and dispatchDraw; while it is null the wheel is left unbound and no circle
     * is drawn.
     */
    var presentation: NativeRangeExportPresentation? = null
    var onCancel: () -> Unit = {}
    var onExport: () -> Unit = {}
    /**
     * These read onCancel and onExport when invoked, so holders of cancelCurrent or exportCurrent
     * see later reassignments of the handlers.
     */
    val cancelCurrent: () -> Unit = { onCancel() }
    val exportCurrent: () -> Unit = { onExport() }
    // The timeline is styled from the window's ReverbEnvironment, which the input root holds.
    val timeline = ReverbRangeTimelineView(context, inputRoot().environment, waveformPositioned)
    /**
     * Construction throws IllegalArgumentException when the scope's context has no
     * MonotonicFrameClock. The trailing handler returns false for every drag pointer change.
     */
    val fine = ReverbSpringFineSeekView(
        context,
        SpringFineSeekEnvironment(
            environment.palette,
            environment.textDensity,
            ViewConfiguration.get(context).scaledTouchSlop.toFloat(),
            requireNotNull(scope.coroutineContext[MonotonicFrameClock.Key]),
            scope,
            sourceWindow,
        ) { _: NativeDragPointerChange -> false },
    )
    internal val controls = ReverbRangeExportControls(context, environment, inputRoot, scope)
    /**
     * Fill for the circle drawn in dispatchDraw; its colour is set once in init from the palette's
     * primary colour.
     */
    internal val initialCircle = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    private var wheel: NativeRangeSelectionDurationWheel? = null
    /**
     * Snapshot of the values last pushed into the wheel; null forces the next bindWheel to push
     * them again.
     */
    private var wheelKey: WheelKey? = null
    internal var endpointActions: List<NativeRangeEndpointActions> = emptyList()
    var onLeafStructureChanged: () -> Unit = {}
    var onGeometryChanged: () -> Unit = {}
    var onInputBindingChanged: () -> Unit = {}
    override val nativeInteropRequests: NativeAndroidInteropRequests = NativeAndroidInteropRequests()
    var interactionEnabled: Boolean = false
    internal var fineKey: FineKey? = null
    /**
     * Starts true, so the first measure with a tall enough body creates the wheel through the
     * wheel == null check.
     */
    private var compact: Boolean = true
    private var wheelGap: Int = 0
    private var fineGap: Int = 0
    private var bodyHeight: Int = 0
    private var contentHeight: Int = 0
    /**
     * Set by close so that later calls return at once.
     */
    internal var closed = false

    init {
        // Only this group is kept out of the accessibility tree; its children's own settings still
        // apply.
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        clipChildren = false
        clipToPadding = false
        // isForceDarkAllowed exists only from API 29, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) isForceDarkAllowed = false
        addView(timeline)
        addView(fine)
        addView(controls)
        initialCircle.color = environment.palette.primary
    }

    /**
     * True only when a FineKey is set and its enabled flag is true; a null key counts as disabled.
     */
    internal val currentFineEnabled: Boolean
        get() = fineKey?.enabled == true

    val durationWheel: View?
        get() = wheel?.view

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        // The circle is drawn after the children so it sits above them; its centre is shifted by
        // the frame's root left and top to give canvas coordinates, and its radius is half the
        // body diameter.
        val frame = presentation?.sourceGeometry ?: return
        if (presentation?.transitionStarted == true) return
        canvas.drawCircle(
            frame.centerXInRootPx - frame.rootLeftInRootPx,
            frame.centerYInRootPx - frame.rootTopInRootPx,
            frame.bodyDiameterPx * 0.5f,
            initialCircle,
        )
    }

    /**
     * Does nothing without both a wheel, which exists only in non-compact layouts, and a
     * presentation. The alpha is set on every call, ahead of the change check.
     */
    fun bindWheel() {
        val currentWheel = wheel ?: return
        val view = currentWheel.view
        val current = presentation ?: return
        view.alpha = current.chromeAlpha
        val exportLimit = current.maximumDurationSeconds
        val limit = state.selectionDurationWheelLimitExactSeconds(exportLimit)
        val duration = state.selectionDurationExactSeconds
        // The wheel accepts input only when interaction is ready and backProgress is zero or
        // below.
        val enabled = current.interactionReady && current.backProgress <= 0f
        val visible = current.visualizerVisible
        val previous = wheelKey
        // Doubles are compared by bit pattern, so NaN matches NaN while 0.0 and -0.0 count as
        // different; the environment is compared by identity.
        if (
            previous != null &&
            previous.environment === environment &&
            previous.maximum.toBits() == exportLimit.toBits() &&
            previous.reachableMaximum.toBits() == limit.toBits() &&
            previous.duration.toBits() == duration.toBits() &&
            previous.enabled == enabled &&
            previous.visible == visible
        ) return
        wheelKey = WheelKey(environment, exportLimit, limit, duration, enabled, visible)
        val palette = environment.palette
        currentWheel.exportLimit = exportLimit
        // currentEnabled also needs the visualizer to be visible, whereas the view's own enabled
        // flag does not.
        currentWheel.currentEnabled = enabled && visible
        view.isEnabled = enabled
        view.setPalette(palette.onSurface, palette.onSurfaceVariant, palette.outlineVariant, palette.error)
        view.setMaximumDurationSeconds(state.selectionDurationWheelLimitExactSeconds(currentWheel.exportLimit))
        view.setDurationSeconds(state.selectionDurationExactSeconds)
    }

    /**
     * Installs the keyboard and accessibility actions of both timeline endpoints; closing the
     * returned lease releases them and detaches them if they are still the current set.
     */
    internal fun bindEndpointActions(
        scope: PlainTextAccessibilityWindowScope,
        nodeFor: (NativeRangeEndpointView) -> NativeSourceAccessibilityNode,
    ): AutoCloseable {
        // Queried on each use, so the actions follow later changes to interactionEnabled.
        val enabled = ReverbRangeExportContentInteractionQuery(this)
        val installed = listOf(
            NativeRangeEndpointActions(timeline.endpointStart, sourceWindow, state, RangeEditTarget.START, lifecycle, enabled, scope, ReverbRangeExportContentStartEndpointNode(nodeFor, this)),
            NativeRangeEndpointActions(timeline.endpointEnd, sourceWindow, state, RangeEditTarget.END, lifecycle, enabled, scope, ReverbRangeExportContentEndEndpointNode(nodeFor, this)),
        )
        // The tracked list is replaced outright; the returned release clears it only while it
        // still holds this list.
        endpointActions = installed
        return ReverbRangeExportContentEndpointActionsRelease(installed, this)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // The controls take a strip at the bottom; the body above holds wheel, timeline and fine seek.
        val controlHeight = dp(70).coerceAtMost(height)
        val available = height - controlHeight
        // The 18 dp gap is capped at the available height and the result clamped at zero, so
        // bodyHeight never goes negative when the height is below 70 dp.
        bodyHeight = (available - dp(18).coerceAtMost(available.coerceAtLeast(0))).coerceAtLeast(0)
        // Compactness is judged in dp. Example: density 1.0 and height 800 px give controls 70,
        // available 730 and body 712, so not compact; density 3.0 and height 1200 px give a body
        // of 936 px, which is 312 dp, so compact.
        val nextCompact = bodyHeight / environment.textDensity.density < 390f
        // The second clause builds the wheel on the first non-compact measure, since compact
        // starts true.
        if (compact != nextCompact || (!nextCompact && wheel == null)) {
            compact = nextCompact
            if (nextCompact) {
                wheel?.also {
                    removeView(it.view)
                    it.close()
                }
                wheel = null
            } else {
                val next = NativeRangeSelectionDurationWheel(context, state, lifecycle)
                // Index 0 puts the wheel first in child order, so it is drawn before the other
                // children.
                addView(next.view, 0)
                wheel = next
            }
            // Clearing the key makes bindWheel push the full state into a new wheel;
            // onLeafStructureChanged then reports the added or removed child.
            wheelKey = null
            bindWheel()
            onLeafStructureChanged()
        }
        controls.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(controlHeight, MeasureSpec.EXACTLY),
        )
        // Each child takes its preferred height capped by what is left of the body, so on a short
        // body the later children shrink first, down to zero. Continuing the example: wheel 160,
        // gap 4, timeline 250, gap 8 and fine seek 132 leave 158 px of the 712.
        wheelGap = 0
        var remaining = bodyHeight
        if (!compact) {
            val wheelHeight = dp(160).coerceAtMost(remaining)
            wheel?.view?.measure(
                MeasureSpec.makeMeasureSpec((width - dp(24) - dp(24)).coerceAtLeast(0), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(wheelHeight, MeasureSpec.EXACTLY),
            )
            remaining -= wheelHeight
            wheelGap = dp(4).coerceAtMost(remaining)
            remaining -= wheelGap
        }
        val timelineHeight = dp(if (compact) 232 else 250).coerceAtMost(remaining)
        timeline.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(timelineHeight, MeasureSpec.EXACTLY),
        )
        remaining -= timelineHeight
        fineGap = dp(if (compact) 2 else 8).coerceAtMost(remaining)
        remaining -= fineGap
        val fineHeight = dp(if (compact) 120 else 132).coerceAtMost(remaining)
        fine.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(fineHeight, MeasureSpec.EXACTLY),
        )
        remaining -= fineHeight
        // The body height the stack actually uses, 712 - 158 = 554 in the example; onLayout
        // centres on it.
        contentHeight = bodyHeight - remaining
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // The stack starts half the unused body height down, (712 - 554) / 2 = 79 px in the
        // example. The wheel is inset 24 dp on the left to match the width it was measured with.
        var y = ((bodyHeight - contentHeight) * 0.5f).roundToInt()
        wheel?.view?.let { view ->
            view.layout(dp(24), y, dp(24) + view.measuredWidth, y + view.measuredHeight)
            y += view.measuredHeight + wheelGap
        }
        timeline.layout(0, y, width, y + timeline.measuredHeight)
        y += timeline.measuredHeight + fineGap
        fine.layout(0, y, width, y + fine.measuredHeight)
        // The controls span bodyHeight to bodyHeight plus 70 dp, which leaves the 18 dp gap from
        // onMeasure at the very bottom of the view.
        val controlsTop = bodyHeight
        controls.layout(0, controlsTop, width, controlsTop + controls.measuredHeight)
        onGeometryChanged()
    }

    override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        // The request is recorded in nativeInteropRequests before the normal propagation to the
        // parent.
        nativeInteropRequests.request(disallowIntercept)
        super.requestDisallowInterceptTouchEvent(disallowIntercept)
    }

    /**
     * Rounds to the nearest pixel; for example, 70 at density 2.625 gives 183.75, which rounds to
     * 184.
     */
    private fun dp(value: Int): Int = (value * environment.textDensity.density).roundToInt()

    override fun close() {
        // Runs once; the handlers are reset first so nothing the teardown triggers reaches the old
        // callbacks, and the fields are cleared before release so no stale wheel or action list
        // stays reachable.
        if (closed) return
        closed = true
        onLeafStructureChanged = {}
        onGeometryChanged = {}
        onInputBindingChanged = {}
        val installedEndpointActions = endpointActions
        endpointActions = emptyList()
        val installedWheel = wheel
        wheel = null
        wheelKey = null
        // Every part is released even if an earlier one fails; the first failure is thrown at the end.
        var failure: Throwable? = null
        for (actions in installedEndpointActions) {
            val cleanupFailure = runCatching { actions.close() }.exceptionOrNull()
            // The first failure is kept and each later one is added to it as suppressed.
            failure = failure?.apply { cleanupFailure?.let(::addSuppressed) } ?: cleanupFailure
        }
        runCatching {
            controls.close.cancelInput()
            controls.exportAction.controller.cancel()
        }.getOrElse { cleanupFailure -> failure = failure?.apply { addSuppressed(cleanupFailure) } ?: cleanupFailure }
        runCatching { fine.release() }.getOrElse { cleanupFailure -> failure = failure?.apply { addSuppressed(cleanupFailure) } ?: cleanupFailure }
        installedWheel?.let {
            failure = runCatching {
                // The finally block closes the wheel even when removing its view throws.
                try {
                    removeView(it.view)
                } finally {
                    it.close()
                }
            }.exceptionOrNull()?.let { cleanupFailure -> failure?.apply { addSuppressed(cleanupFailure) } ?: cleanupFailure } ?: failure
        }
        failure?.let { cleanupFailure -> throw cleanupFailure }
    }

    /**
     * Values bindWheel last applied to the wheel, used only by its change check.
     */
    private data class WheelKey(
        val environment: ReverbViewEnvironment,
        val maximum: Double,
        val reachableMaximum: Double,
        val duration: Double,
        val enabled: Boolean,
        val visible: Boolean,
    )

    internal data class FineKey(
        val enabled: Boolean,
        val playing: Boolean,
        val duration: Float,
        val target: RangeEditTarget,
    )
}
