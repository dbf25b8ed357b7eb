/*
 * Holds dp sizes and animation settings for the pull-to-refresh indicator; effects is built once
 * from effectStiffness when the style is constructed.
 */
package garravan.ui.components

import garravan.ui.animation.core.SpringSpec
import garravan.ui.animation.core.spring

/** 下拉刷新指示器的几何（dp）与动效参数。 */
data class NativePullRefreshIndicatorStyle(
    val diameterDp: Float = 40f,
    val glyphDp: Float = 16f,
    val elevationDp: Float = 3f,
    val strokeDp: Float = 2.5f,
    val arcRadiusDp: Float = 5.5f,
    val arrowWidthDp: Float = 10f,
    val arrowHeightDp: Float = 5f,
    val pullingAlpha: Float = 0.3f,
    val effectStiffness: Float = 1600f,
) {
    val effects: SpringSpec<Float> = spring(1f, effectStiffness)
}
