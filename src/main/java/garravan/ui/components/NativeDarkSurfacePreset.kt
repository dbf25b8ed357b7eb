/*
 * A dark surface treatment with its grain strengths and border. Amoled paints the background and
 * base surfaces pure black and outlines raised surfaces with a faint white border; its resolver
 * applies that treatment to the dark scheme and leaves the light scheme as it is.
 */
package garravan.ui.components

data class NativeDarkSurfacePreset(
    private val background: Float,
    private val foreground: Float,
    private val border: Int,
) : NativeSurfacePreset {
    override fun getBackgroundGrain(): Float = background

    override fun getForegroundGrain(): Float = foreground

    override fun getBorderWidthDp(): Float = 1f

    override fun getBorderColor(): Int = border

    /** Grain of the base surfaces is surfaceGrain, of everything drawn on them foregroundGrain. */
    fun resolver(foregroundGrain: Float, surfaceGrain: Float): NativeColorSchemeResolver {
        val preset = copy(background = surfaceGrain, foreground = foregroundGrain)
        return NativeColorSchemeResolver { dark, seed, appearance ->
            val scheme = NativeColorScheme.resolve(dark, seed, appearance)
            if (!dark) {
                scheme
            } else {
                val black = 0xFF000000.toInt()
                scheme.copy(
                    background = black,
                    surface = black,
                    surfaceDim = black,
                    surfaceContainerLowest = black,
                    surfacePreset = preset,
                )
            }
        }
    }

    companion object {
        @JvmField
        val Amoled = NativeDarkSurfacePreset(0f, 0f, 0x24FFFFFF)
    }
}
