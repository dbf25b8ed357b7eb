/*
 * Integer colors for button variants, each surface paired with its content color, plus an optional
 * surface preset.
 */
package garravan.ui.components

data class NativeButtonPalette(
    val accent: Int,
    val onAccent: Int,
    val content: Int,
    val muted: Int,
    val quietSurface: Int,
    val tonalSurface: Int,
    val onTonal: Int,
    val errorSurface: Int,
    val onError: Int,
    val raisedSurface: Int,
    val surfacePreset: NativeSurfacePreset?,
)
