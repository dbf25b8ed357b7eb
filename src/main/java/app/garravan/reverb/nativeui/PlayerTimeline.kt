/*
 * Lays out a waveform under one or two 12dp-wide marker views and turns a single-pointer
 * horizontal drag into begin, move and finish calls on a handler. The state field supplies
 * selection bounds, trim mode and playback progress, while frame supplies the waveform's animation
 * values. applyFrame merges the two into the waveform, and layout positions the markers from
 * state. Pointer tracking lives in input: the tracked pointer id, the handler captured when a drag
 * begins, and a flag that blocks new drags until every finger lifts. applyFrame and placeMarkers
 * silently do nothing while state, or frame for applyFrame, is still null, so both should be set
 * first.
 */
package app.garravan.reverb.nativeui

import garravan.ui.components.waveform.ProgressiveWaveformView
import android.content.Context
import android.view.View
import android.view.ViewGroup

import app.garravan.reverb.NativeDragPointerEvent
import app.garravan.reverb.NativePointerPass
import garravan.ui.input.phase.NativeViewPhasePointerNode

import kotlin.math.roundToInt
import garravan.ui.components.waveform.ProgressiveWaveformFrame

class PlayerTimeline(context: Context, var environment: ReverbViewEnvironment) :
    ViewGroup(context), NativeViewPhasePointerNode {
    val waveform = ProgressiveWaveformView(context)
    val first = ReverbTimelineMarkerView(context, environment)
    /**
     * Optional end marker that is measured like first and placed at selectionEnd.
     */
    var second: ReverbTimelineMarkerView? = null
    val input = InlineWaveformPointerOwner()
    var frame: ProgressiveWaveformFrame? = null
    var state: LibraryPlayerUiState? = null

    init {
        // With clipping off, markers shifted half their width before fraction 0, or past fraction
        // 1, can still draw beyond this view's edges.
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO; clipChildren = false
        addView(waveform)
        addView(first)
    }

    fun applyFrame() {
        // Animation values come from frame and selection bounds from state, so a change to either
        // needs another applyFrame call to reach the waveform.
        val value = frame ?: return
        val currentState = state ?: return
        waveform.frame = ProgressiveWaveformFrame(
            value.morphProgress, value.visibleCoarseFraction, value.visibleDetailFraction, value.wobblePhaseSeconds,
            currentState.selectionStart,
            currentState.selectionEnd,
            value.morphFromBlob,
        )
    }

    override val view: android.view.View get() = this

    override fun onDetachedFromWindow() {
        // Dropping the captured handler means the next drag after reattaching uses whatever
        // binding is current then.
        with(input) { cancel(); handlerBinding = null }
        super.onDetachedFromWindow()
    }

    override fun cancel() {
        input.cancel()
    }

    override fun dispatch(event: NativeDragPointerEvent, pass: NativePointerPass) {
        if (pass != NativePointerPass.MAIN) return
        val rowWidth = width
        with(input) {
            val actions = binding ?: return
            // During a drag the handler captured at begin keeps receiving events even if binding
            // has changed since; otherwise the current binding is captured for the next gesture.
            val handler = (if (pointer != null) handlerBinding else null) ?: actions.also { handlerBinding = it }
            val active = pointer
            if (active != null) {
                val change = event.changes.firstOrNull { it.id == active }
                if (change != null && change.pressed) {
                    // The upper 32 bits of the packed position hold the x coordinate.
                    change.consume(); handler.move(java.lang.Float.intBitsToFloat((change.position shr 32).toInt()), rowWidth.toFloat())
                } else {
                    // The tracked pointer lifted or is gone. finish receives true only when its
                    // change is present and unconsumed, and a missing change yields false.
                    pointer = null; awaitAllUp = event.changes.any { it.pressed }
                    handler.finish(change?.consumption?.consumed == false)
                }
            } else if (awaitAllUp) {
                // After a gesture ends or is refused, every event is ignored until no pointer is
                // pressed.
                awaitAllUp = event.changes.any { it.pressed }
            } else {
                val down = event.changes.firstOrNull { it.changedToDown }
                // A drag may start only when every change in the event is a fresh down, so a
                // finger added to an ongoing touch never begins one.
                if (event.changes.none { !it.changedToDown } && down != null) {
                    // This is set even when the drag is refused below, so a refused press stays
                    // ignored until all pointers lift.
                    awaitAllUp = true
                    if (handler.key.prepared && !actions.saving && rowWidth > 0) {
                        down.consume()
                        pointer = down.id; handler.begin(java.lang.Float.intBitsToFloat((down.position shr 32).toInt()), rowWidth.toFloat())
                    }
                }
            }
        }
    }

    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int,
    ) {
        val contentWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val contentHeight = View.MeasureSpec.getSize(heightMeasureSpec)
        waveform.measure(libraryPlayerExact(contentWidth), libraryPlayerExact(contentHeight))
        // Marker width is 12dp rounded, capped at the row width; density 2.0 gives 24px.
        val playerMarkerWidth = minOf(contentWidth, (environment.textDensity.density * 12f).roundToInt())
        first.measure(libraryPlayerExact(playerMarkerWidth), libraryPlayerExact(contentHeight))
        second?.measure(libraryPlayerExact(playerMarkerWidth), libraryPlayerExact(contentHeight))
        setMeasuredDimension(contentWidth, contentHeight)
    }

    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
    ) {
        waveform.layout(0, 0, width, height)
        placeMarkers()
    }

    fun placeMarkers() {
        val value = state ?: return
        val unit = environment.textDensity.density
        // Roughly the width in pixels as a float, floored at 1 so the fraction math has a nonzero
        // span.
        val availableUnits = (width / unit * unit).coerceAtLeast(1f)
        var startFraction = if (value.trimMode) value.selectionStart else value.progressFraction
        placeMarker(availableUnits, unit, this, first, startFraction)
        second?.let { placeMarker(availableUnits, unit, this, it, value.selectionEnd) }
    }

    companion object {
        private fun placeMarker(
            availableUnits: Float,
            unit: Float,
            response: PlayerTimeline,
            child: View,
            value: Float,
        ) {
            // Shifts left by half a 12dp marker to centre it on the fraction: width 1000, density
            // 2, value 0.25 gives 250 - 12 = 238.
            val requestedX = (availableUnits * value - unit * 12f * .5f).roundToInt()
            val x = if (response.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                // RTL mirrors the marker's left edge: with a 24px marker, 1000 - 24 - 238 = 738.
                response.width - child.measuredWidth - requestedX
            } else {
                requestedX
            }
            child.layout(x, 0, x + child.measuredWidth, response.height)
        }
    }
}
