/*
 * Holds one text label's string, bounding box, baseline and text size.
 */
package garravan.ui.components

import android.graphics.RectF

data class CurveTextLabel(
    val text: String,
    val bounds: RectF,
    val baseline: Float,
    val textSize: Float,
)
