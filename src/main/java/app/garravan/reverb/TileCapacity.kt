/*
 * Holds a tile's whole-second maximum alongside an optional retained duration.
 */
package app.garravan.reverb

data class TileCapacity(
    val maximumSeconds: Int,
    val retainedSeconds: Double?,
)
