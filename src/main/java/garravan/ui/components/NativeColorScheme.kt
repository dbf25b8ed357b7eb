/*
 * The resolved colour roles the native UI paints with: the Material colour roles, the surface
 * preset that sets grain and borders, and the palettes derived from them for settings controls,
 * buttons, switches and waveforms. From API 31 the roles come from the device's dynamic palettes
 * (system_accent1..3 and system_neutral1..2, tones outside their 13 steps solved from each
 * palette's hue and chroma); below it they are solved from a fixed baseline seed.
 */
package garravan.ui.components

import app.garravan.reverb.PcmStereoFrame
import garravan.ui.components.waveform.WaveformStyle
import garravan.ui.controls.ControlPalette
import kotlin.math.atan2
import kotlin.math.cbrt
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.sign
import kotlin.math.sqrt

data class NativeColorScheme(
    @JvmField val primary: Int,
    @JvmField val onPrimary: Int,
    @JvmField val primaryContainer: Int,
    @JvmField val onPrimaryContainer: Int,
    @JvmField val inversePrimary: Int,
    @JvmField val secondary: Int,
    @JvmField val onSecondary: Int,
    @JvmField val secondaryContainer: Int,
    @JvmField val onSecondaryContainer: Int,
    @JvmField val tertiary: Int,
    @JvmField val onTertiary: Int,
    @JvmField val tertiaryContainer: Int,
    @JvmField val onTertiaryContainer: Int,
    @JvmField val background: Int,
    @JvmField val onBackground: Int,
    @JvmField val surface: Int,
    @JvmField val onSurface: Int,
    @JvmField val surfaceVariant: Int,
    @JvmField val onSurfaceVariant: Int,
    @JvmField val surfaceTint: Int,
    @JvmField val inverseSurface: Int,
    @JvmField val inverseOnSurface: Int,
    @JvmField val error: Int,
    @JvmField val onError: Int,
    @JvmField val errorContainer: Int,
    @JvmField val onErrorContainer: Int,
    @JvmField val outline: Int,
    @JvmField val outlineVariant: Int,
    @JvmField val scrim: Int,
    @JvmField val surfaceBright: Int,
    @JvmField val surfaceDim: Int,
    @JvmField val surfaceContainer: Int,
    @JvmField val surfaceContainerHigh: Int,
    @JvmField val surfaceContainerHighest: Int,
    @JvmField val surfaceContainerLow: Int,
    @JvmField val surfaceContainerLowest: Int,
    /** Grain strengths and optional border of the surfaces; null paints them flat. */
    @JvmField val surfacePreset: NativeSurfacePreset? = null,
    /** Fill of popups and menus; null uses surfaceContainerHigh. */
    @JvmField val popupColor: Int? = null,
) {
    val popupFill: Int get() = popupColor ?: surfaceContainerHigh

    /** Outline of grouped surfaces: the preset's border when it has one, else outlineVariant. */
    val border: Int get() = surfacePreset?.borderColor ?: outlineVariant

    val backgroundGrain: Float get() = surfacePreset?.backgroundGrain ?: 0f

    /** The same mapping BootResumeActivity builds by hand, plus the surface preset. */
    @JvmField val settingsControls: ControlPalette = ControlPalette(
        surface, surfaceContainer, onBackground, onSurfaceVariant, primary, onPrimary,
        primaryContainer, outline, surfacePreset,
    )

    @JvmField internal val buttonPalette: NativeButtonPalette = NativeButtonPalette(
        accent = primary,
        onAccent = onPrimary,
        content = onSurface,
        muted = onSurfaceVariant,
        quietSurface = surfaceContainerLow,
        tonalSurface = secondaryContainer,
        onTonal = onSecondaryContainer,
        errorSurface = error,
        onError = onError,
        raisedSurface = surfaceContainerHigh,
        surfacePreset = surfacePreset,
    )

    @JvmField val switchPalette: NativeMaterialSwitchPalette = NativeMaterialSwitchPalette(
        surface, onSurface, primary, onPrimary, outline, surfaceContainerHighest,
    )

    @JvmField val waveformStyle: WaveformStyle =
        WaveformStyle(onSurfaceVariant, outlineVariant, primary, onSurface)

    companion object : NativeColorSchemeResolver {
        /** Material's baseline seed, used where the device has no dynamic palettes. */
        private const val BASELINE_SEED = 0xFF6750A4.toInt()

        /** Material tone to the system palette step holding it (tone 100 is step 0). */
        private val systemSteps = intArrayOf(100, 99, 95, 90, 80, 70, 60, 50, 40, 30, 20, 10, 0)

        /**
         * The second argument is the SDK level (see NativeUiAppearance.resolveColorScheme);
         * appearance maps a colour resource id to its value.
         */
        override fun resolve(dark: Boolean, seed: Int, appearance: (Int) -> Int): NativeColorScheme =
            if (seed >= 31) dynamic31(dark, appearance) else baseline(dark)

        /**
         * Five palettes as hue and chroma: primary, secondary, tertiary, neutral and neutral
         * variant, from the seed as Material's core palette makes them; error is fixed.
         */
        private fun baseline(dark: Boolean): NativeColorScheme {
            val seed = camHueChroma(BASELINE_SEED)
            val hue = seed.left
            val palettes = listOf(
                frame(hue, maxOf(48f, seed.right)), frame(hue, 16f), frame(hue + 60f, 24f),
                frame(hue, 4f), frame(hue, 8f),
            )
            return roles(dark) { palette, tone -> `dynamic31$neutralTone`(palettes[palette], tone.toFloat()) }
        }

        /**
         * Tones on the 13 system steps are read from the device's palettes; the others (the
         * surface containers) are solved from the hue and chroma of the palette's step 500.
         */
        private fun dynamic31(dark: Boolean, appearance: (Int) -> Int): NativeColorScheme {
            val firsts = intArrayOf(
                android.R.color.system_accent1_0, android.R.color.system_accent2_0,
                android.R.color.system_accent3_0, android.R.color.system_neutral1_0,
                android.R.color.system_neutral2_0,
            )
            val cams = arrayOfNulls<PcmStereoFrame>(5)
            return roles(dark) { palette, tone ->
                val step = systemSteps.indexOf(tone)
                if (step >= 0) {
                    appearance(firsts[palette] + step)
                } else {
                    val cam = cams[palette] ?: camHueChroma(appearance(firsts[palette] + 7)).also { cams[palette] = it }
                    `dynamic31$neutralTone`(cam, tone.toFloat())
                }
            }
        }

        /**
         * Material's scheme roles as tones of the palettes (0 primary, 1 secondary, 2 tertiary,
         * 3 neutral, 4 neutral variant); error comes from hue 25, chroma 84.
         */
        private fun roles(dark: Boolean, tone: (Int, Int) -> Int): NativeColorScheme {
            val error = frame(25f, 84f)
            fun e(t: Int) = `dynamic31$neutralTone`(error, t.toFloat())
            fun t(palette: Int, light: Int, darkTone: Int) = tone(palette, if (dark) darkTone else light)
            val errorTone = { light: Int, darkTone: Int -> e(if (dark) darkTone else light) }
            return NativeColorScheme(
                primary = t(0, 40, 80),
                onPrimary = t(0, 100, 20),
                primaryContainer = t(0, 90, 30),
                onPrimaryContainer = t(0, 10, 90),
                inversePrimary = t(0, 80, 40),
                secondary = t(1, 40, 80),
                onSecondary = t(1, 100, 20),
                secondaryContainer = t(1, 90, 30),
                onSecondaryContainer = t(1, 10, 90),
                tertiary = t(2, 40, 80),
                onTertiary = t(2, 100, 20),
                tertiaryContainer = t(2, 90, 30),
                onTertiaryContainer = t(2, 10, 90),
                background = t(3, 98, 6),
                onBackground = t(3, 10, 90),
                surface = t(3, 98, 6),
                onSurface = t(3, 10, 90),
                surfaceVariant = t(4, 90, 30),
                onSurfaceVariant = t(4, 30, 80),
                surfaceTint = t(0, 40, 80),
                inverseSurface = t(3, 20, 90),
                inverseOnSurface = t(3, 95, 20),
                error = errorTone(40, 80),
                onError = errorTone(100, 20),
                errorContainer = errorTone(90, 30),
                onErrorContainer = errorTone(10, 90),
                outline = t(4, 50, 60),
                outlineVariant = t(4, 80, 30),
                scrim = 0xFF000000.toInt(),
                surfaceBright = t(3, 98, 24),
                surfaceDim = t(3, 87, 6),
                surfaceContainer = t(3, 94, 12),
                surfaceContainerHigh = t(3, 92, 17),
                surfaceContainerHighest = t(3, 90, 22),
                surfaceContainerLow = t(3, 96, 10),
                surfaceContainerLowest = t(3, 100, 4),
            )
        }

        private fun frame(hue: Float, chroma: Float) = PcmStereoFrame().apply {
            left = (hue % 360f + 360f) % 360f
            right = chroma
        }

        /**
         * CAM16 hue (left) and chroma (right) of an sRGB colour under the default viewing
         * conditions: D65 white, adapting luminance of L* 50 grey, average surround.
         */
        private fun camHueChroma(argb: Int): PcmStereoFrame {
            fun linear(channel: Int): Double {
                val c = channel / 255.0
                return (if (c <= 0.040449936) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)) * 100.0
            }
            val r = linear((argb shr 16) and 0xff)
            val g = linear((argb shr 8) and 0xff)
            val b = linear(argb and 0xff)
            val x = 0.41233895 * r + 0.35762064 * g + 0.18051042 * b
            val y = 0.2126 * r + 0.7152 * g + 0.0722 * b
            val z = 0.01932141 * r + 0.11916382 * g + 0.95034478 * b
            val white = doubleArrayOf(95.047, 100.0, 108.883)
            fun m16(x: Double, y: Double, z: Double) = doubleArrayOf(
                0.401288 * x + 0.650173 * y - 0.051461 * z,
                -0.250268 * x + 1.204414 * y + 0.045854 * z,
                -0.002079 * x + 0.048952 * y + 0.953127 * z,
            )
            val rgbW = m16(white[0], white[1], white[2])
            val yb = 100.0 * ((50.0 + 16.0) / 116.0).pow(3.0)
            val la = 200.0 / Math.PI * yb / 100.0
            val d = (1.0 - 1.0 / 3.6 * exp((-la - 42.0) / 92.0)).coerceIn(0.0, 1.0)
            val k = 1.0 / (5.0 * la + 1.0)
            val k4 = k * k * k * k
            val fl = k4 * la + 0.1 * (1.0 - k4) * (1.0 - k4) * cbrt(5.0 * la)
            val n = yb / white[1]
            val zExp = 1.48 + sqrt(n)
            val nbb = 0.725 / n.pow(0.2)
            fun adapted(value: Double): Double {
                val f = (fl * kotlin.math.abs(value) / 100.0).pow(0.42)
                return sign(value) * 400.0 * f / (f + 27.13)
            }
            val rgbD = DoubleArray(3) { d * 100.0 / rgbW[it] + 1.0 - d }
            val aw = DoubleArray(3) { adapted(rgbD[it] * rgbW[it]) }.let { (2.0 * it[0] + it[1] + 0.05 * it[2]) * nbb }
            val rgbT = m16(x, y, z)
            val (ra, ga, ba) = DoubleArray(3) { adapted(rgbD[it] * rgbT[it]) }.toList()
            val a = (11.0 * ra - 12.0 * ga + ba) / 11.0
            val bb = (ra + ga - 2.0 * ba) / 9.0
            val u = (20.0 * ra + 20.0 * ga + 21.0 * ba) / 20.0
            val p2 = (40.0 * ra + 20.0 * ga + ba) / 20.0
            val hue = Math.toDegrees(atan2(bb, a)).let { if (it < 0.0) it + 360.0 else it }
            val j = 100.0 * (p2 * nbb / aw).pow(0.69 * zExp)
            val huePrime = if (hue < 20.14) hue + 360.0 else hue
            val eHue = 0.25 * (cos(Math.toRadians(huePrime) + 2.0) + 3.8)
            val t = 50000.0 / 13.0 * eHue * nbb * hypot(a, bb) / (u + 0.305)
            val alpha = (1.64 - 0.29.pow(n)).pow(0.73) * t.pow(0.9)
            return frame(hue.toFloat(), (alpha * sqrt(j / 100.0)).toFloat())
        }
    }
}
