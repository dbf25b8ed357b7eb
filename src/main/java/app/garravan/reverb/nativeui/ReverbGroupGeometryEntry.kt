/*
 * Kotlin entry to ReverbGroupLayoutKt.reverbGroupGeometry, which the Kotlin views call by its bare
 * name with a view's size (as Float or Int pixels), the density and the corner radius in dp.
 */
package app.garravan.reverb.nativeui

internal fun reverbGroupGeometry(width: Float, height: Float, density: Float, cornerRadiusDp: Float): ReverbGroupGeometry =
    ReverbGroupLayoutKt.reverbGroupGeometry(width, height, density, cornerRadiusDp)

internal fun reverbGroupGeometry(width: Int, height: Int, density: Float, cornerRadiusDp: Float): ReverbGroupGeometry =
    ReverbGroupLayoutKt.reverbGroupGeometry(width.toFloat(), height.toFloat(), density, cornerRadiusDp)
