/*
 * Returns either whether home gestures are enabled or the theme's density, chosen by classId. The
 * density branch requires the theme density to be a DensityWithConverter.
 */
package app.garravan.reverb

import garravan.ui.unit.DensityWithConverter

class NativeMainScreenValueFunction0(
    private val view: NativeMainScreenView,
    private val classId: Byte,
) : Function0<Any?> {
    override fun invoke(): Any? =
        when (classId.toInt()) {
            0 -> view.navigation.homeGesturesEnabled
            else -> (view.environment.theme.density as DensityWithConverter).density
        }
}
