package garravan.ui.graphics

import garravan.ui.graphics.colorspace.ColorSpaces
import org.junit.Assert.assertEquals
import org.junit.Test

/** Colors convert between sRGB and Oklab (theme tones, color fades) with the published values. */
class ColorConvertTest {
    @Test
    fun srgbRedConvertsToOklabAndBack() {
        val red = Color(0xFFFF0000L shl 32)
        val lab = red.convert(ColorSpaces.Oklab)
        assertEquals(ColorSpaces.Oklab, lab.colorSpace)
        // Oklab of sRGB red is (0.627955, 0.224863, 0.125846); half floats keep about 3 digits.
        assertEquals(0.628f, lab.red, 2e-3f)
        assertEquals(0.2249f, lab.green, 2e-3f)
        assertEquals(0.1258f, lab.blue, 2e-3f)
        assertEquals(1f, lab.alpha, 1e-3f)
        assertEquals(0xFFFF0000.toInt(), lab.convert(ColorSpaces.Srgb).toArgb())
    }

    @Test
    fun whiteHasFullLightnessAndNoHueAndAlphaSurvives() {
        val white = Color(Matrix.Color(1f, 1f, 1f, 0.5f, ColorSpaces.Srgb)).convert(ColorSpaces.Oklab)
        assertEquals(1f, white.red, 2e-3f)
        assertEquals(0f, white.green, 1e-3f)
        assertEquals(0f, white.blue, 1e-3f)
        // sRGB keeps alpha in 8 bits and Oklab in 10, so 0.5 comes back as 514 / 1023.
        assertEquals(0.5f, white.alpha, 4e-3f)
    }
}
