/*
 * Opens an overlay dropdown session for an anchor view and replaces any session already open.
 * open() closes the current session first and refuses anchors that are detached, hidden or
 * zero-sized. It then snapshots the options, builds a Session, and stores that session in
 * sessionIdentity with its dispose in dismissCurrent. close() clears both fields before it runs
 * the stored dispose, so a close reached from inside dispose finds nothing left to run. Session
 * is one open dropdown and Wheel, nested in it, the option wheel that it shows over the anchor.
 */
package garravan.ui.components

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Region
import android.graphics.Shader
import android.os.Bundle
import android.util.SparseArray
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.FrameLayout
import androidx.core.util.Pools
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.garravan.reverb.NativeMainScreenPreDrawListener
import garravan.ui.animation.AndroidFlingSpline
import garravan.ui.animation.SplineBasedFloatDecayAnimationSpec
import garravan.ui.common.DropdownContent
import garravan.ui.common.DropdownGroupKt.canOpen
import garravan.ui.graphics.Matrix
import garravan.ui.interaction.view.RowIndication
import garravan.ui.text.NativeTypographyRole
import garravan.ui.text.view.ParagraphView
import garravan.ui.unit.DensityWithConverter
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sign

/** Overlay dropdown anchored to a view; at most one session is open at a time. */
internal class NativeAnchoredDropdown(
    private val context: Context,
    private val overlayHost: FrameLayout,
    appearance: NativeUiAppearance,
    val colors: NativeColorScheme,
    val density: DensityWithConverter,
    private val resolver: Pools.SimplePool<*>,
    private val palette: NativeDropdownColors,
) : AutoCloseable {
    private val metrics = appearance.anchoredDropdown
    /**
     * With no surface preset there is no grain.
     */
    private val noiseIntensity = colors.surfacePreset?.foregroundGrain ?: 0f
    private val outlineWidthDp = colors.surfacePreset?.borderWidthDp
    private val titleStyle = appearance.typography[NativeTypographyRole.BODY_SMALL]
    private val selectedStyle = appearance.typography[NativeTypographyRole.BODY_LARGE]
    private var sessionIdentity: Session? = null

    private var dismissCurrent: (() -> Unit)? = null

    internal fun open(
        anchor: View,
        content: DropdownContent,
        onOpenChange: (Boolean) -> Unit,
        onDismissRequest: () -> Unit,
        onSelect: (Any?) -> Unit,
    ): Boolean {
        close()
        if (sessionIdentity != null || !anchor.isAttachedToWindow || !anchor.isShown || anchor.width <= 0 || anchor.height <= 0) return false
        // The options are copied, so later changes to the caller's list don't reach the open
        // session; indexOf gives -1 when the selected value is absent.
        val snapshot = content.options.toList()
        val selected = snapshot.indexOf(content.selected)
        if (!canOpen(content)) return false
        // Duplicates would make the selected index ambiguous, e.g. [a, b, a] gives set size 2
        // against 3 and throws.
        require(snapshot.toMutableSet().toList().size == snapshot.size) { "Choice identities must be unique" }
        val session = Session(
            anchor = anchor,
            content = content.copy(options = snapshot),
            initialSelected = selected,
            onDismiss = onDismissRequest,
            onOpenChange = onOpenChange,
            onSelect = onSelect,
        )
        sessionIdentity = session
        dismissCurrent = session::dispose
        // If show throws, the session is disposed, any failure from dispose is attached to the
        // original as suppressed, and the original is rethrown.
        runCatching(session::show).onFailure {
            runCatching(session::dispose).onFailure { cleanupFailure ->
                if (cleanupFailure !== it) it.addSuppressed(cleanupFailure)
            }
        }.getOrThrow()
        // Showing may already have disposed the session.
        return sessionIdentity === session
    }

    override fun close() {
        val current = dismissCurrent
        dismissCurrent = null
        sessionIdentity = null
        current?.invoke()
    }

    /**
     * One open dropdown: an overlay root holding a scrim and the option wheel, which sits over the
     * anchor in its column. position is the fractional row shown on the anchor line, settled the
     * nearest whole row, candidatePosition the row a collapse lands on, and lastPublished the last
     * row handed back conclusively (-1 before any). reveal runs 0..1 as the wheel opens. The
     * pre-draw listener (NativeMainScreenPreDrawListener case 1) disposes the session once the
     * anchor, the overlay or the safe area changes from what show recorded.
     */
    inner class Session(
        val anchor: View,
        val content: DropdownContent,
        initialSelected: Int,
        private val onDismiss: () -> Unit,
        private val onOpenChange: (Boolean) -> Unit,
        private val onSelect: (Any?) -> Unit,
    ) {
        val dropdown: NativeAnchoredDropdown get() = this@NativeAnchoredDropdown
        @JvmField val rows = SparseArray<NativeDropdown>()
        @JvmField val optionLabels: List<CharSequence?> = content.options.map(content.optionLabel)
        @JvmField var plan: NativeAnchoredDropdownPlan? = null
        @JvmField var disposed = false
        @JvmField var retiring = false
        var viewport: NativeDropdownViewport? = null
        var closing = false
        var collapseAfterDraw = false
        var position = initialSelected.toFloat()
        var settled = initialSelected
        var candidatePosition = initialSelected
        var lastPublished = -1
        var selectedPosition = initialSelected
        var reveal = 0f
        var animator: ValueAnimator? = null
        val lastPosition: Int get() = content.options.size - 1
        /** Anchor size and screen origin, and the overlay's screen bounds, as recorded by show. */
        var rowWidth = 0
        var rowHeight = 0
        var anchorY = 0f
        val origin = IntArray(2)
        val observed = IntArray(2)
        var modalX = 0
        var modalY = 0
        var modalWidth = 0
        var modalHeight = 0
        var safeTop = 0
        var safeBottom = 0
        /** Corner radii of the collapsed wheel, taken from the anchor's outline. */
        val radii = FloatArray(4)
        val root = NativeAnchoredDropdownSessionRootLayout(this, context)
        val scrim = NativeAnchoredDropdownSessionScrimView(this@NativeAnchoredDropdown, this, context)
        val wheel = Wheel(this)
        val startCollapse = NativeAnchoredDropdownSessionRunnable(this)
        private val preDraw = NativeMainScreenPreDrawListener(this, 1)

        fun show() {
            val host = overlayHost
            anchor.getLocationOnScreen(origin)
            host.getLocationOnScreen(observed)
            modalX = observed[0]
            modalY = observed[1]
            modalWidth = host.width
            modalHeight = host.height
            rowWidth = anchor.width
            rowHeight = anchor.height
            anchorY = (origin[1] - modalY).toFloat()
            readSafeEdges()
            val space = NativeDropdownViewport(safeTop, safeBottom, anchorY.toInt(), rowHeight)
            viewport = space
            // Whole rows that fit above and below the anchor row; the wheel mounts one more each side.
            plan = NativeAnchoredDropdownPlan(content.options.size, settled, ceil(space.rowsAbove).toInt(), ceil(space.rowsBelow).toInt())
            val outline = Outline()
            anchor.outlineProvider?.getOutline(anchor, outline)
            radii.fill(outline.radius.coerceAtLeast(0f))
            root.addView(scrim, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            root.addView(wheel, FrameLayout.LayoutParams(rowWidth, FrameLayout.LayoutParams.MATCH_PARENT).apply { leftMargin = origin[0] - modalX })
            root.isFocusable = true
            host.addView(root, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            root.addOnAttachStateChangeListener(NativeActionSheetAttachStateListener(this, 2))
            anchor.viewTreeObserver.addOnPreDrawListener(preDraw)
            root.requestFocus()
            onOpenChange(true)
            animate(position, 1f, metrics.expandMillis, true) {}
        }

        /**
         * Safe edges in overlay pixels: the system bars and cutout plus the screen margin, widened
         * where needed so the anchor row itself always lies inside.
         */
        fun readSafeEdges() {
            val insets = ViewCompat.getRootWindowInsets(overlayHost)
                ?.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
            val margin = (metrics.screenMarginDp * density.density).roundToInt()
            val anchorTop = anchorY.toInt()
            safeTop = minOf((insets?.top ?: 0) + margin, anchorTop)
            safeBottom = maxOf(modalHeight - (insets?.bottom ?: 0) - margin, anchorTop + rowHeight)
        }

        fun liveInput(needsPlan: Boolean): Boolean = !disposed && !retiring && (!needsPlan || plan != null)

        /**
         * Runs one reveal animation from the current position and reveal. With expanding the
         * position moves too; completion runs at the end unless the session is disposed by then.
         */
        fun animate(toPosition: Float, toReveal: Float, duration: Long, expanding: Boolean, completion: () -> Unit) {
            stopAnimation()
            animator = ValueAnimator.ofFloat(0f, 1f).apply {
                this.duration = duration
                addUpdateListener(NativeAnchoredDropdownSessionAnimationUpdate(this@Session, expanding, position, toPosition, reveal, toReveal))
                addListener(NativeAnchoredDropdownSessionAnimationEndListener(this@Session, completion))
                start()
            }
        }

        /** Stops the running animation without its completion. */
        fun stopAnimation() {
            val running = animator ?: return
            animator = null
            running.removeAllListeners()
            running.removeAllUpdateListeners()
            running.cancel()
        }

        /**
         * Moves to a row, clamped to the list. While closing it is the end of the collapse: once
         * the wheel is hidden the row is published conclusively and the session closes.
         */
        fun settle(index: Int, preserveSettleTarget: Boolean) {
            if (disposed || retiring || plan == null) return
            val target = index.coerceIn(0, lastPosition)
            if (closing) {
                if (reveal == 0f) {
                    position = target.toFloat()
                    settled = target
                    publish(target, true)
                    dispose()
                }
                return
            }
            val previous = settled
            settled = target
            if (preserveSettleTarget) candidatePosition = target
            if (target != previous) publish(target, false)
            animate(target.toFloat(), 1f, metrics.settleMillis, true) {}
        }

        /** Starts closing on a row; the wheel starts the collapse after its next draw. */
        fun collapse(index: Int) {
            if (disposed || retiring || closing || plan == null) return
            wheel.stopFling()
            closing = true
            settled = index.coerceIn(0, lastPosition)
            candidatePosition = settled
            collapseAfterDraw = true
            wheel.updatePositions()
        }

        /** A conclusive publish is the chosen row; the others only follow the wheel. */
        fun publish(index: Int, conclusive: Boolean) {
            if (!conclusive) return
            lastPublished = index
            selectedPosition = index
            onSelect(content.options[index])
        }

        fun userDismiss() {
            if (!disposed && !retiring) onDismiss()
        }

        /** Input stops at once; the session is disposed on the next loop. */
        fun retireFromDispatch() {
            if (disposed || retiring) return
            retiring = true
            wheel.cancelMotion()
            overlayHost.post(NativeAnchoredDropdownSessionDisposeRunnable(this))
        }

        fun dispose() {
            if (disposed) return
            disposed = true
            stopAnimation()
            wheel.cancelMotion()
            if (anchor.viewTreeObserver.isAlive) anchor.viewTreeObserver.removeOnPreDrawListener(preDraw)
            for (index in 0 until rows.size()) rows.valueAt(index).close()
            overlayHost.removeView(root)
            if (sessionIdentity === this) {
                sessionIdentity = null
                dismissCurrent = null
            }
            onOpenChange(false)
        }

/*
 * Draws and drives the scrollable option wheel of an anchored dropdown session. It turns touches,
 * flings, cue taps and accessibility actions into changes of the session's position, settled row
 * and reveal. dispatchTouchEvent does a rounded hit test first, then onTouchEvent either drags the
 * position directly, starts a frame-by-frame fling through advanceFling, or resolves a tap into a
 * collapse, a cue step or a settle. Every position change goes through updatePositions, which
 * mounts only the rows near the window, moves them by translationY and places the two overflow
 * cues. draw rebuilds the rounded reveal path, clips rows to it, then paints the cues, dividers
 * and outline. motionGeneration and flinging are shared by the gesture, the fling loop and
 * stopFling, so that a stale fling frame gives up.
 */
    /**
     * Selection state lives on the session: position, settled, reveal, closing and the mounted
     * rows are all read and written there. This view keeps only gesture, fling and drawing scratch
     * state.
     */
    inner class Wheel(private val session: Session) : FrameLayout(session.dropdown.context) {
        /**
         * Rounded reveal outline rebuilt by updateRevealPath. draw uses it for clipping, fill and
         * stroke, and insideReveal uses it for hit testing; both rebuild it just before use.
         */
        val path: Path = Path()
        val rectangle: RectF = RectF()
        /**
         * Eight radii, one x and y pair per corner, in Path.addRoundRect order: top-left,
         * top-right, bottom-right, bottom-left.
         */
        val cornerValues: FloatArray = FloatArray(8)
        /**
         * Scratch regions for insideReveal, created on the first hit test and reused after that.
         */
        private val hitShape: Region by lazy { Region() }
        private val hitClip: Region by lazy { Region() }
        val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val cuePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
        /**
         * Height in pixels of the edge fade that drawCue paints under each visible cue.
         */
        val cueHeight: Float = 20f * session.dropdown.density.density
        /**
         * Vertical gradient from the collapsed palette colour at the edge to the same RGB with its
         * alpha bits cleared, so rows fade out toward the edge. drawCue flips it for the bottom
         * edge.
         */
        val cueFade: LinearGradient = run {
            val transparent = session.dropdown.palette.collapsed
            LinearGradient(
                0f,
                0f,
                0f,
                cueHeight,
                transparent,
                transparent and 0x00ffffff,
                Shader.TileMode.CLAMP
            )
        }
        /**
         * Id of the pointer driving the gesture. INVALID_POINTER_ID is negative, so the pointer <
         * 0 checks in MOVE and UP mean no gesture is being tracked.
         */
        var pointer = MotionEvent.INVALID_POINTER_ID
        val slop: Int
        val minimumFlingVelocity: Int
        val maximumFlingVelocity: Int
        /**
         * Decay model used on release to turn velocity into a fling distance and duration. It is
         * built lazily from the dropdown's density.
         */
        private val flingDecay: SplineBasedFloatDecayAnimationSpec by lazy {
            SplineBasedFloatDecayAnimationSpec(
                session.dropdown.density
            )
        }
        var downX = 0f
        var downY = 0f
        /**
         * Session position when the drag took over. The dragged position is this value plus the
         * finger's travel measured in rows.
         */
        var gesturePosition = 0f
        /**
         * Key range of the rows currently mounted. The starting value of -1 makes the first
         * updatePositions build the rows.
         */
        var firstMounted = -1
        var lastMounted = -1
        var velocityTracker: VelocityTracker? = null

        /**
         * Becomes true once vertical travel passes slop in this gesture. It is reset by
         * cancelMotion and on release.
         */
        var dragging = false
        /**
         * Cue bounds captured at ACTION_DOWN, so a release is judged against where the cue was
         * when it was pressed.
         */
        val pressedCueBounds: RectF = RectF()
        var pressedCue: NativeDropdownOverflowCue? = null
        var heldIndication: RowIndication? = null
        /**
         * Row under the finger at ACTION_DOWN. A tap collapses only when it is released on this
         * same row.
         */
        var downRow = 0
        /**
         * Both cues route their clicks to stepCue: the previous cue passes -1 and the next cue
         * passes 1.
         */
        private val previousCue = NativeDropdownOverflowCue(
            context,
            -1,
            session.dropdown.density.density,
            session.dropdown.palette.ink
        ) { cueDirection: Int -> stepCue(cueDirection) }
        private val nextCue = NativeDropdownOverflowCue(
            context,
            1,
            session.dropdown.density.density,
            session.dropdown.palette.ink
        ) { cueDirection: Int -> stepCue(cueDirection) }
        /**
         * Incremented by stopFling. A fling frame or release handler that captured an older value
         * knows it was superseded and stops.
         */
        var motionGeneration = 0
        var flingPath: NativeDropdownFlingPath? = null
        var flingTiming: NativeDropdownFlingTiming? = null
        /**
         * Posted on each animation frame while flinging. It reads the current animator duration
         * scale every time it runs.
         */
        private val flingFrame = Runnable {
            advanceFling(Matrix.readCachedAnimatorDurationScale(context))
        }
        var flinging = false
        /**
         * explicitTap stays true only while every sample of the pointer is within slop of the down
         * point. earlyTap marks a down seen before the plan existed. stopTap marks a down that
         * interrupted a fling. interruptedSnap marks a down that stopped a settle animation short
         * of its row.
         */
        var explicitTap = false
        var earlyTap = false
        var stopTap = false
        var interruptedSnap = false
        /**
         * Bottom edge of the revealed list, in view pixels: the anchor row's bottom plus the rows
         * below it, capped by viewport space and scaled by reveal. For example, anchorTop 200,
         * rowHeight 50, position 2, lastPosition 10, viewport bottom 600 and reveal 0.5 give below
         * 400 and remaining 350, so 200 + 50 + 175 = 425. Without a viewport it is just the anchor
         * row's bottom.
         */
        private val revealBottom: Float
            get() = session.viewport?.let { metrics ->
                val position = session.position
                val lastPosition = session.lastPosition
                val reveal = session.reveal

                val top = metrics.anchorTop.toFloat()
                val rowHeight = metrics.rowHeight.toFloat()
                // Uses the fractional position, so rows that are partly scrolled past still count
                // toward the space below.
                val below = (lastPosition - position) * rowHeight
                val remaining = (metrics.bottom - metrics.anchorTop - metrics.rowHeight).toFloat()
                top + rowHeight + minOf(below, remaining) * reveal
            } ?: (session.anchorY + session.rowHeight)

        /**
         * Mirror of revealBottom: anchorTop minus the rows above, capped at the space up to the
         * viewport top and scaled by reveal. For example, position 2, rowHeight 50, anchorTop 200,
         * viewport top 50 and reveal 1 give 200 - min(100, 150) = 100.
         */
        private val revealTop: Float
            get() = session.viewport?.let { metrics ->
                val position = session.position
                val reveal = session.reveal

                val anchor = metrics.anchorTop.toFloat()
                val above = position * metrics.rowHeight
                val remaining = (metrics.anchorTop - metrics.top).toFloat()
                anchor - minOf(above, remaining) * reveal
            } ?: session.anchorY

        init {
            // A ViewGroup that will not draw and has no background skips draw() and goes straight
            // to dispatchDraw. Without this line the reveal fill, cues and outline would never
            // paint.
            setWillNotDraw(false)
            // Rows and cues are translated outside their layout slots; clipping is done by the
            // reveal path in draw instead.
            clipChildren = false
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
            // Cues are added before any row, so rows are inserted among the children by their own
            // key order.
            addView(previousCue)
            addView(nextCue)
            // Touch slop and fling velocity limits come from the system configuration and are
            // already scaled for the display.
            with(ViewConfiguration.get(context)) {
                slop = scaledTouchSlop
                minimumFlingVelocity = scaledMinimumFlingVelocity
                maximumFlingVelocity = scaledMaximumFlingVelocity
            }
        }

        /**
         * Moves the settled row one step in the cue's direction, clamped to the list, so settled 0
         * with direction -1 stays at 0. It does nothing while closing or when the session rejects
         * live input.
         */
        fun stepCue(direction: Int) {
            val settlement = session
            if (settlement.closing || !settlement.liveInput(true)) return
            settlement.settle(
                (settlement.settled + direction).coerceIn(0, settlement.lastPosition),
                true
            )
        }

        /**
         * Resets the touch gesture, its presses and any running fling.
         */
        fun cancelMotion() {
            // Cancels the press outright rather than releasing it. earlyTap and the session's own
            // animations are left untouched, and the velocity tracker is kept for reuse.
            clearPress(true)
            stopFling()
            pointer = MotionEvent.INVALID_POINTER_ID
            dragging = false
            explicitTap = false
            stopTap = false
            interruptedSnap = false
            velocityTracker?.clear()
        }

        /**
         * Drops both pending presses. With immediate, the cue's press is cancelled; otherwise a
         * still-pressed cue is released with an End command. The held row indication always gets
         * End. A command for an indication that is not yet measured is queued in pendingPresses
         * instead of applied.
         */
        fun clearPress(immediate: Boolean) {
            val cue = pressedCue
            pressedCue = null
            val commitCommand =
                RowIndication.PressCommand.End
            if (immediate) cue?.cancelPress()
            else if (cue != null && cue.isPressed) {
                cue.isPressed = false
                val cueIndication = cue.indication
                if (cueIndication != null) {
                    if (cueIndication.measured) cueIndication.applyPress(commitCommand)
                    else cueIndication.pendingPresses.add(commitCommand)
                }
            }
            val indication = heldIndication
            heldIndication = null
            if (indication != null) {
                if (indication.measured) indication.applyPress(commitCommand)
                else indication.pendingPresses.add(commitCommand)
            }
        }

        override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
            // Only the down decides. A down outside the rounded reveal is declined, so the rest of
            // that gesture goes elsewhere. Before the plan exists, every down is accepted so the
            // early-tap path can see it.
            if (ev.actionMasked == MotionEvent.ACTION_DOWN && session.plan != null) {
                if (!insideReveal(ev.x, ev.y)) return false
            }
            return super.dispatchTouchEvent(ev)
        }

        /**
         * Children never receive touches directly. Cue presses and clicks are driven from
         * onTouchEvent, which calls performClick itself.
         */
        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = true

        override fun onTouchEvent(event: MotionEvent): Boolean = run touch@{
            val rows = session.rows
            val lastPosition = session.lastPosition
            val rowHeight = session.rowHeight
            // Touches that arrive after dispose or during retirement are swallowed without effect.
            if (session.disposed || session.retiring) return@touch true

            // Until the plan is ready, a completed tap dismisses the session.
            if (session.plan == null || earlyTap) {
                // Down arms the early tap, up disposes the session, and cancel disarms it.
                // earlyTap keeps the whole gesture on this path even if the plan appears partway
                // through it.
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> earlyTap = true
                    MotionEvent.ACTION_UP -> {
                        session.dispose()
                        return@touch true
                    }

                    MotionEvent.ACTION_CANCEL -> earlyTap = false
                }
                return@touch true
            }

            when (event.actionMasked) {
                // A second finger ends any tap or press feedback, and the first pointer keeps
                // driving the drag. With no tracked pointer the event falls through and is
                // ignored.
                MotionEvent.ACTION_POINTER_DOWN -> {
                    clearPress(true)
                    explicitTap = false
                    if (pointer >= 0) {
                        velocityTracker?.addMovement(event)
                        return@touch true
                    }
                }

                MotionEvent.ACTION_DOWN -> {
                    // Read before cancelMotion, which calls stopFling and clears the flag.
                    val interruptedFling = flinging
                    cancelMotion()
                    stopTap = interruptedFling
                    if (!session.closing) {
                        // A snap counts as interrupted only when the session animator was running
                        // and the position had not yet reached the settled row.
                        interruptedSnap = !interruptedFling &&
                                session.animator?.isRunning == true &&
                                session.position != session.settled.toFloat()
                        session.stopAnimation()
                    }
                    // A down outside the reveal is consumed but starts nothing: pointer stays
                    // invalid, so the following MOVE and UP events are ignored.
                    if (!insideReveal(event.x, event.y)) return@touch true
                    downRow = rowAt(event.y)
                    val pressedRow = rows[downRow]
                    pressedRow?.importantForAccessibility
                    if (!session.closing && session.reveal < 1f) session.animate(
                        session.position,
                        1f,
                        300L,
                        false
                    ) {}
                    // Snapshot of the position; a drag measures its travel from here.
                    gesturePosition = session.position
                    pointer = event.getPointerId(0)
                    downX = event.x
                    downY = event.y
                    dragging = false
                    // A tap counts only if it starts within the view's width.
                    explicitTap = event.x in 0f..<width.toFloat()
                    // No press feedback while closing, or when this touch only stops a fling.
                    if (!session.closing && !interruptedFling) {
                        // The previous cue is tested before the next one; a hit on either cue
                        // takes precedence over the row beneath it.
                        pressedCue =
                            previousCue.takeIf { it.contains(event.x, event.y) }
                                ?: nextCue.takeIf { it.contains(event.x, event.y) }
                        pressedCue?.let { cue ->
                            pressedCueBounds.set(
                                cue.left.toFloat(), cue.top.toFloat(),
                                cue.right.toFloat(), cue.bottom.toFloat()
                            )
                            val x = event.x
                            val y = event.y
                            if (cue.isAttachedToWindow && cue.contains(x, y) && !cue.isPressed) {
                                // The indication is installed on the first press and measured at
                                // the cue's size. The press point is given in cue coordinates.
                                var indication = cue.indication
                                if (indication == null) {
                                    indication = Matrix.install(cue, cue.ink) {
                                        Matrix.readCachedAnimatorDurationScale(cue.context)
                                    }
                                    indication.onMeasured(cue.density, cue.width, cue.height)
                                    cue.indication = indication
                                }
                                cue.isPressed = true
                                val press = RowIndication.PressCommand.Press(
                                    x - cue.left,
                                    y - cue.top
                                )
                                if (indication.measured) indication.applyPress(press)
                                else indication.pendingPresses.add(press)
                            }
                        }
                            ?: run {
                                // With no cue hit, the row under the finger gets press feedback.
                                // It is laid out first so its foreground indication has a size,
                                // and the press y is shifted by translationY into row coordinates.
                                val row = rows[downRow]
                                heldIndication = if (row == null) null else run {
                                    prepareRow(row)
                                    (row.foreground as? RowIndication)?.also { indication ->
                                        indication.setVisible(true, false)
                                        val press = RowIndication.PressCommand.Press(
                                            event.x,
                                            event.y - row.translationY
                                        )
                                        if (indication.measured) indication.applyPress(press)
                                        else indication.pendingPresses.add(press)
                                    }
                                }
                            }
                    }
                    (velocityTracker ?: VelocityTracker.obtain().also {
                        velocityTracker = it
                    }).addMovement(event)
                }

                MotionEvent.ACTION_MOVE -> {
                    if (pointer >= 0) {
                        // If the tracked pointer is missing from the event, the gesture ends and
                        // the wheel settles.
                        val index = event.findPointerIndex(pointer)
                        if (index < 0) {
                            endGesture()
                            return@touch true
                        }
                        velocityTracker?.addMovement(event)
                        trackExplicitTap(event, index)
                        // deltaY is positive when the finger moves up, which advances the position
                        // toward later rows.
                        val deltaY = downY - event.getY(index)
                        if (
                            !dragging && abs(deltaY) > slop
                        ) {
                            // The drag restarts from the current session position at the moment
                            // slop is crossed, and it clears closing so the reveal grows back.
                            gesturePosition = session.position
                            dragging = true
                            session.closing = false
                            session.animate(
                                gesturePosition,
                                1f,
                                300L,
                                false
                            ) {}
                        }
                        if (dragging) {
                            // Example: gesturePosition 3, rowHeight 50 and the finger moved up 75
                            // px give 3 + 1.5 = 4.5, which is clamped to 0..lastPosition.
                            // roundToInt then makes settled 5.
                            session.position =
                                (gesturePosition + deltaY / rowHeight).coerceIn(
                                    0f,
                                    lastPosition.toFloat()
                                )
                            val previous = session.settled
                            session.settled = session.position.roundToInt()
                            // The candidate row and the non-conclusive publish change only when
                            // the nearest row changes, not on every pixel.
                            if (session.settled != previous) session.candidatePosition =
                                session.settled
                            updatePositions()
                            if (session.settled != previous) session.publish(
                                session.settled,
                                conclusive = false
                            )
                        }
                    }
                }

                MotionEvent.ACTION_POINTER_UP -> {
                    // Lifting the tracked pointer ends the gesture. Lifting any other finger only
                    // feeds the tracker.
                    val removed = event.getPointerId(event.actionIndex)
                    if (removed == pointer) {
                        endGesture()
                        return@touch true
                    }
                    if (pointer >= 0) velocityTracker?.addMovement(event)
                }

                MotionEvent.ACTION_CANCEL -> {
                    endGesture()
                    return@touch true
                }

                MotionEvent.ACTION_UP -> {
                    // Nothing to finish when no gesture was started.
                    if (pointer < 0) return@touch true
                    val index = event.findPointerIndex(pointer)
                    if (index < 0) {
                        endGesture()
                        return@touch true
                    }
                    trackExplicitTap(event, index)
                    val releasedCue = pressedCue
                    // True only if the cue is still pressed and the release falls inside the
                    // bounds it had at the down.
                    val startedOnThisCue = releasedCue?.let { cue ->
                        cue.isPressed && pressedCueBounds.contains(
                            event.getX(index),
                            event.getY(index)
                        )
                    } == true
                    // Releases, rather than cancels, any press, so the feedback gets its End
                    // command.
                    clearPress(false)
                    val deltaY = downY - event.getY(index)
                    // A release past slop counts as a drag even if no MOVE crossed the slop.
                    val dragged = dragging || abs(deltaY) > slop
                    val tracker = velocityTracker
                    tracker?.addMovement(event)
                    val maximumFlingVelocity = maximumFlingVelocity
                    // Velocity in px per second, capped at the system maximum.
                    if (dragged) tracker?.computeCurrentVelocity(
                        1000,
                        maximumFlingVelocity.toFloat()
                    )
                    // Negated because an upward flick, which has a negative Y velocity, moves
                    // toward higher positions.
                    val initialVelocity =
                        if (dragged) -(tracker?.getYVelocity(pointer) ?: 0f) else 0f
                    // The interrupt flags are captured and reset before any branch below can
                    // return.
                    val stoppedSession = stopTap
                    val stoppedSnap = interruptedSnap
                    stopTap = false
                    interruptedSnap = false
                    pointer = MotionEvent.INVALID_POINTER_ID
                    tracker?.clear()
                    if (dragged) {
                        // A drag whose slop was crossed only on release gets the same start as one
                        // begun in MOVE.
                        if (!dragging) {
                            gesturePosition = session.position
                            session.closing = false
                            session.animate(
                                gesturePosition,
                                1f,
                                300L,
                                false
                            ) {}
                        }
                        session.closing = false
                        session.position = (gesturePosition + deltaY / rowHeight)
                            .coerceIn(0f, lastPosition.toFloat())
                        val previous = session.settled
                        session.settled = session.position.roundToInt()
                        if (session.settled != previous) session.candidatePosition =
                            session.settled
                        dragging = false
                        // Captured before updatePositions and publish run. If those lead to a
                        // stopped fling, closing or dispose, stillCurrent turns false and no new
                        // fling starts.
                        val generation = motionGeneration
                        updatePositions()
                        if (session.settled != previous) session.publish(
                            session.settled,
                            conclusive = false
                        )
                        val stillCurrent =
                            !session.disposed && !session.closing &&
                                    pointer < 0 &&
                                    generation == motionGeneration
                        if (stillCurrent) {
                            stopFling()
                            // !(abs <= MAX_VALUE) is also true for NaN and infinite velocity, so
                            // those settle instead of flinging.
                            if (!(abs(initialVelocity) <= Float.MAX_VALUE) ||
                                abs(initialVelocity) < minimumFlingVelocity
                            ) {
                                // A drag too slow to fling settles to its nearest row.
                                session.settle(session.settled, false)
                            } else {
                                // The velocity is clamped and rounded to whole px/s before the
                                // decay model is asked. travel is the decay distance signed by the
                                // fling direction.
                                val roundedVelocity = initialVelocity
                                    .coerceIn(
                                        -maximumFlingVelocity.toFloat(),
                                        maximumFlingVelocity.toFloat()
                                    )
                                    .roundToInt()
                                    .toFloat()
                                val travel = flingDecay.flingInfo(roundedVelocity).distance *
                                        sign(roundedVelocity)

                                if (travel.isFinite()) {
                                    val distance = travel.toInt()
                                    val current = session.position
                                    // Nearest row to the decay end, never behind the
                                    // fling direction.
                                    val target: Int? =
                                        if (current.isFinite() && roundedVelocity.isFinite() &&
                                            rowHeight > 0 && lastPosition >= 0
                                        ) {
                                            // Example: distance 230 px, rowHeight 50, start 2.3
                                            // and lastPosition 10 give 4.6 + 2.3 = 6.9, and 6.9 +
                                            // 0.5 floors to 7. A positive velocity keeps at least
                                            // ceil(2.3) = 3, so the target is 7. A 10 px flick
                                            // gives 3, still ahead of 2.3. A -10 px flick gives
                                            // floor(2.6) = 2, which min with floor(2.3) keeps at
                                            // 2.
                                            val last = lastPosition.toDouble()
                                            val start = current.toDouble().coerceIn(0.0, last)
                                            var row = Math.floor(
                                                (distance.toDouble() / rowHeight + start)
                                                    .coerceIn(0.0, last) + 0.5
                                            ).toInt().coerceIn(0, lastPosition)
                                            if (roundedVelocity > 0f) {
                                                row = max(row, Math.ceil(start).toInt())
                                            } else if (roundedVelocity < 0f) {
                                                row = min(row, Math.floor(start).toInt())
                                            }
                                            row = row.coerceIn(0, lastPosition)
                                            // Null when the row index cannot be held exactly as a
                                            // Float.
                                            if (row.toFloat().toDouble() != row.toDouble()) null else row
                                        } else {
                                            null
                                        }
                                    if (target != null) {
                                        val rowPosition = session.position
                                        // Already on the target row, so only settled is updated,
                                        // with no animation.
                                        if (rowPosition == target.toFloat()) {
                                            session.settled = target
                                            updatePositions()
                                        } else {
                                            // flingInfo's duration multiplied by 1,000,000 gives
                                            // nanoseconds, the unit used by the timing below.
                                            val duration =
                                                flingDecay.flingInfo(roundedVelocity).duration * 1_000_000L
                                            val origin = session.position
                                            require(
                                                origin.isFinite() && origin >= 0f &&
                                                        target >= 0 && rowHeight > 0
                                            )
                                            // exact is true when the target row lies more than
                                            // twice the decay distance away. For example, a 10 px
                                            // flick from 2.3 that must still reach row 3 has 35 px
                                            // of row travel against a 20 px limit, so it takes the
                                            // fixed 210,000,000 ns.
                                            val exact = abs(target - origin.toDouble()) * rowHeight >
                                                    abs(distance.toDouble()) * 2.0
                                            require(rowPosition.isFinite() && target >= 0 && rowHeight > 0)
                                            require(travel.isFinite() && duration >= 0L)
                                            val rowTravel = abs(target - rowPosition.toDouble()) * rowHeight
                                            // Otherwise the decay duration is scaled by rowTravel
                                            // / |travel|, capped at 1, with a floor of 1 ns.
                                            // Travel 230 with rowTravel 235 uses the full
                                            // duration; rowTravel 115 uses half of it.
                                            val flingDuration = if (rowTravel == 0.0) {
                                                0L
                                            } else if (!exact && travel != 0f) {
                                                val share = rowTravel / abs(travel.toDouble())
                                                max((duration * min(share, 1.0)).toLong(), 1L)
                                            } else {
                                                210_000_000L
                                            }
                                            flingPath = NativeDropdownFlingPath(
                                                session.position,
                                                target
                                            )
                                            flingTiming = NativeDropdownFlingTiming(
                                                flingDuration,
                                                System.nanoTime()
                                            )
                                            flinging = true
                                            val scale =
                                                Matrix.readCachedAnimatorDurationScale(context)
                                            // With animations off (scale 0), the fling jumps to
                                            // its end in one call instead of waiting for a frame.
                                            if (scale == 0f) advanceFling(scale)
                                            else postOnAnimation(flingFrame)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (!dragged) {
                        // A tap that stopped a fling only snaps to the nearest row.
                        if (stoppedSession) {
                            session.settle(session.settled, false)
                            return@touch true
                        }
                        val x = event.getX(index)
                        val y = event.getY(index)
                        // A release outside the reveal disposes the session only when it is
                        // closing and fully hidden; otherwise only the snap check below can still
                        // apply.
                        if (!insideReveal(x, y)) {
                            if (session.closing && session.reveal == 0f) session.dispose()
                        } else if (releasedCue != null && explicitTap && startedOnThisCue) {
                            // The cue clicks only when pressed and released inside it.
                            releasedCue.performClick()
                            return@touch true
                        } else if (releasedCue == null) {
                            // A tap while closing cancels the close and animates back to the
                            // settled row.
                            if (session.closing) {
                                session.closing = false
                                session.animate(
                                    session.settled.toFloat(),
                                    1f,
                                    300L,
                                    true
                                ) {}
                            } else if (explicitTap) {
                                // A collapse needs the release to land on the same row as the down
                                // and inside that row's translated bounds.
                                if (rowAt(y) == downRow) {
                                    val dropdown = rows[downRow]
                                    if (dropdown != null) {
                                        val rowY = y - dropdown.translationY
                                        if (rowY >= 0f && rowY < rowHeight) {
                                            session.collapse(downRow)
                                            return@touch true
                                        }
                                    }
                                }
                            }
                        }
                        // A tap that stopped a snap finishes the snap, unless a collapse or cue
                        // click has already returned.
                        if (stoppedSnap) {
                            session.settle(session.settled, false)
                            return@touch true
                        }
                    }
                    return@touch true
                }

            }
            true
        }

        /**
         * Tears the gesture down, then disposes a closing session that is fully hidden, or
         * otherwise snaps to the settled row. Used for cancel events, lost pointers and cancelled
         * input.
         */
        fun endGesture() {
            cancelMotion()
            if (session.disposed || session.retiring) return
            if (session.closing && session.reveal == 0f) {
                session.dispose()
                return
            }
            session.settle(session.settled, false)
        }

        /**
         * Clears explicitTap once the current sample or any batched historical sample strays past
         * slop on either axis, and then cancels the press feedback at once. Once false, it stays
         * false for the rest of the gesture.
         */
        fun trackExplicitTap(event: MotionEvent, index: Int) {
            if (!explicitTap) return
            explicitTap = abs(event.getX(index) - downX) <= slop &&
                abs(event.getY(index) - downY) <= slop
            for (history in 0 until event.historySize) {
                if (!explicitTap) break
                explicitTap = abs(event.getHistoricalX(index, history) - downX) <= slop &&
                    abs(event.getHistoricalY(index, history) - downY) <= slop
            }
            if (!explicitTap) clearPress(true)
        }

        /**
         * Computes one fling frame. Elapsed time, divided by the duration scale, is turned into a
         * linear fraction and mapped through the fling spline to a distance fraction. The position
         * moves that fraction of the path's rowDistance from its startPosition, and a fraction of
         * 1 lands exactly on targetRow.
         */
        fun advanceFling(durationScale: Float) {
            if (!flinging || session.disposed || session.closing) return
            val timing = flingTiming ?: return
            val path = flingPath ?: return
            val startedGeneration = motionGeneration
            val now = System.nanoTime()
            val progress: Float
            // A finished timing replays its last fraction instead of advancing.
            if (timing.isFinished) {
                progress = timing.fraction
            } else if (durationScale == 0f) {
                timing.fraction = 1f
                timing.isFinished = true
                progress = 1f
            } else {
                val scale =
                    if (abs(durationScale) <= Float.MAX_VALUE && durationScale > 0f) durationScale.toDouble() else 1.0
                // Time never runs backwards, even if a frame reads a clock value earlier than the
                // last one.
                val frameNanos = max(now, timing.lastNanos)
                timing.elapsedNanos = (frameNanos - timing.lastNanos).toDouble() / scale + timing.elapsedNanos
                timing.lastNanos = frameNanos
                val linear = (timing.elapsedNanos / timing.durationNanos).coerceIn(0.0, 1.0).toFloat()
                progress = if (linear <= 0f) {
                    0f
                } else if (linear >= 1f) {
                    timing.isFinished = true
                    1f
                } else {
                    // Maps the linear time fraction to a distance fraction through the fling
                    // spline.
                    AndroidFlingSpline.distanceCoefficient(linear)
                }
                timing.fraction = progress
            }
            require(abs(progress) <= Float.MAX_VALUE)
            var position = path.startPosition
            val rowDistance = path.rowDistance
            if (rowDistance != 0.0 && progress > 0f) {
                position = if (progress >= 1f) {
                    path.targetRow.toFloat()
                } else {
                    (rowDistance * progress + position).toFloat()
                }
            }
            // Moves only when the position changed, and publishes only when the nearest row
            // changed.
            if (position != session.position) {
                val previous = session.settled
                session.position = position
                session.settled = position.roundToInt()
                if (session.settled != previous) session.candidatePosition = session.settled
                updatePositions()
                if (session.settled != previous) session.publish(session.settled, false)
            }
            // The updates above may have stopped the fling, closed or disposed the session. A
            // changed generation means the fling was stopped, so no further frame is posted.
            if (!flinging || session.disposed || session.closing || startedGeneration != motionGeneration) {
                return
            }
            if (timing.isFinished) stopFling() else postOnAnimation(flingFrame)
        }

        /**
         * Ends any fling and invalidates in-flight frames by incrementing motionGeneration. It
         * still increments the generation when nothing is flinging.
         */
        fun stopFling() {
            flinging = false
            motionGeneration++
            removeCallbacks(flingFrame)
            flingTiming?.isFinished = true
            flingTiming = null
            flingPath = null
        }

        /**
         * Maps a view y to the nearest row key. With position 3, anchorY 200 and rowHeight 50: y
         * 225 gives 3 + 0.5 - 0.5 = 3, and y 260 gives 3.7, which rounds to 4. The result is
         * clamped to 0..lastPosition.
         */
        fun rowAt(y: Float): Int {
            val position = session.position
            val exactRow = position + (y - session.anchorY) / session.rowHeight - .5f
            return exactRow.roundToInt().coerceIn(0, session.lastPosition)
        }

        fun insideReveal(x: Float, y: Float): Boolean {
            // Hit-tests against the rounded reveal path, not just its bounds.
            if (
                x < 0f || x >= width || y < revealTop ||
                y >= revealBottom
            ) return false
            // Rebuilt with the current stroke, so the hit shape matches what draw paints.
            updateRevealPath(resolvedOutlineStroke())
            hitClip.set(0, 0, width, height)
            // Region.setPath needs a clip region; the view's bounds are used for it.
            hitShape.setPath(path, hitClip)
            return hitShape.contains(x.toInt(), y.toInt())
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // Width follows the session's row width, and height resolves 0 against the parent's
            // spec.
            setMeasuredDimension(
                resolveSize(session.rowWidth, widthMeasureSpec),
                resolveSize(0, heightMeasureSpec)
            )
        }

        override fun onLayout(
            changed: Boolean,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int
        ) {
            // Rows are placed by translationY rather than by layout, so layout only triggers a
            // reposition.
            updatePositions()
        }

        /**
         * Measures and lays out a row at exactly rowWidth by rowHeight at the origin. It returns
         * early when the row already has that size and no layout is pending, which makes repeated
         * calls cheap.
         */
        fun prepareRow(row: NativeDropdown) {
            val width = session.rowWidth
            val height = session.rowHeight
            if (!row.isLayoutRequested && row.width == width && row.height == height) return
            row.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            )
            row.layout(0, 0, width, height)
        }

        /**
         * Mounts the rows near the current position, positions every mounted row and both cues,
         * and then requests a redraw. It does nothing until the session has a plan.
         */
        fun updatePositions() {
            val width = session.rowWidth
            val content = session.content
            val rows = session.rows
            val rowHeight = session.rowHeight
            val visible =
                session.plan
                    ?: return
            val position = session.position
            // Example: position 4.4, spaceAbove 3, spaceBelow 2 and count 20 give first = 4 - 3 -
            // 1 = 0 and last = 5 + 2 + 1 = 8, so one spare row sits beyond each side.
            val first = (position.toInt() - visible.spaceAbove - 1)
                .coerceAtLeast(0)
            val visiblePosition = Math.ceil(position.toDouble()).toFloat()
            val last = (visiblePosition.toLong() + visible.spaceBelow + 1L)
                .coerceAtMost(visible.count - 1L)
                .toInt()

            if (first != firstMounted || last != lastMounted) {
                // Walks backwards so that removeAt does not shift entries that have not been
                // visited yet.
                for (index in rows.size() - 1 downTo 0) {
                    val key = rows.keyAt(index)
                    if (key < first || key > last) {
                        val removed = rows.valueAt(index)
                        rows.removeAt(index)
                        // Each removed row is closed before its view is detached.
                        removed.close()
                        removeViewInLayout(removed)
                    }
                }
                for (index in first..last) {
                    if (rows[index] == null) {
                        val plan = checkNotNull(session.plan)
                        require(index >= 0 && index < plan.count)
                        val item = content.options[index]
                        val display =
                            session.optionLabels[index]!!
                        val dropdown = session.dropdown
                        val palette = dropdown.palette
                        val pool = dropdown.resolver
                        val context = dropdown.context
                        val option = content.copy(selected = item, optionLabel = { display })
                        fun option(): NativeDropdown {
                            val row = NativeDropdown(
                                context,
                                ParagraphView(
                                    context,
                                    dropdown.titleStyle,
                                    dropdown.density,
                                    pool,
                                    palette.muted
                                ),
                                ParagraphView(
                                    context,
                                    dropdown.selectedStyle,
                                    dropdown.density,
                                    pool,
                                    palette.ink
                                ),
                                createDropdownIcon(
                                    context,
                                    palette.muted
                                ),
                                palette,
                                { false },
                                { _, _ -> },
                                NativeAnchoredDropdownSessionRowRemoval(session, index),
                                { _, _, color -> color })
                            row.setNoiseIntensity(dropdown.noiseIntensity)
                            val label = option.label

                            // The arrow's content description takes the option label unless the
                            // row is closed.
                            if (!row.closed) (row.arrow.currentMutator as View).contentDescription = label

                            row.bind(option, false, palette, true)

                            val selection = display

                            row.optionAccessibilityLabel = selection
                            // Only the session's selectedPosition row is marked as selected.
                            row.isSelected = index == session.selectedPosition

                            // The row's children are hidden from accessibility, so the row is
                            // announced once through optionAccessibilityLabel.
                            for (childIndex in 0 until row.childCount) {
                                row.getChildAt(childIndex)
                                    .importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                            }
                            return row
                        }
                        val row = option()
                        rows.put(index, row)
                        // Child order follows row order.
                        addViewInLayout(
                            row,
                            rows.indexOfKey(index),
                            LayoutParams(LayoutParams.MATCH_PARENT, rowHeight),
                            true
                        )
                    }
                }
                // Recording the range lets later calls skip the mount pass while the range holds.
                firstMounted = first
                lastMounted = last
            }

            val top = revealTop
            val bottom = revealBottom
            for (index in 0 until rows.size()) {
                val position = rows.keyAt(index)
                val row = rows.valueAt(index)
                // Example: key 5, position 4.4, anchorY 200 and rowHeight 50 give y = 200 + 0.6 *
                // 50 = 230.
                val y = session.anchorY + (position - session.position) * rowHeight
                // Only rows that overlap the reveal are laid out, and only once this view's width
                // matches the row width.
                if (width == this
                        .width && y < bottom && y + rowHeight > top
                ) prepareRow(
                    row
                )
                row.translationY = y
                // Only fully revealed, laid out rows take focus and
                // accessibility.
                val focusable =
                    !session.closing &&
                            row.width == width &&
                            row.height == rowHeight &&
                            y >= top - .5f && y + rowHeight <= bottom + .5f
                // The half-pixel slack keeps float rounding from excluding a row that exactly
                // fits.
                row.isFocusable = focusable
                row.importantForAccessibility =
                    if (focusable) IMPORTANT_FOR_ACCESSIBILITY_YES else IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            }

            // The previous cue shows when the rows above need more height than the viewport offers
            // above the anchor. For example, position 4 with rowHeight 50 needs 200 px, and 200 >
            // 150.5 when 150 px are available.
            val hasPrevious =
                !session.closing && session.reveal > 0f && session.viewport.let { viewport ->
                    viewport != null &&
                            session.position * viewport.rowHeight > viewport.anchorTop - viewport.top + .5f
                }
            // Mirror of hasPrevious, comparing the rows below the anchor row with the viewport
            // space below it.
            val hasNext =
                !session.closing && session.reveal > 0f && session.viewport.let { viewport ->
                    viewport != null &&
                            (session.lastPosition - session.position) * viewport.rowHeight > viewport.bottom - viewport.anchorTop - viewport.rowHeight + .5f
                }
            // Cues are placed between the inner edges of the outline stroke and centred on the
            // anchor row.
            val inset = resolvedOutlineStroke() / 2f
            val mid = session.anchorY + rowHeight / 2f
            val previous = revealTop + inset
            val next = revealBottom - inset
            val height = session.rowHeight
            // Each cue receives both edges, whether both cues are shown, and its own visibility
            // flag.
            previousCue.place(
                this.width,
                previous,
                next,
                mid,
                height,
                hasPrevious && hasNext,
                hasPrevious
            )
            nextCue.place(
                this.width,
                previous,
                next,
                mid,
                session.rowHeight,
                hasPrevious && hasNext,
                hasNext
            )
            // Redraws after every move, because translationY changes alone do not repaint the
            // reveal fill and outline.
            invalidate()
        }

        /**
         * Converts the requested outline width from dp to px and caps it at half the smaller of
         * the view width and the reveal height. For example, 2 dp at density 3 requests 6 px, but
         * a 10 px reveal caps it at 5. With no width set, the stroke is 1 dp.
         */
        fun resolvedOutlineStroke(): Float = session.dropdown.let { dropdown ->
            val width = dropdown.outlineWidthDp
            if (width != null) {
                val requested = width * dropdown.density.density
                val available = min(
                    this.width.toFloat(),
                    revealBottom - revealTop
                ).coerceAtLeast(0f) / 2f
                requested.coerceAtMost(available)
            } else {
                dropdown.density.density
            }
        }

        /**
         * Sets the rounded rectangle inset by half the stroke, so the whole stroke stays inside
         * the reveal, and computes one radius per corner.
         */
        fun updateRevealPath(stroke: Float) {
            val inset = stroke / 2f
            val revealTop = revealTop + inset
            val revealBottom = revealBottom - inset
            rectangle.set(inset, revealTop, (width - inset), revealBottom)
            repeat(4) { corner ->
                val viewport = checkNotNull(session.viewport)

                // Top corners compare the rows above with viewport.rowsAbove; bottom corners
                // compare the rows below with viewport.rowsBelow.
                val distance = if (corner < 2) {
                    session.position to viewport.rowsAbove.toFloat()
                } else {
                    (session.lastPosition - session.position) to viewport.rowsBelow.toFloat()
                }

                val (remainingRows, availableRows) = distance
                val visibility =
                    min(
                        remainingRows,
                        availableRows.toFloat()
                    ).coerceIn(0f..1f)
                // Smoothstep of the visibility: 0.5 gives 0.5, and 0.25 gives 0.0625 * 2.5 =
                // 0.15625.
                val cornerReveal = visibility * visibility * (3f - 2f * visibility)
                val baseRadius =
                    session.radii[corner]
                // Blends the session's base radius toward 16 dp by the corner reveal times the
                // overall reveal. At reveal 0 the base radius is kept.
                val radius =
                    baseRadius + (16f * session.dropdown.density.density - baseRadius) * cornerReveal *
                            session.reveal
                cornerValues[corner * 2] = radius
                cornerValues[corner * 2 + 1] = radius
            }
            // rewind clears the path but keeps its allocated storage for reuse on every frame.
            path.rewind()
            path.addRoundRect(rectangle, cornerValues, Path.Direction.CW)
        }

        override fun drawChild(canvas: Canvas, child: View, drawingTime: Long): Boolean {
            // Skips rows lying wholly above or below the reveal rectangle. draw refreshes the
            // rectangle before the children are drawn.
            if (child.bottom + child.translationY <= rectangle.top || child.top + child.translationY >= rectangle.bottom) {
                return false
            }
            return super.drawChild(canvas, child, drawingTime)
        }

        override fun draw(canvas: Canvas) {
            val rowHeight = session.rowHeight
            val palette = session.dropdown.palette
            // Without a plan nothing is drawn at all, not even the children.
            session.plan ?: return
            val stroke = resolvedOutlineStroke()
            updateRevealPath(stroke)
            val saved = canvas.save()
            // Everything up to the restore is clipped to the rounded reveal: the fill, the rows,
            // the cue fades and the dividers.
            canvas.clipPath(path)
            paint.style = Paint.Style.FILL
            paint.color = palette.collapsed
            canvas.drawPath(path, paint)
            super.draw(canvas)
            if (session.viewport != null && session.reveal > 0f) {
                if (previousCue.visibility == VISIBLE) drawCue(
                    canvas,
                    revealTop,
                    previous = true,
                    previousCue
                )
                if (nextCue.visibility == VISIBLE) drawCue(
                    canvas,
                    revealBottom,
                    previous = false,
                    nextCue
                )
            }
            // Divider lines mark the top and bottom of the anchor row, in the palette's divider
            // colour and at the outline stroke width.
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = stroke
            paint.color = palette.divider
            if (paint.strokeWidth > 0f) {
                canvas.drawLine(0f, session.anchorY, width.toFloat(), session.anchorY, paint)
                canvas.drawLine(
                    0f,
                    session.anchorY + rowHeight,
                    width.toFloat(),
                    session.anchorY + rowHeight,
                    paint
                )
            }
            canvas.restoreToCount(saved)
            // The outline is drawn after the restore, so the clip does not cut off half of the
            // stroke.
            if (paint.strokeWidth > 0f) canvas.drawPath(path, paint)
            if (session.collapseAfterDraw) {
                // The collapse starts on the next animation frame, after this draw.
                session.collapseAfterDraw = false
                postOnAnimation(session.startCollapse)
            }
        }

        /**
         * Paints one edge cue: a fade band from the boundary inward, then a caret over the cue
         * view, both faded by reveal.
         */
        fun drawCue(
            canvas: Canvas,
            boundary: Float,
            previous: Boolean,
            cue: View
        ) {
            val palette = session.dropdown.palette
            val saved = canvas.save()
            canvas.translate(0f, boundary)
            // For the bottom edge the canvas is flipped, so the same drawing runs upward from the
            // boundary and the caret points down.
            if (!previous) canvas.scale(1f, -1f)
            cuePaint.style = Paint.Style.FILL
            cuePaint.shader = cueFade
            cuePaint.alpha = (255f * session.reveal).roundToInt()
            canvas.drawRect(0f, 0f, width.toFloat(), cueHeight, cuePaint)
            cuePaint.shader = null
            cuePaint.color = palette.ink
            cuePaint.alpha = (220f * session.reveal).roundToInt()
            cuePaint.strokeWidth = 1.5f * session.dropdown.density.density
            cuePaint.strokeCap = Paint.Cap.ROUND
            val centerX = width / 2f
            // The caret's half-width is 3 dp, capped at a third of the cue's smaller side. At
            // density 2 with a 12 by 12 cue this is min(6, 4) = 4.
            val halfWidth =
                min(
                    3f * session.dropdown.density.density,
                    min(
                        cue.height / 3f,
                        cue.width / 3f
                    )
                )

            val cueOffset = 5f * session.dropdown.density.density
            // cueY is the cue's distance from the boundary, plus 5 dp when the cue is at least 8
            // dp tall, or else a centring offset for shorter cues.
            val cueY = (if (previous) cue.top - boundary else boundary - cue.bottom) +
                    if (cue.height >= 8f * session.dropdown.density.density) cueOffset else (cue.height - halfWidth) / 2f
            // Two strokes meeting at (centerX, cueY) draw a caret that points toward the boundary.
            canvas.drawLine(
                centerX - halfWidth,
                cueY + halfWidth,
                centerX,
                cueY,
                cuePaint
            )
            canvas.drawLine(
                centerX,
                cueY,
                centerX + halfWidth,
                cueY + halfWidth,
                cuePaint
            )
            canvas.restoreToCount(saved)
        }

        override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
            super.onInitializeAccessibilityNodeInfo(info)
            // Reported as a number picker, so accessibility services treat the view as a stepper.
            // Scroll and dismiss actions are offered only while the session is live.
            info.className = "android.widget.NumberPicker"
            val last = session.lastPosition
            info.isScrollable = !session.closing && !session.disposed && last > 0
            info.isDismissable = !session.closing && !session.disposed
            if (!session.closing && !session.disposed)
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_DISMISS)
            if (!session.closing && !session.disposed && session.settled < last) {
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD)
            }
            if (!session.closing && !session.disposed && session.settled > 0) {
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD)
            }
        }

        override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean {
            // Scroll actions step the settled row by one and return false at either end of the
            // list. Dismiss goes through the session's user dismissal.
            when (action) {
                AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD.id -> {
                    if (session.closing || session.disposed) return false
                    val source = session
                    val index = source.settled
                    if (index <= 0) return false
                    source.settle(index - 1, true)
                    return true
                }

                AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD.id -> {
                    if (session.closing || session.disposed) return false
                    val source = session
                    val index = source.settled
                    if (index >= source.lastPosition) return false
                    source.settle(index + 1, true)
                    return true
                }

                AccessibilityNodeInfo.AccessibilityAction.ACTION_DISMISS.id -> {
                    if (session.closing || session.disposed) return false
                    session.userDismiss()
                    return true
                }
            }
            return super.performAccessibilityAction(action, arguments)
        }

        override fun onCancelPendingInputEvents() {
            // Cancelled input ends the gesture the same way an ACTION_CANCEL does.
            endGesture()
            super.onCancelPendingInputEvents()
        }

        override fun onDetachedFromWindow() {
            // Detaching stops the gesture, the fling and the session animation, and recycles the
            // tracker; the next down obtains a new one.
            cancelMotion()
            velocityTracker?.recycle()
            velocityTracker = null
            session.stopAnimation()
            super.onDetachedFromWindow()
        }

        override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
            super.onWindowFocusChanged(hasWindowFocus)
            // Losing window focus retires the session from input dispatch.
            if (!hasWindowFocus) {
                session.retireFromDispatch()
            }
        }

    }
    }
}
