/*
 * Per-corner radii in dp, for surfaces whose corners differ; start and end follow the layout
 * direction.
 */
package garravan.ui.components

internal data class CornerRadii(
    val topStartDp: Float,
    val topEndDp: Float,
    val bottomEndDp: Float,
    val bottomStartDp: Float,
)
