/*
 * Works out the home body's layout from its measured size: a full-width body column, the control
 * cluster at its preferred 256 x 112 dp (capped by the space there is) above a 30 dp bottom
 * spacer, so the cluster top sits 142 dp above the bottom where the save status card ends, and
 * the blob area filling the rest above, with a square blob as large as that area allows.
 */
package app.garravan.reverb.nativeui

import garravan.ui.reverb.home.ReverbHomeGeometry
import kotlin.math.roundToInt

internal fun reverbHomeGeometry(density: Float, width: Int, height: Int): ReverbHomeGeometry {
    fun dp(value: Int) = (value * density).roundToInt()
    val bodyWidth = width.coerceAtLeast(0)
    val side = 0
    val clusterWidth = dp(256).coerceAtMost(bodyWidth)
    val clusterHeight = dp(112).coerceAtMost(height.coerceAtLeast(0))
    val bottomSpacer = dp(30).coerceAtMost((height - clusterHeight).coerceAtLeast(0))
    val blobAreaHeight = (height - clusterHeight - bottomSpacer).coerceAtLeast(0)
    val blobSize = minOf(bodyWidth, blobAreaHeight)
    return ReverbHomeGeometry(side, bodyWidth, blobAreaHeight, blobSize, clusterWidth, clusterHeight, bottomSpacer)
}
