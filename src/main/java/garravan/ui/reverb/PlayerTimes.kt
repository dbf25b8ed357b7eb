/*
 * Lays out two time readouts in one row, start on the left and end on the right, each centered
 * vertically. bindText picks each readout's milliseconds from the player state. In trim mode it
 * shows the trim start and end, otherwise the position and duration. It converts that value into a
 * unit and rewrites the text only when the unit changes or force is set. The last unit for each
 * side is cached in lastStartUnit and lastEndUnit. Text color is set on every bind, and the trim
 * boundary being fine-seeked is highlighted.
 */
package garravan.ui.reverb

import android.content.Context
import android.view.View
import android.view.ViewGroup

import app.garravan.reverb.R
import app.garravan.reverb.nativeui.reverbPlayerLabels

import kotlin.math.floor
import kotlin.math.roundToInt

import garravan.ui.common.DropdownGroupKt.formatDurationInput
import garravan.ui.common.DropdownGroupKt.formatRangeTimeInput
import garravan.ui.text.NativeTypographyRole
import garravan.ui.text.view.ParagraphView

/** Start and end time readouts of the player, each also a trim boundary target. */
class PlayerTimes(
    context: Context,
    var environment: ReverbEnvironment,
) : ViewGroup(context) {
    var lastTrimMode: Boolean? = null
    var lastPreparing = false
    val labels: ReverbPlayerLabels = reverbPlayerLabels
    val start: ParagraphView =
        environment.paragraph(context, "", NativeTypographyRole.BODY_SMALL)
    val end: ParagraphView =
        environment.paragraph(context, "", NativeTypographyRole.BODY_SMALL)
    val startBoundary = PlayerBoundary(start, InlineFineSeekTarget.TRIM_START, R.string.trim_start_accessibility)
    val endBoundary = PlayerBoundary(end, InlineFineSeekTarget.TRIM_END, R.string.trim_end_accessibility)
    /**
     * Computed units are never negative, so this starting value makes the first bind always write
     * the text.
     */
    var lastStartUnit = Long.MIN_VALUE
    var lastEndUnit = Long.MIN_VALUE
    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        addView(start)
        addView(end)
    }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Width is the spec size whatever its mode. Start may use all of it, and end gets what
        // start leaves. For example, with a width of 300 and a start readout 120 wide, end is
        // limited to 180, and never to less than 0.
        val atMostWidth = libraryPlayerAtMost(width)
        // An unspecified height spec is passed through unchanged. Any other height spec has its
        // size converted with libraryPlayerAtMost.
        val childHeight = if (MeasureSpec.getMode(heightMeasureSpec) ==
            MeasureSpec.UNSPECIFIED
        ) {
            heightMeasureSpec
        } else {
            libraryPlayerAtMost(MeasureSpec.getSize(heightMeasureSpec))
        }
        start.measure(atMostWidth, childHeight)
        end.measure(
            libraryPlayerAtMost(Math.max(0, width - start.measuredWidth)),
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                heightMeasureSpec
            } else {
                libraryPlayerAtMost(MeasureSpec.getSize(heightMeasureSpec))
            },
        )
        // The final height is the taller of the two readouts, resolved against the parent's spec.
        setMeasuredDimension(
            width,
            resolveSize(Math.max(start.measuredHeight, end.measuredHeight), heightMeasureSpec),
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        fun place(child: ParagraphView, left: Int) {
            // The result is rounded, so a height of 40 and a child 17 tall gives a top of 11.5,
            // which rounds to 12.
            val top = ((height - child.measuredHeight).toFloat() / 2f).roundToInt()
            child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
        }
        place(start, 0)
        place(end, width - end.measuredWidth)
    }

    /**
     * The text is forced when trim mode or preparing changed since the last bind; the typography is
     * applied on the first bind and for a new environment. Both trim boundaries get the state and
     * actions.
     */
    fun bind(environment: ReverbEnvironment, state: LibraryPlayerUiState, actions: LibraryPlayerActions) {
        val force = lastTrimMode != state.trimMode || lastPreparing != state.preparing
        val applyTypography = lastTrimMode == null || this.environment !== environment
        this.environment = environment
        lastTrimMode = state.trimMode
        lastPreparing = state.preparing
        bindText(state, force, applyTypography, environment, start, true)
        bindText(state, force, applyTypography, environment, end, false)
        startBoundary.bind(state, actions)
        endBoundary.bind(state, actions)
    }

    private fun bindText(
        state: LibraryPlayerUiState,
        force: Boolean,
        applyTypography: Boolean,
        environment: ReverbEnvironment,
        text: ParagraphView,
        isStart: Boolean,
    ) {
        val target = if (isStart) InlineFineSeekTarget.TRIM_START else InlineFineSeekTarget.TRIM_END
        val milliseconds = when {
            state.trimMode && isStart -> state.trimStartMillis
            state.trimMode -> state.trimEndMillis
            isStart -> state.positionMillis
            else -> state.durationMillis
        }
        val millisecondValue = milliseconds.toDouble()
        // In trim mode the unit is tenths of a second, so 12,345 ms gives 123. Otherwise it is
        // whole seconds, so 12,345 ms gives 12. Negative values count as 0.
        val unit = if (state.trimMode) {
            // Tenths of a second, floored.
            floor(millisecondValue.coerceAtLeast(0.0) / 1_000.0 * 10.0).toLong()
        } else {
            (milliseconds.coerceAtLeast(0) / 1_000).toLong()
        }
        val last = if (isStart) lastStartUnit else lastEndUnit
        // A change to preparing alone does not change the unit, so swapping the preparing text in
        // or out needs force.
        if (force || unit != last) {
            text.text = if (isStart && state.preparing) {
                context.getString(R.string.recording_playback_preparing)
            } else if (state.trimMode) {
                formatRangeTimeInput(milliseconds.toDouble() / 1_000.0)
            } else {
                formatDurationInput(milliseconds.coerceAtLeast(0) / 1_000L)
            }
            if (isStart) lastStartUnit = unit else lastEndUnit = unit
        }
        if (applyTypography) {
            text.setTypography(
                environment.theme.appearance.readoutTypography.playerTimestamp,
                environment.theme.density,
                environment.theme.fontResolver,
            )
        }
        // The color is applied on every call, even when the text is unchanged. In trim mode the
        // side matching fineSeekTarget is primary and the other side is onSurface. Outside trim
        // mode, start is onSurface and end is onSurfaceVariant.
        text.animateTextColor(
            when {
                state.trimMode && state.fineSeekTarget == target ->
                    environment.theme.palette.primary
                state.trimMode -> environment.theme.palette.onSurface
                isStart -> environment.theme.palette.onSurface
                else -> environment.theme.palette.onSurfaceVariant
            },
        )
    }

}
