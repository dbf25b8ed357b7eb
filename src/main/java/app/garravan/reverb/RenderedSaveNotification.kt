/*
 * Holds what a save notification shows: name, phase, optional percent and error text.
 */
package app.garravan.reverb

data class RenderedSaveNotification(
    val name: String,
    val phase: SavePhase,
    val percent: Int?,
    val error: String?
)
