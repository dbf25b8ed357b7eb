/*
 * A reusable list row view that shows one recording's summary card and, when expanded, a region
 * below it, animating selection colors, expansion phases and its own outer size. bind copies a
 * LibraryRecordingRow into the body texts, labels and semantics, retargets the selection paint and
 * the expansion phase, then requests a frame from the shared ViewFrameLoop. unbind resets all of
 * that so the view can be reused. Clicks and long clicks from the body and from its leading disc
 * all pass through activate and longClick. These check interactionsEnabled and the absence of a
 * surface recipe before calling the row actions with the recording id. onMeasure animates only the
 * summary part of the height and adds the expansion height on top without animation.
 */
package garravan.ui.reverb.library

import android.content.Context
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import garravan.ui.common.SlotHolder4
import app.garravan.reverb.R
import kotlinx.coroutines.CoroutineScope
import garravan.ui.animation.AnimatedValue
import garravan.ui.animation.SpringValue
import garravan.ui.animation.core.FastOutSlowInEasing
import garravan.ui.animation.core.IntSizeToVector
import garravan.ui.animation.core.tween
import garravan.ui.animation.view.ViewFrameLoop
import garravan.ui.components.NativeCircularProgress
import garravan.ui.components.NativeGroupLayout
import garravan.ui.components.NativeRecordingRowPaint
import garravan.ui.components.NativeRecordingRowStyle
import garravan.ui.graphics.Matrix
import garravan.ui.input.phase.ViewClickPhaseEndpoint
import garravan.ui.interaction.view.NativeClickBinding
import garravan.ui.interaction.view.NativeClickEnvironment
import garravan.ui.interaction.view.ViewClickController
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.reverb.ReverbIcon
import garravan.ui.reverb.ReverbIconDrawable
import garravan.ui.reverb.ReverbStandardIconButtonView
import garravan.ui.reverb.ReverbTextSurface
import garravan.ui.reverb.ReverbTheme
import garravan.ui.text.NativeTypographyRole
import garravan.ui.text.view.ParagraphView
import garravan.ui.unit.IntSize

/**
 * Its only direct child is the grouped surface, whose content holds the column built around the
 * body. The row stays INVISIBLE until the first bind.
 */
class ReverbLibraryRecordingRow(
    context: Context,
    private var environment: ReverbEnvironment,
    scope: CoroutineScope,
    private val nativeInputRoot: View,
) : FrameLayout(context) {
    /**
     * Read once at construction and never refreshed, so setEnvironment applies new palettes to
     * this same style.
     */
    private val surfaceStyle: NativeRecordingRowStyle =
        environment.theme.appearance.groupSurfaces.recordingRow
    private val surface: NativeGroupLayout =
        surfaceStyle.surface.create(context, ReverbTextSurface::invalidate)
    private val body = RecordingRowBody(context, environment)
    private val column = RecordingCardColumn(context, body)
    /**
     * Replaced with a new instance on a new recording, on unbind and after a finished exit; the
     * viewport reads it through a lambda, so it always sees the current instance.
     */
    private var expansionMotion = LibraryExpansionMotion(false)
    private val expansionViewport = LibraryExpansionViewport(context, { expansionMotion }, { scheduleFrame() })
    private val frames = ViewFrameLoop(
        this,
        scope,
        {
            // Frames continue only while a row is bound and at least one of these motions is
            // running; with no row bound, the loop stops even in the middle of an animation.
            row != null && (
                selectionMotion?.running == true ||
                    expansionMotion.running ||
                    outerSizeMotion?.running == true ||
                    column.headerFade?.motion?.running == true ||
                    column.outgoing?.fade?.motion?.running == true
                )
        },
        ::sampleFrame,
    )
    /**
     * Density is read lazily from display metrics; sizes reach the indications through
     * body.measured in init.
     */
    private val bodyIndication =
        Matrix.install(body, environment.theme.palette.onSurface) { context.resources.displayMetrics.density }
    private val leadingIndication =
        Matrix.install(body.leading, environment.theme.palette.onSurface) { context.resources.displayMetrics.density }
    /**
     * The default never claims the down event; the controllers read it through a lambda, so a
     * parent can replace it after construction.
     */
    var parentInterestedInDown: (MotionEvent) -> Boolean = { false }
    private val bodyInput = ViewClickController(
        body,
        input(body),
        SlotHolder4(bodyIndication) { },
    )
    private val leadingInput = ViewClickController(
        body.leading,
        input(body.leading),
        SlotHolder4(leadingIndication) { },
    )

    /** Touch admission and parent interception for one clickable target of the row. */
    private fun input(target: View): NativeClickEnvironment = object : NativeClickEnvironment {
        override val nativeInputRoot: View get() = this@ReverbLibraryRecordingRow.nativeInputRoot
        // 48 dp minimum touch target, in pixels at the current density.
        override val minimumTouchWidthPx: Float get() = environment.theme.density.density * 48f
        override val minimumTouchHeightPx: Float get() = minimumTouchWidthPx
        override fun admitDown(event: MotionEvent): Boolean = true
        override fun interestedParent(parentEvent: MotionEvent): Boolean = parentInterestedInDown(parentEvent)
        override fun longPressOwnershipChanged(isLongPressOwned: Boolean) {
            // While the target owns a long press, the parent is kept from intercepting it.
            target.parent?.requestDisallowInterceptTouchEvent(isLongPressOwned)
        }
    }

    /**
     * A null row means unbound; activate, longClick, bindInputs and the frame predicate all check
     * it.
     */
    private var row: LibraryRecordingRow? = null
    private var actions: LibraryRecordingRowActions? = null
    /**
     * Created fresh on every bind whose recording id differs from the previous one, and cleared by
     * unbind.
     */
    private var selectionMotion: ReverbTheme? = null
    /**
     * Created lazily by onMeasure and dropped on a new recording, so the first measure after a
     * change starts at the measured size.
     */
    private var outerSizeMotion: AnimatedValue<IntSize, *>? = null
    private var exitPosted = false

    var onExpansionExit: (() -> Unit)? = null
    /**
     * Fired on both view and window visibility changes.
     */
    var onPresentationVisibilityChanged: (() -> Unit)? = null
    val summarySurface: NativeGroupLayout
        get() = surface

    val paragraphLeaves: List<ParagraphView>
        get() = body.paragraphLeaves

    val recordingId: String?
        get() = row?.recordingId

    init {
        // bind makes the row VISIBLE and unbind hides it again, so a recycled view never shows
        // stale content.
        visibility = INVISIBLE
        // The root is skipped by accessibility; the body and leading disc carry the semantics.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        // The heading flag is only cleared on Q and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isAccessibilityHeading = false
        }
        surface.setJoinedSeparatorColor(surfaceStyle.surface.borderColor(environment.theme.palette))
        surface.content.addView(
            column,
            NativeGroupLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
        )
        addView(surface, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // Body and leading both activate the row; the long click flag tells longClick which
        // handler to prefer.
        body.sourceClick = { activate(); true }
        body.leading.sourceClick = { activate(); true }
        body.sourceLongClick = { longClick(false) }
        body.leading.sourceLongClick = { longClick(true) }
        body.input = bodyInput
        body.endpoint = ViewClickPhaseEndpoint(bodyInput)
        body.leading.input = leadingInput
        body.leading.endpoint = ViewClickPhaseEndpoint(leadingInput)
        // The platform listeners also serve the click bindings, which call performClick and
        // performLongClick on these targets.
        body.setOnClickListener { activate() }
        body.leading.setOnClickListener { activate() }
        body.setOnLongClickListener { longClick(false) }
        body.leading.setOnLongClickListener { longClick(true) }
        // Uses this.environment because the bare name in init is the constructor parameter, which
        // would keep the first theme's density after setEnvironment.
        body.measured = {
            bodyIndication.onMeasured(this.environment.theme.density.density, body.width, body.height)
            leadingIndication.onMeasured(this.environment.theme.density.density, body.leading.width, body.leading.height)
        }
    }

    fun bind(
        row: LibraryRecordingRow,
        actions: LibraryRecordingRowActions,
    ) {
        val previous = this.row
        surface.setSurfacePreset(environment.theme.palette.surfacePreset)
        val paint = surfaceStyle.target(environment.theme.palette, row.selected)
        // True on the first bind after construction or unbind, because previous is null. Rebinding
        // the same id with only selected toggled keeps the motions and animates the colors.
        val entityChanged = previous?.recordingId != row.recordingId
        if (entityChanged) {
            // Drops the old click bindings; bindInputs below installs bindings for the new id.
            bodyInput.bind(null)
            leadingInput.bind(null)
            val paragraphLeaves = body.paragraphLeaves
            for (i in paragraphLeaves.indices) {
                paragraphLeaves[i].textAccessibility?.isVisibleCallback = Any()
            }
            // Stops animations of the previous recording so they do not play on the new one.
            frames.cancel()
            column.finishHeaderMotion()
            selectionMotion = ReverbTheme(paint)
            expansionMotion = LibraryExpansionMotion(row.expanded)
            outerSizeMotion = null
            exitPosted = false
        }
        this.row = row
        this.actions = actions
        surface.setJoinedEdges(row.edges)
        body.title.setText(row.title)
        // The subtitle text takes one of three forms. When not playing, the subtitle is shown as
        // is. When playing with an empty subtitle, only the playing text is shown. When playing
        // with a subtitle such as "3:20", the details string is formatted with "3:20".
        val playingDescription = if (row.isPlaying) {
            body.context.getString(R.string.recording_playing)
        } else {
            null
        }
        body.subtitle.text = when {
            playingDescription == null -> row.subtitle
            row.subtitle.isEmpty() -> playingDescription
            else -> body.context.getString(R.string.recording_playing_details, row.subtitle)
        }
        body.leading.setPlaying(row.isPlaying)
        body.playbackStateDescription = playingDescription
        body.leading.playbackStateDescription = playingDescription
        body.timestamp.text = row.timestamp.orEmpty()
        body.hasTimestamp = row.timestamp != null
        // The timestamp appears only when the row has one and no trailing content fills its slot;
        // setSummarySlots applies the same rule.
        body.timestamp.visibility = if (body.hasTimestamp && body.trailingContent == null) VISIBLE else GONE
        val toggle = body.context.getString(if (row.selected) R.string.recording_deselect else R.string.recording_select)
        // An explicit activationLabel wins; otherwise selection mode offers the select or deselect
        // toggle, and outside it the label is open or close player, depending on expanded.
        body.clickLabel = row.activationLabel
            ?: if (row.selectionActive) toggle
                else body.context.getString(if (row.expanded) R.string.recording_close_player else R.string.recording_open_player)
        body.longClickLabel =
            if (row.selectionActive) toggle else body.context.getString(R.string.open_options)
        // Selection state is exposed only in selection mode; null hides it from accessibility.
        body.selectedSemantic = if (row.selectionActive) row.selected else null
        body.leading.contentDescription = row.title.takeIf { row.interactionsEnabled && actions.activate != null }
        body.leading.clickLabel = body.clickLabel
        // Leading long-press has its own action when a model supplies one; otherwise it inherits the row gesture.
        body.leading.longClickLabel =
            if (actions.leadingLongClick == null) body.longClickLabel else toggle
        body.leading.selectedSemantic = body.selectedSemantic
        // Must run after row and actions are assigned, because it reads both.
        bindInputs()
        // Not null here, because every bind after construction or unbind counts as a new recording
        // and creates the motion.
        requireNotNull(selectionMotion).target(paint, frames.durationScale)
        val motion = expansionMotion
        // Expanded rows aim for Visible. A collapsed row that never left PreEnter stays there; any
        // other collapsed row aims for PostExit.
        val goal = when {
            row.expanded -> LibraryExpansionMotion.Phase.Visible
            motion.current == LibraryExpansionMotion.Phase.PreEnter -> LibraryExpansionMotion.Phase.PreEnter
            else -> LibraryExpansionMotion.Phase.PostExit
        }
        val from = motion.target
        if (from != goal) {
            // The new segment starts where the previous one was heading.
            motion.segmentFrom = from
            if (motion.current != from) motion.current = from
            // Suppose a row was set to expand but is still at PreEnter with target Visible, and is
            // then collapsed. The goal is PreEnter, but because from is Visible, current jumps to
            // Visible and the target becomes PostExit, so the row exits instead of snapping back.
            motion.target = if (row.expanded || from != LibraryExpansionMotion.Phase.Visible) {
                goal
            } else {
                LibraryExpansionMotion.Phase.PostExit
            }
            motion.exitCompleted = false
            motion.stateUpdate = true
            // Reapplies the cached full size so the new segment is measured against it.
            motion.fullSize?.let { motion.measured(it) }
        }
        if (row.expanded) exitPosted = false
        // Paints the current selection value at once so the row never draws a frame with old
        // colors.
        setFrame(requireNotNull(selectionMotion).value)
        scheduleFrame()
        visibility = VISIBLE
    }

    /**
     * Returns early for the same instance; otherwise restyles texts, leading disc, indications and
     * separator, and retargets the selection paint.
     */
    fun setEnvironment(environment: ReverbEnvironment) {
        val theme = environment.theme
        val palette = theme.palette
        if (this.environment === environment) return
        this.environment = environment
        surface.setSurfacePreset(palette.surfacePreset)
        body.environment = environment
        environment.bindParagraphStyle(body.title, NativeTypographyRole.TITLE_MEDIUM, palette.onSurface)
        environment.bindParagraphStyle(body.subtitle, NativeTypographyRole.BODY_MEDIUM, palette.onSurfaceVariant)
        environment.bindParagraphStyle(body.timestamp, NativeTypographyRole.LABEL_LARGE, palette.onSurface)
        val leading = body.leading
        val disc = leading.disc
        // Must be computed before the next line replaces the leading environment, or the
        // comparison would always be false.
        val densityChanged = leading.environment.theme.density.density != theme.density.density
        val density = theme.density.density
        leading.environment = environment
        if (densityChanged) {
            // The icon is rebuilt only when density changes, and is chosen by the playing state.
            leading.icon = ReverbIconDrawable(
                if (leading.isPlaying) ReverbIcon.Play else ReverbIcon.AudioFile,
                density,
                leading.iconColor,
            )
        }
        disc.setSurfacePreset(palette.surfacePreset)
        disc.bindStyle(density, leading.style, leading.icon)
        body.requestLayout()
        bodyIndication.updateColor(palette.onSurface)
        leadingIndication.updateColor(palette.onSurface)
        surface.setJoinedSeparatorColor(surfaceStyle.surface.borderColor(palette))
        // The paint is retargeted only while a row is bound.
        row?.let { selectionMotion?.target(surfaceStyle.target(palette, it.selected), frames.durationScale) }
        selectionMotion?.value?.let(::setFrame)
        scheduleFrame()
    }

    fun setHeaderView(header: View?) {
        // A header drops the click bindings; bindInputs on the next bind or attach restores them
        // only if column.header is null.
        if (header != null) { bodyInput.bind(null); leadingInput.bind(null) }
        column.setHeaderView(header, frames.durationScale)
        scheduleFrame()
    }

    fun setSummarySlots(
        content: NativeCircularProgress?,
        trailingContent: ReverbStandardIconButtonView?,
    ) {
        val disc = body.leading.disc
        val currentContent = disc.content
        // Swaps the disc content only on a change of identity, so the same instance is never
        // removed and added again.
        if (currentContent !== content) {
            currentContent?.let(disc::removeView)
            disc.content = content
            content?.let(disc::addView)
            disc.updateGlyphVisibility()
            disc.requestLayout()
            disc.invalidate()
        }
        val currentTrailing = body.trailingContent
        // When the trailing view is unchanged, the timestamp visibility set by bind is left as it
        // is.
        if (currentTrailing === trailingContent) return
        currentTrailing?.let(body::removeView)
        body.trailingContent = trailingContent
        trailingContent?.let(body::addView)
        body.timestamp.visibility = if (trailingContent == null && body.hasTimestamp) VISIBLE else GONE
        body.requestLayout()
    }

    fun setExpansionView(expansion: View?) {
        expansionViewport.setContent(expansion)
        // The viewport sits in the column only while there is expansion content.
        val attached = expansionViewport.takeIf { expansion != null }
        val current = column.expansion
        if (current !== attached) {
            current?.let(column::removeView)
            column.expansion = attached
            attached?.let(column::addView)
            column.requestLayout()
        }
        // Once the exit has finished and the content is gone, a fresh collapsed motion replaces
        // the spent one.
        if (expansion == null && expansionMotion.exitCompleted) expansionMotion = LibraryExpansionMotion(false)
        requestLayout()
    }

    fun unbind() {
        bodyInput.bind(null)
        leadingInput.bind(null)
        row = null
        actions = null
        onExpansionExit = null
        frames.cancel()
        selectionMotion = null
        expansionMotion = LibraryExpansionMotion(false)
        outerSizeMotion = null
        expansionViewport.setContent(null)
        val expansion = column.expansion
        if (expansion != null) {
            column.removeView(expansion)
            column.expansion = null
            column.requestLayout()
        }
        column.setHeaderView(null, 0f)
        column.finishHeaderMotion()
        val paragraphLeaves = body.paragraphLeaves
        for (i in paragraphLeaves.indices) {
            // Clears every paragraph, so no old text shows while the row is INVISIBLE.
            paragraphLeaves[i].setText("")
        }
        body.leading.setPlaying(false)
        body.playbackStateDescription = null
        body.leading.playbackStateDescription = null
        body.selectedSemantic = null
        body.leading.selectedSemantic = null
        body.leading.contentDescription = null
        // The flags are cleared directly because bindInputs is not called here;
        // refreshSemanticFlags then publishes them.
        body.isClickable = false
        body.isLongClickable = false
        body.isFocusable = false
        body.leading.isClickable = false
        body.leading.isLongClickable = false
        body.leading.isFocusable = false
        body.refreshSemanticFlags()
        body.leading.refreshSemanticFlags()
        visibility = INVISIBLE
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Detaching removed the click bindings, so they are rebuilt here for the bound row.
        bindInputs()
        scheduleFrame()
    }

    override fun onDetachedFromWindow() {
        // Animations and bindings are torn down before the platform detaches the view.
        frames.cancel()
        column.finishHeaderMotion()
        bodyInput.bind(null)
        leadingInput.bind(null)
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        onPresentationVisibilityChanged?.invoke()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        onPresentationVisibilityChanged?.invoke()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        surface.measure(widthMeasureSpec, heightMeasureSpec)
        // Height of the attached expansion below the body; it is kept out of the animated outer size.
        var visibleTarget = 0
        val expansion = column.expansion
            ?.takeIf { it.parent === column && it.visibility != GONE }
        // The expansion is counted only while attached to the column and not GONE, and never
        // beyond the column height left below the body.
        if (expansion != null) {
            visibleTarget = expansion.measuredHeight
                .coerceAtMost((column.measuredHeight - column.body.measuredHeight).coerceAtLeast(0))
        }
        // Capping at the surface height keeps the subtracted summary height from going negative.
        visibleTarget = visibleTarget.coerceAtMost(surface.measuredHeight)
        // The width goes in the high 32 bits and the height in the low 32. For example, with a
        // surface of 1080 by 400 and an expansion of 240, the animated height is 160, and the
        // result is 160 plus 240.
        val packed = (surface.measuredWidth.toLong() shl 32) or
            ((surface.measuredHeight - visibleTarget).toLong() and 0xffffffffL)
        // Created at the first measured size, so nothing animates on first layout; after that,
        // size changes tween over 320 ms, scaled by durationScale.
        val motion = outerSizeMotion ?: AnimatedValue(
            IntSize(packed),
            IntSizeToVector,
            tween(320, easing = FastOutSlowInEasing),
        ) { }.also { outerSizeMotion = it }
        motion.target(IntSize(packed), frames.durationScale)
        setMeasuredDimension(
            resolveSize((motion.value.packedValue shr 32).toInt(), widthMeasureSpec),
            resolveSize((motion.value.packedValue and 0xffffffffL).toInt() + visibleTarget, heightMeasureSpec),
        )
        // Keeps frames coming while the size tween runs.
        scheduleFrame()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // The surface is always placed at the top; under RTL it is aligned to the right edge,
        // which matters while the animated width differs from the surface width.
        val start = if (layoutDirection == LAYOUT_DIRECTION_RTL) width - surface.measuredWidth else 0
        surface.layout(start, 0, start + surface.measuredWidth, surface.measuredHeight)
    }

    private fun bindInputs() {
        val row = this.row
        val actions = this.actions
        // Clicks are enabled only for a bound, interactive row with an activate action and no
        // surface recipe; the same rule guards activate and longClick.
        val activatable = row != null && row.interactionsEnabled && column.header == null &&
            actions?.activate != null
        fun bind(target: RecordingRowInputTarget, controller: ViewClickController, leading: Boolean) {
            val longClick = if (leading) actions?.leadingLongClick ?: actions?.longClick else actions?.longClick
            // Long click is offered only when a handler exists for that target.
            target.isClickable = activatable; target.isLongClickable = activatable && longClick != null
            target.isFocusable = activatable; target.refreshSemanticFlags()
            var binding: NativeClickBinding? = null
            if (activatable) {
                binding = NativeClickBinding(
                    requireNotNull(row).recordingId,
                    true,
                    { target.performClick() },
                    if (longClick == null) null else { { target.performLongClick() } },
                    if (longClick != null && actions?.pointerLongClick != null) {
                        { _: Float, _: Float -> this.longClick(leading); Unit }
                    } else null,
                )
            }
            controller.bind(binding)
            // Syncs the controller with the current focus, since rebinding can happen while the
            // target is focused.
            controller.focusChanged(target.isFocused)
        }
        bind(body, bodyInput, leading = false)
        bind(body.leading, leadingInput, leading = true)
    }

    private fun activate() {
        val current = row
        // Ignores clicks when unbound, disabled or covered by a surface recipe.
        if (current?.interactionsEnabled != true || column.header != null) return
        actions?.activate?.invoke(current.recordingId)
    }

    private fun scheduleFrame() = frames.request()

    /**
     * Advances every running motion by one frame: the selection paint, the expansion phase, the
     * outer size and the header fades. A finished exit is reported once, after the frame.
     */
    private fun sampleFrame(frameNanos: Long, scale: Float) {
        selectionMotion?.let { motion ->
            for (slot in listOf(motion.slot1, motion.slot2, motion.slot3, motion.slot4, motion.slot5)) {
                (slot as AnimatedValue<*, *>).frame(scale, frameNanos)
            }
            setFrame(motion.value)
        }
        val expansion = expansionMotion
        if (expansion.running) {
            expansion.playTime = expansion.clock.timeFor(frameNanos, scale)
            expansion.size?.frame(expansion.playTime, scale == 0f)
            expansion.fade?.frame(expansion.playTime, scale == 0f)
            // The viewport measures the animated size, so it must be measured again each frame.
            expansionViewport.requestLayout()
            if (!expansion.running) {
                expansion.current = expansion.target
                if (expansion.target == LibraryExpansionMotion.Phase.PostExit && !exitPosted) {
                    expansion.exitCompleted = true
                    exitPosted = true
                    post { onExpansionExit?.invoke() }
                }
            }
        }
        outerSizeMotion?.frame(scale, frameNanos)
        column.frame(scale, frameNanos)
        requestLayout()
        invalidate()
    }

    private fun longClick(leading: Boolean): Boolean {
        val current = row
        // Returns false in the same cases, so the platform treats the long press as unhandled.
        if (current?.interactionsEnabled != true || column.header != null) return false
        val callbacks = actions
        if (callbacks?.activate == null) return false
        // For the leading disc, leadingLongClick is preferred over the row handler. A row with
        // only longClick uses it for both targets.
        val handler = if (leading) callbacks.leadingLongClick ?: callbacks.longClick else callbacks.longClick
        if (handler == null) return false
        handler.invoke(current.recordingId)
        return true
    }

    /**
     * Applies a paint at once, without animation: background and border go to the surface,
     * contentAlpha to the whole column, and the icon color to both the leading view and the disc
     * glyph tint.
     */
    private fun setFrame(frame: NativeRecordingRowPaint) {
        val border = frame.border
        surface.setPaletteImmediately(frame.background, border)
        column.alpha = frame.contentAlpha
        val leading = body.leading
        leading.iconColor = frame.icon
        val disc = leading.disc
        disc.fill.color = frame.disc
        disc.glyph.setTint(frame.icon)
        disc.invalidate()
    }
}
