/*
 * Bundles a label's text with its bounds, baseline and text size.
 */
package app.garravan.reverb

import android.graphics.RectF

internal data class SilenceCurveTextLabel(
    val text: String,
    val bounds: RectF,
    val baseline: Float,
    val textSize: Float,
)
