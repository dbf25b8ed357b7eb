/*
 * Supplies the default color scheme. Dark mode delegates to the AMOLED dark preset with surface
 * grain only, while light mode starts from the base scheme and replaces its surface roles with
 * three resource colors.
 */
package garravan.ui.components

import app.garravan.reverb.R

internal object NativeDefaultColorScheme : NativeColorSchemeResolver {
    /**
     * Built once, with foreground grain off and surface grain at 0.25.
     */
    private val darkColors =
        NativeDarkSurfacePreset.Amoled.resolver(
            foregroundGrain = 0f,
            surfaceGrain = 0.25f,
        )

    override fun resolve(
        dark: Boolean,
        seed: Int,
        appearance: (Int) -> Int,
    ): NativeColorScheme =
        if (dark) {
            darkColors.resolve(true, seed, appearance)
        } else {
            val scheme = NativeColorScheme.resolve(false, seed, appearance)
            val background = appearance(R.color.native_default_light_background)
            val foreground = appearance(R.color.native_default_light_foreground)
            val popup = appearance(R.color.native_default_light_popup)
            // Background fills the base and dim roles, foreground fills the variant and every
            // container role, and popup fills the bright, lowest-container and popup roles.
            scheme.copy(
                background = background,
                surface = background,
                surfaceVariant = foreground,
                surfaceBright = popup,
                surfaceDim = background,
                surfaceContainer = foreground,
                surfaceContainerHigh = foreground,
                surfaceContainerHighest = foreground,
                surfaceContainerLow = foreground,
                surfaceContainerLowest = popup,
                surfacePreset = NativeDefaultLightGrainPreset,
                popupColor = popup,
            )
        }

    private val NativeDefaultLightGrainPreset = NativeGrainPreset()
}
