/*
 * Hit-tests an AboutRepositoryRow by building reverbGroupGeometry from the row's current size, the
 * geometry's density and 20f, then asking whether the Offset lies inside.
 */
package app.garravan.reverb.nativeui

import garravan.ui.geometry.Offset

internal class RepositoryRowContains(
    private val row: AboutRepositoryRow,
    private val geometry: AboutInputGeometry,
) : (Any?) -> Any? {

    override fun invoke(position: Any?): Any? =
        reverbGroupGeometry(
            row.width,
            row.height,
            geometry.density,
            20f,
        ).contains((position as Offset).x, position.y)
}
