/*
 * Shows two time labels at opposite ends of a row: the playback position and total duration, or
 * the trim start and trim end while trim mode is on. Measuring gives the start label its natural
 * width first and the end label whatever width remains, and layout centres both vertically and
 * mirrors them in RTL. bindText is called once per label, chosen by isStart, and sets its text,
 * typography and colour from a LibraryPlayerUiState. Text is reformatted only when the displayed
 * time unit changes, using the last unit cached per label on the view.
 */
package app.garravan.reverb.nativeui

import garravan.ui.text.view.ParagraphView

import android.content.Context
import android.view.View
import android.view.ViewGroup

import garravan.ui.reverb.InlineFineSeekTarget
import app.garravan.reverb.RecorderPreferences
import garravan.ui.common.DropdownGroupKt.formatRangeTimeInput

import kotlin.math.floor
import kotlin.math.roundToInt

class PlayerTimes(context: Context, var environment: ReverbViewEnvironment) : ViewGroup(context) {
    val start = environment.paragraph(context, "", ReverbTextRole.BODY_SMALL, environment.palette.onSurface)
    val end = environment.paragraph(context, "", ReverbTextRole.BODY_SMALL)
    val startBoundary = PlayerBoundary(start, InlineFineSeekTarget.TRIM_START)
    val endBoundary = PlayerBoundary(end, InlineFineSeekTarget.TRIM_END)
    var lastTrimMode: Boolean? = null

    init {
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO; addView(start); addView(end)
    }
    /**
     * Long.MIN_VALUE cannot equal any computed unit, which is never negative, so the first
     * bindText for each label always sets its text.
     */
    var lastStartUnit = Long.MIN_VALUE
    var lastEndUnit = Long.MIN_VALUE

    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int,
    ) {
        val contentWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        // An UNSPECIFIED height spec is passed through unchanged, while any other spec becomes
        // at-most its size.
        val secondaryHeight =
            if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
                heightMeasureSpec
            } else {
                libraryPlayerAtMost(View.MeasureSpec.getSize(heightMeasureSpec))
            }
        start.measure(libraryPlayerAtMost(contentWidth), secondaryHeight)
        // The end label gets only the width left after the start label, floored at 0 so it never
        // receives a negative spec.
        val endWidth = (contentWidth - start.measuredWidth).coerceAtLeast(0)
        val endHeight =
            if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
                heightMeasureSpec
            } else {
                libraryPlayerAtMost(View.MeasureSpec.getSize(heightMeasureSpec))
            }
        end.measure(libraryPlayerAtMost(endWidth), endHeight)
        setMeasuredDimension(
            contentWidth,
            View.resolveSize(maxOf(start.measuredHeight, end.measuredHeight), heightMeasureSpec),
        )
    }

    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
    ) {
        place(this, start, 0)
        // The end label is flush with the trailing edge; place mirrors both labels when the layout
        // is RTL.
        place(this, end, width - end.measuredWidth)
    }

    companion object {
        private fun place(
            response: PlayerTimes,
            child: View,
            requestedX: Int,
        ) {
            val x = if (response.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                response.width - requestedX - child.measuredWidth
            } else {
                requestedX
            }
            // Vertical centring rounds half pixels, so a 40px row with a 25px label gives y = 8.
            val y = ((response.height - child.measuredHeight) / 2f).roundToInt()
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
        }

        fun bindText(
            state: LibraryPlayerUiState,
            forceText: Boolean,
            times: PlayerTimes,
            updateTypography: Boolean,
            environment: ReverbViewEnvironment,
            view: ParagraphView,
            isStart: Boolean,
        ) {
            val target = if (isStart) {
                InlineFineSeekTarget.TRIM_START
            } else {
                InlineFineSeekTarget.TRIM_END
            }
            val millis = if (state.trimMode) {
                if (isStart) {
                    state.trimStartMillis
                } else {
                    state.trimEndMillis
                }
            } else {
                if (isStart) {
                    state.positionMillis
                } else {
                    state.durationMillis
                }
            }
            // Trim mode tracks tenths of a second, playback tracks whole seconds.
            val units = if (state.trimMode) {
                // Trim mode counts tenths of a second and playback counts whole seconds. For
                // example, 12345 ms gives 123 in trim mode and 12 in playback; negative millis
                // count as 0.
                floor((millis / 1000.0).coerceAtLeast(0.0) * 10.0).toLong()
            } else {
                (millis.coerceAtLeast(0) / 1000).toLong()
            }
            // forceText skips the cache. Otherwise the text is rebuilt only when the unit differs
            // from the one last cached for this label.
            if (forceText || units != if (isStart) times.lastStartUnit else times.lastEndUnit) {
                val time = if (state.trimMode) {
                    // Trim text is formatted from fractional seconds that are not clamped, whereas
                    // playback text uses whole seconds clamped at 0.
                    formatRangeTimeInput(millis / 1000.0)
                } else {
                    RecorderPreferences.formatDurationInput(millis.coerceAtLeast(0) / 1000)
                }
                view.text = time
                if (isStart) {
                    times.lastStartUnit = units
                } else {
                    times.lastEndUnit = units
                }
            }
            if (updateTypography) {
                // Typography is reapplied only on request, independently of whether the text
                // changed.
                view.setTypography(playerTimeTypography, environment.textDensity, environment.sharedFontResolver)
            }
            view.animateTextColor(if (state.trimMode) {
                // In trim mode the label whose boundary matches fineSeekTarget is shown in
                // primary, and the other stays onSurface.
                if (state.fineSeekTarget == target) {
                    environment.palette.primary
                } else {
                    environment.palette.onSurface
                }
            } else {
                // In playback the position is shown in onSurface and the duration in the dimmer
                // onSurfaceVariant.
                if (isStart) environment.palette.onSurface else environment.palette.onSurfaceVariant
            })
        }
    }
}
