/*
 * Bundles the enabled flag, playback state, duration and interaction callbacks for fine seeking
 * into one value. A non-null createInputGesture turns an event callback into the input gesture
 * that fine seeking runs.
 */
package garravan.ui.common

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
    val createInputGesture: (((Any?) -> Unit) -> UiInputGesture?)? = null
)
