package garravan.ui.controls

import garravan.ui.components.NativeSurfacePreset

/**
 * Colors that native controls are painted from.
 *
 * @property surface root control surface color.
 * @property raised raised surface color.
 * @property content primary ink color.
 * @property muted disabled ink channels are blended arithmetically between [surface] and this color.
 * @property accent accent color for filled controls.
 * @property onAccent ink for use on [accent] fills.
 * @property selection selected-control fill.
 * @property outline resting outline.
 * @property surfacePreset optional native surface preset; `null` when none applies.
 */
data class ControlPalette(
    val surface: Int,
    val raised: Int,
    val content: Int,
    val muted: Int,
    val accent: Int,
    val onAccent: Int,
    val selection: Int,
    val outline: Int,
    val surfacePreset: NativeSurfacePreset?,
)
