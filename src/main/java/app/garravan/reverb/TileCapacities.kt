/*
 * Holds a tile's whole-second maximum alongside optional looping and one-shot durations.
 */
package app.garravan.reverb

internal data class TileCapacities(
    val maximumSeconds: Int,
    val loopingSeconds: Double?,
    val oneShotSeconds: Double?,
)
