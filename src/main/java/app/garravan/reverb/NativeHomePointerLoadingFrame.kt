/*
 * Draws one frame of the incident loading animation by scaling the time since a stored origin by
 * the duration scale and reading rotation and progress curves from IncidentLoadingMotion.
 */
package app.garravan.reverb

import android.view.View
import app.garravan.reverb.nativeui.IncidentLoadingMotion
import app.garravan.reverb.nativeui.ReverbIncidentLoadingView

private fun animateLoadingFrame(
    view: ReverbIncidentLoadingView,
    frameNanos: Long,
) {
    if (!view.isAttachedToWindow || !view.isShown || view.windowVisibility != View.VISIBLE) {
        return
    }
    val durationScale = view.durationScale.invoke()
    // A zero scale would make the elapsed division below infinite, so only scheduling is updated.
    if (durationScale == 0f) {
        view.updateScheduling()
        return
    }
    // Restart the timeline when no origin is set yet or the duration scale changed.
    if (
        view.origin == Long.MIN_VALUE ||
        view.lastScale != durationScale
    ) {
        view.origin = frameNanos
        view.lastScale = durationScale
    }
    // For example, with scale 2f and frames 200 ms apart from the origin, the curves are read at
    // 100 ms.
    val scaledElapsed = ((frameNanos - view.origin) / durationScale).toLong()
    val global = IncidentLoadingMotion.global.getValueFromNanos(
        scaledElapsed,
    )
    view.rotation = global +
        IncidentLoadingMotion.additional.getValueFromNanos(scaledElapsed)
    view.progress = IncidentLoadingMotion.progress.getValueFromNanos(scaledElapsed)
    view.invalidate()
}
