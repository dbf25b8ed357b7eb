/*
 * Kotlin entry to ReverbPaletteKt.reverbColorWithAlpha, which the Kotlin views call by its bare
 * name: the colour with its alpha byte replaced by alpha (clamped to 0..1).
 */
package app.garravan.reverb.nativeui

internal fun reverbColorWithAlpha(alpha: Float, color: Int): Int = ReverbPaletteKt.reverbColorWithAlpha(alpha, color)
