/*
 * Bundles the enabled flag, playback state, duration and interaction callbacks for fine seeking
 * into one value. A non-null createInputGesture turns a Float into a pointer-input handler.
 */
package garravan.ui.common

import androidx.compose.ui.input.pointer.PointerInputScope

internal data class SpringFineSeekBinding(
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
    val createInputGesture: ((Float) -> (suspend PointerInputScope.() -> Unit))? = null
)
