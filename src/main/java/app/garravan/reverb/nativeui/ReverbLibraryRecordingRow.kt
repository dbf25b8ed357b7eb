/*
 * A reusable list row shows one library recording and animates three things: its selection
 * colours, an expandable player area below the summary, and its own outer size. bind copies a
 * LibraryRecordingRow and its actions into the title, subtitle, timestamp, accessibility labels
 * and two click targets (the body and its leading disc). When the recording id changes, bind
 * resets the input bindings and all motion state, so animations never carry over between
 * recordings. A single ViewFrameLoop advances all three motions on each frame. It applies colours
 * through setFrame, relayouts when a size changes, and posts onExpansionExit after a collapse
 * finishes. unbind clears everything so the view can be bound again.
 */
package app.garravan.reverb.nativeui

import garravan.ui.text.view.ParagraphView

import garravan.ui.reverb.ReverbIconDrawable

import garravan.ui.interaction.view.NativeClickEnvironment

import android.content.Context
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import app.garravan.reverb.NativePagerTouchRoot
import app.garravan.reverb.R
import app.garravan.reverb.ReverbClickPhaseEndpoint

import kotlinx.coroutines.CoroutineScope

import kotlin.math.roundToLong

import garravan.ui.animation.AnimatedValue
import garravan.ui.animation.core.FastOutSlowInEasing
import garravan.ui.animation.core.IntSizeToVector
import garravan.ui.animation.core.tween
import garravan.ui.animation.view.ViewFrameLoop
import garravan.ui.unit.IntSize
import garravan.ui.components.NativeColorScheme
import garravan.ui.components.NativeRecordingRowStyle

class ReverbLibraryRecordingRow(
    context: Context,
    environment: ReverbViewEnvironment,
    scope: CoroutineScope,
    nativeInputRoot: NativePagerTouchRoot,
) : FrameLayout(context) {
    private val nativeInputRoot: View = nativeInputRoot
    /**
     * Replaced by setEnvironment, which also restyles the text, icon and indications to match.
     */
    internal var environment = environment
    private val surface = ReverbGroupLayout(context, cornerRadiusDp = 16f)
    private val body = RecordingRowBody(context, environment)
    private val column = RecordingCardColumn(context, body)
    /**
     * Replaced on a recording switch, in unbind, and in setExpansionView after a finished exit;
     * the viewport reads it through a lambda so it always sees the current instance.
     */
    private var expansionMotion = LibraryExpansionMotion(initiallyExpanded = false)
    private val expansionViewport = LibraryExpansionViewport(context, { expansionMotion }, { scheduleFrame() })

    // Advances every running animation by one frame and reports a finished expansion exit once.
    private val frames = ViewFrameLoop(this, scope, {
        // The loop keeps running only while a row is bound and at least one of the selection,
        // expansion or outer-size motions is still running.
        row != null && (selectionMotion?.running == true || expansionMotion.running || outerSizeMotion?.running == true)
    }) { frameTime, scale ->
        val oldSize = expansionMotion.measuredSize
        val oldOuter = outerSizeMotion?.value
        // Captured before the frame because this frame may finish the motion, and its final
        // colours must still be applied below.
        val wasRunning = selectionMotion?.running == true
        selectionMotion?.let { motion ->
            motion.background.frame(scale, frameTime)
            motion.border.frame(scale, frameTime)
            motion.disc.frame(scale, frameTime)
            motion.icon.frame(scale, frameTime)
            motion.alpha.frame(scale, frameTime)
        }
        val expansion = expansionMotion
        if (expansion.running) {
            // A scale of zero means animations are off: the elapsed time is passed unscaled and
            // the finish flag is true, so size and fade jump to their end.
            require(scale >= 0f) { "negative scale factor" }
            val startFrame = expansion.startFrame ?: frameTime.also { expansion.startFrame = it }
            var playTime = frameTime - startFrame
            // Play time is the elapsed time divided by the duration scale; for example 200 ms
            // elapsed with scale 2 gives 100 ms, so the motion runs half as fast.
            if (scale != 0f) playTime = (playTime.toDouble() / scale).roundToLong()
            expansion.playTime = playTime
            expansion.size?.frame(playTime, scale == 0f)
            expansion.fade?.frame(expansion.playTime, scale == 0f)
            // Once size and fade have both stopped, the phase settles on its target and timing
            // resets so the next segment starts from its own first frame.
            if (!expansion.running) {
                expansion.current = expansion.target
                expansion.startFrame = null
                expansion.playTime = 0L
                if (expansion.current == LibraryExpansionMotion.Phase.PostExit) expansion.exitCompleted = true
            }
        }
        outerSizeMotion?.frame(scale, frameTime)
        if (wasRunning) selectionMotion?.let { setFrame(it.value) }
        expansionViewport.publishAlpha()
        // The viewport relayouts only when the expansion size moved, and the row only when the
        // animated outer size moved.
        if (oldSize != expansionMotion.measuredSize) expansionViewport.requestLayout()
        if (oldOuter != outerSizeMotion?.value) requestLayout()
        val exitingMotion = expansionMotion
        // exitPosted limits this to one post per exit. The posted block rechecks the recording id
        // and the motion instance, because a bind or unbind that runs before the post must not
        // trigger the callback.
        if (exitingMotion.exitCompleted && !exitPosted) {
            exitPosted = true
            val expectedId = row?.recordingId
            post {
                if (row?.recordingId == expectedId && expansionMotion === exitingMotion && exitingMotion.exitCompleted) {
                    onExpansionExit?.invoke()
                }
            }
        }
        // The request is always made; the loop's running predicate decides whether another frame
        // actually happens.
        scheduleFrame()
    }
    private var selectionMotion: LibrarySelectionMotion? = null
    private var outerSizeMotion: AnimatedValue<IntSize, *>? = null
    /**
     * Called on the main thread, after a collapse has fully finished, for the recording that was
     * bound when it finished; unbind clears it.
     */
    var onExpansionExit: (() -> Unit)? = null
    private var exitPosted = false
    /**
     * Both indications read the duration scale lazily, so a change in animator settings applies
     * without reinstalling them.
     */
    private val bodyIndication = ReverbRowIndication.install(body, environment.palette.onSurface) { frames.durationScale }
    private val leadingIndication = ReverbRowIndication.install(body.leading, environment.palette.onSurface) { frames.durationScale }
    /**
     * Asked by each target's input environment whether the parent wants the down event; the
     * default declines every event.
     */
    var parentInterestedInDown: (MotionEvent) -> Boolean = { false }
    private var actions: LibraryRecordingRowActions? = null
    /**
     * Each target has its own controller; the indication sink passes touch coordinates through
     * unchanged.
     */
    private val bodyInput = ReverbClickController(
        body,
        input(body),
        ReverbRowIndicationSink(bodyIndication) { x, y, out -> out.set(x, y) },
    )
    private val leadingInput = ReverbClickController(
        body.leading,
        input(body.leading),
        ReverbRowIndicationSink(leadingIndication) { x, y, out -> out.set(x, y) },
    )
    private var row: LibraryRecordingRow? = null

    val summarySurface: ReverbGroupLayout get() = surface
    val paragraphLeaves: List<ParagraphView> get() = body.paragraphLeaves

    init {
        val leading = body.leading
        // The row stays invisible until the first bind. The container itself is excluded from
        // accessibility; bind gives the body and leading targets their labels.
        visibility = INVISIBLE
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        // Automatic force-dark is disabled so the palette colours are drawn as given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) isForceDarkAllowed = false
        surface.content.addView(column, ReverbGroupLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
        addView(surface, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // The source callbacks and the standard listeners both end in activate or longClick, so
        // either input path produces the same action.
        body.sourceClick = { activate(); true }
        leading.sourceClick = { activate(); true }
        body.sourceLongClick = { longClick(leading = false) }
        leading.sourceLongClick = { longClick(leading = true) }
        body.input = bodyInput
        body.endpoint = ReverbClickPhaseEndpoint(bodyInput)
        leading.input = leadingInput
        leading.endpoint = ReverbClickPhaseEndpoint(leadingInput)
        body.setOnClickListener { activate() }
        leading.setOnClickListener { activate() }
        body.setOnLongClickListener { longClick(leading = false) }
        leading.setOnLongClickListener { longClick(leading = true) }
        // Any new body measurement asks for a frame, so the size motions can react to it.
        body.measured = { scheduleFrame() }
    }

    fun bind(row: LibraryRecordingRow, actions: LibraryRecordingRowActions) {
        // A rebind with the same recording keeps its running motions, so a change such as
        // selection animates instead of jumping.
        val switched = this.row?.recordingId != row.recordingId
        if (switched) {
            bodyInput.bind(null)
            leadingInput.bind(null)
            paragraphLeaves.forEach { leaf -> leaf.textAccessibility?.isVisibleCallback = Any() }
            frames.cancel()
            // The selection motion starts at the new row's colours, so there is no fade from the
            // previous recording's frame.
            selectionMotion = LibrarySelectionMotion(rowFrame(row, environment.palette))
            expansionMotion = LibraryExpansionMotion(initiallyExpanded = row.expanded)
            outerSizeMotion = null
            exitPosted = false
        }
        this.row = row
        this.actions = actions
        surface.setRecordingGroupEdges(row.edges)
        val leading = body.leading
        val selected = row.selected
        val selectionActive = row.selectionActive
        body.title.text = row.title
        body.subtitle.text = row.subtitle
        body.timestamp.text = row.timestamp.orEmpty()
        body.hasTimestamp = row.timestamp != null
        // The timestamp is shown only when it exists and no trailing button occupies its place;
        // setSummarySlots applies the same rule.
        body.timestamp.visibility = if (row.timestamp != null && body.trailingContent == null) VISIBLE else GONE
        val selectionAction = context.getString(
            if (selected) R.string.recording_deselect else R.string.recording_select,
        )
        // In selection mode a tap selects or deselects. Otherwise it opens or closes the player,
        // depending on the expanded state.
        body.clickLabel = if (selectionActive) selectionAction
            else context.getString(if (row.expanded) R.string.recording_close_player else R.string.recording_open_player)
        body.longClickLabel = if (selectionActive) selectionAction else context.getString(R.string.open_options)
        // selectedSemantic is null outside selection mode and equals the selected flag inside it.
        body.selectedSemantic = selectionActive.takeIf { it }?.let { selected }
        leading.contentDescription =
            if (row.interactionsEnabled && actions.activate != null) row.title else null
        leading.clickLabel = body.clickLabel
        // The leading target announces the selection action when it has its own long click, and
        // otherwise reuses the body's label.
        leading.longClickLabel = if (actions.leadingLongClick != null) selectionAction else body.longClickLabel
        leading.selectedSemantic = body.selectedSemantic
        body.requestLayout()
        bindInputs()
        val targetFrame = rowFrame(row, environment.palette)
        checkNotNull(selectionMotion).target(targetFrame, frames.durationScale)
        // Expanded rows target Visible. A collapsed row that has entered at some point targets
        // PostExit so it plays an exit. A row that never left PreEnter stays hidden without
        // animating.
        val expansionTarget = if (row.expanded) {
            LibraryExpansionMotion.Phase.Visible
        } else if (expansionMotion.current != LibraryExpansionMotion.Phase.PreEnter) {
            LibraryExpansionMotion.Phase.PostExit
        } else {
            LibraryExpansionMotion.Phase.PreEnter
        }
        val before = expansionMotion.target
        if (before != expansionTarget) {
            expansionMotion.segmentFrom = before
            if (expansionMotion.current != before) expansionMotion.current = before
            expansionMotion.target = if (row.expanded || before != LibraryExpansionMotion.Phase.Visible) {
                expansionTarget
            } else {
                LibraryExpansionMotion.Phase.PostExit
            }
            // A new segment clears any earlier exit completion. It also replays the last full
            // size, if there is one, so the size motion measures against the new target.
            expansionMotion.exitCompleted = false
            expansionMotion.stateUpdate = true
            expansionMotion.fullSize?.let { expansionMotion.measured(it) }
        }
        // Expanding again allows a later collapse to post its exit callback.
        if (row.expanded) exitPosted = false
        // The current animated colours are applied immediately, so the first draw after bind is
        // not stale.
        setFrame(checkNotNull(selectionMotion).value)
        scheduleFrame()
        visibility = VISIBLE
    }

    /**
     * After unbind the row is null, so the next bind always counts as a recording switch and
     * rebuilds the motions.
     */
    fun unbind() {
        bodyInput.bind(null)
        leadingInput.bind(null)
        row = null
        actions = null
        onExpansionExit = null
        frames.cancel()
        selectionMotion = null
        expansionMotion = LibraryExpansionMotion(initiallyExpanded = false)
        outerSizeMotion = null
        expansionViewport.setContent(null)
        val expansion = column.expansion
        if (expansion != null) {
            column.removeView(expansion)
            column.expansion = null
            column.requestLayout()
        }
        val leading = body.leading
        body.paragraphLeaves.forEach { leaf -> leaf.text = "" }
        body.selectedSemantic = null
        leading.selectedSemantic = null
        leading.contentDescription = null
        // The targets are disabled directly and their semantics refreshed, because bindInputs is
        // not called here.
        body.isClickable = false
        body.isLongClickable = false
        body.isFocusable = false
        leading.isClickable = false
        leading.isLongClickable = false
        leading.isFocusable = false
        body.refreshSemanticFlags()
        leading.refreshSemanticFlags()
        visibility = INVISIBLE
    }

    /**
     * Only the viewport wrapper is ever added to the column. Passing null removes it, and a
     * non-null view is placed inside the viewport.
     */
    fun setExpansionView(view: View?) {
        val viewportView = if (view == null) null else expansionViewport
        expansionViewport.setContent(view)
        if (column.expansion !== viewportView) {
            column.expansion?.let { column.removeView(it) }
            column.expansion = viewportView
            viewportView?.let { column.addView(it) }
            column.requestLayout()
        }
        // Once an exit has finished and the content is gone, the motion resets to collapsed so the
        // next expansion starts from PreEnter.
        if (view == null && expansionMotion.exitCompleted) {
            expansionMotion = LibraryExpansionMotion(initiallyExpanded = false)
        }
        requestLayout()
    }

    fun setSummarySlots(content: View?, trailingContent: ReverbStandardIconButtonView?) {
        val body = body
        val leading = body.leading
        val disc = leading.disc
        // Views are swapped only on an identity change, which avoids needless remove, add and
        // layout passes.
        if (leading.content !== content) {
            leading.content?.let(disc::removeView)
            leading.content = content
            content?.let(disc::addView)
            disc.requestLayout()
            disc.invalidate()
        }
        if (body.trailingContent !== trailingContent) {
            body.trailingContent?.let(body::removeView)
            body.trailingContent = trailingContent
            trailingContent?.let(body::addView)
            body.timestamp.visibility =
                if (trailingContent == null && body.hasTimestamp) VISIBLE else GONE
            body.requestLayout()
        }
    }

    fun setFrame(frame: LibraryRecordingRowFrame) {
        surface.setPalette(frame.background, frame.border)
        // The separator colour comes from the environment palette, not from the animated frame.
        surface.setRecordingSeparatorColor(environment.palette.border)
        column.alpha = frame.contentAlpha
        val leading = body.leading
        leading.discColor = frame.disc
        leading.iconColor = frame.icon
        leading.paint.color = frame.disc
        leading.icon.setTint(frame.icon)
        leading.disc.invalidate()
    }

    fun setEnvironment(environment: ReverbViewEnvironment) {
        this.environment = environment
        body.environment = environment
        environment.bindParagraphStyle(body.title, ReverbTextRole.TITLE_MEDIUM, environment.palette.onSurface)
        environment.bindParagraphStyle(body.subtitle, ReverbTextRole.BODY_MEDIUM, environment.palette.onSurfaceVariant)
        environment.bindParagraphStyle(body.timestamp, ReverbTextRole.LABEL_LARGE, environment.palette.onSurface)
        val leading = body.leading
        val densityChanged = leading.environment.textDensity.density !=
            environment.textDensity.density
        leading.environment = environment
        // The icon is rebuilt only when the density changed, and keeps the current icon colour.
        if (densityChanged) leading.icon = ReverbIconDrawable(ReverbIcon.AudioFile, environment.textDensity.density, leading.iconColor)
        leading.disc.invalidateOutline()
        leading.disc.requestLayout()
        leading.disc.invalidate()
        body.requestLayout()
        bodyIndication.updateColor(environment.palette.onSurface)
        leadingIndication.updateColor(environment.palette.onSurface)
        // The selection motion is retargeted at the new palette's colours for the same selection
        // state.
        row?.let {
            selectionMotion?.target(
                rowFrame(it, environment.palette),
                frames.durationScale,
            )
        }
        selectionMotion?.let { setFrame(it.value) }
        scheduleFrame()
    }

    /**
     * Both targets are clickable only when the row allows interaction and an activate action
     * exists.
     */
    fun bindInputs() {
        val row = row
        val actions = actions
        val bodyEnabled = row?.interactionsEnabled == true && actions?.activate != null
        bindInputsBind(actions, bodyEnabled, row, body, bodyInput, false)
        bindInputsBind(actions, bodyEnabled, row, body.leading, leadingInput, true)
    }

    private fun bindInputsBind(
        actions: LibraryRecordingRowActions?,
        bodyEnabled: Boolean,
        row: LibraryRecordingRow?,
        view: RecordingRowInputTarget,
        controller: ReverbClickController,
        leading: Boolean,
    ) {
        // The leading target prefers its own long click and falls back to the row's.
        val leadingEnabled =
            (if (leading) actions?.leadingLongClick ?: actions?.longClick else actions?.longClick) != null
        view.isClickable = bodyEnabled
        // Long click additionally requires a usable long-click handler, and never applies when
        // clicking is disabled.
        view.isLongClickable = bodyEnabled && leadingEnabled
        view.isFocusable = bodyEnabled
        view.refreshSemanticFlags()
        controller.bind(
            if (!bodyEnabled) {
                null
            } else {
                NativeClickBinding(
                    checkNotNull(row).recordingId,
                    true,
                    { view.performClick() },
                    if (leadingEnabled) { { view.performLongClick() } } else null,
                )
            },
        )
        // Reports the current focus to the controller so its state matches the view right after
        // binding.
        controller.focusChanged(view.isFocused)
    }

    /**
     * Returns true only when a long-click handler ran. It returns false when there is no row,
     * interactions are off, activate is missing or no handler applies; the leading target prefers
     * leadingLongClick.
     */
    private fun longClick(leading: Boolean) =
        row?.takeIf { it.interactionsEnabled }?.let { row ->
            val actions = actions ?: return@let null
            if (actions.activate == null) {
                return@let null
            }
            if (leading) {
                actions.leadingLongClick ?: actions.longClick
            } else {
                actions.longClick
            }?.let { handler ->
                { handler(row.recordingId); true }
            }
        }?.invoke() ?: false

    private fun activate() {
        val row = row ?: return
        if (row.interactionsEnabled) actions?.activate?.invoke(row.recordingId)
    }

    // Touch admission and parent interception for one clickable target of the row.
    private fun input(target: View): NativeClickEnvironment = object : NativeClickEnvironment {
        override val nativeInputRoot: View get() = this@ReverbLibraryRecordingRow.nativeInputRoot
        // The minimum touch size is 48 density-independent pixels; at density 2.75 that is 132 px
        // in each direction.
        override val minimumTouchWidthPx: Float get() = environment.textDensity.density * 48f
        override val minimumTouchHeightPx: Float get() = minimumTouchWidthPx
        override fun admitDown(event: MotionEvent): Boolean {
            // Admission uses the target's current size, and passes whether the first pointer is a
            // finger.
            val geometry = reverbGroupGeometry(target.width, target.height, environment.textDensity.density, 0f)
            return geometry.acceptsPointer(
                event.x,
                event.y,
                event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER,
                minimumTouchWidthPx,
            )
        }
        override fun interestedParent(event: MotionEvent): Boolean = parentInterestedInDown(event)
        override fun longPressOwnershipChanged(disallow: Boolean) {
            // While a long press is owned, the parent is told not to intercept, so a scroll does
            // not steal the gesture.
            target.parent?.requestDisallowInterceptTouchEvent(disallow)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        bindInputs()
        scheduleFrame()
    }

    override fun onDetachedFromWindow() {
        // Frames stop and both bindings are dropped before detaching; onAttachedToWindow restores
        // the bindings.
        frames.cancel()
        bodyInput.bind(null)
        leadingInput.bind(null)
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val surfaceWidth = widthMeasureSpec
        val surfaceHeight = heightMeasureSpec
        surface.measure(surfaceWidth, surfaceHeight)
        // The surface size is packed with width in the high 32 bits and height in the low 32 bits;
        // for example 1080×200 becomes (1080 shl 32) or 200.
        val packed = (surface.measuredWidth.toLong() shl 32) or
            (surface.measuredHeight.toLong() and 0xffffffff)
        // Created on the first measure with that size, so the first layout does not animate. Later
        // size changes tween over 320 ms, and the measured dimension follows the animated value,
        // resolved against the specs.
        val motion = outerSizeMotion ?: AnimatedValue(
            initialValue = IntSize(packed),
            typeConverter = IntSizeToVector,
            animationSpec = tween(320, easing = FastOutSlowInEasing),
        ) { invalidate(); scheduleFrame() }.also { outerSizeMotion = it }
        motion.target(IntSize(packed), frames.durationScale)
        val value = motion.value
        setMeasuredDimension(
            View.resolveSize(value.width, widthMeasureSpec),
            View.resolveSize(value.height, heightMeasureSpec),
        )
        scheduleFrame()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val surface = surface
        // In right-to-left layouts the surface is aligned to the right edge; for example width
        // 1080 and surface width 1000 give left 80.
        val surfaceLeft = if (layoutDirection == LAYOUT_DIRECTION_RTL) {
            width - surface.measuredWidth
        } else {
            0
        }
        surface.layout(
            surfaceLeft,
            0,
            surfaceLeft + surface.measuredWidth,
            surface.measuredHeight,
        )
    }

    private fun scheduleFrame() {
        frames.request()
    }

    /** The row's colours for its selection state, as the shared recording-row style paints them. */
    private fun rowFrame(row: LibraryRecordingRow, palette: NativeColorScheme): LibraryRecordingRowFrame =
        NativeRecordingRowStyle().target(palette, row.selected).run {
            LibraryRecordingRowFrame(background, border, disc, icon, contentAlpha)
        }
}
