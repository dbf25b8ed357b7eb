/*
 * Bundles the playback flags, duration and callbacks for fine seeking into one value. Data-class
 * equality compares the lambdas by reference, so a fresh lambda makes the whole binding unequal.
 */
package app.garravan.reverb.nativeui

import garravan.ui.common.UiInputGesture

data class SpringFineSeekBinding(
    val enabled: Boolean,
    val isPlaying: Boolean,
    val durationSeconds: Float,
    val interactionKey: Any?,
    val onTogglePlayback: () -> Unit,
    val onInteractionStart: () -> Unit,
    val onBeginFineAdjust: (Float) -> Unit,
    val onFineAdjust: (Float, Float) -> Unit,
    val onUpdateFineAdjustShuttle: (Float, Float) -> Unit,
    val onEndFineAdjust: () -> Unit,
    val onCancelFineAdjust: () -> Unit,
    val createInputGesture: (((Any?) -> Unit) -> UiInputGesture?)?,
)
