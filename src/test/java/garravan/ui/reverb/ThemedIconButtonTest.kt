/*
 * The screens' icon button draws its glyph in the theme's onSurface and runs its click action;
 * the default colour scheme gives the dark theme its AMOLED surfaces and the light theme its
 * resource surfaces.
 */
package garravan.ui.reverb

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.core.content.ContextCompat
import app.garravan.reverb.R
import garravan.ui.components.NativeColorScheme
import garravan.ui.components.NativeDarkSurfacePreset
import garravan.ui.text.font.PlatformFontResolver
import garravan.ui.unit.Density
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics mode makes drawing produce real pixels. xxhdpi sets the density to 3.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi")
class ThemedIconButtonTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * The theme is built from the appearance's colour scheme resolved for the requested dark or
     * light mode. This is the same path the scheme assertions below depend on.
     */
    private fun environment(dark: Boolean): ReverbEnvironment {
        val appearance = ReverbDesign.appearance
        val theme = ReverbTheme(Density(context), PlatformFontResolver(), appearance.resolveColorScheme(context, dark), appearance)
        return ReverbEnvironment(theme, false)
    }

    /**
     * The view is measured and laid out at exactly size × size from the origin and drawn into an
     * ARGB bitmap. The pixels come back row by row.
     */
    private fun draw(view: View, size: Int): IntArray {
        val spec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
        view.measure(spec, spec)
        view.layout(0, 0, size, size)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return IntArray(size * size).also { bitmap.getPixels(it, 0, size, 0, 0, size, size) }
    }

    @Test
    fun backButtonDrawsItsGlyphInTheThemeOnSurfaceAndRunsItsClick() {
        val environment = environment(dark = false)
        val scheme = environment.theme.palette as NativeColorScheme
        var clicks = 0
        val button = ReverbStandardIconButtonView(context, environment) { clicks++ }
        // At density 3, 144 px is 48 dp. At least one pixel must be exactly onSurface, not only a
        // blend of it.
        assertTrue(draw(button, 144).any { it == scheme.onSurface })

        // Both the constructor lambda and this one increment the same counter, so the count of 1
        // shows a single click action ran.
        button.bind(environment, ReverbIcon.Back, "Back", true, scheme.onSurface, scheme.onSurface) { clicks++ }
        // The click goes to the visual child, which carries the click handling.
        button.visual.performClick()
        assertEquals(1, clicks)
    }

    @Test
    fun darkSchemeHasAmoledSurfacesAndLightSchemeTheResourceSurfaces() {
        val dark = environment(dark = true).theme.palette as NativeColorScheme
        // Opaque pure black is the AMOLED background and surface.
        assertEquals(0xFF000000.toInt(), dark.background)
        assertEquals(0xFF000000.toInt(), dark.surface)
        assertTrue(dark.surfacePreset is NativeDarkSurfacePreset)
        assertEquals(0.25f, dark.backgroundGrain)
        assertEquals(NativeDarkSurfacePreset.Amoled.borderColor, dark.border)

        val light = environment(dark = false).theme.palette as NativeColorScheme
        // The light colours are compared with the app's colour resources read through
        // ContextCompat.
        assertEquals(ContextCompat.getColor(context, R.color.native_default_light_background), light.background)
        assertEquals(ContextCompat.getColor(context, R.color.native_default_light_popup), light.popupFill)
    }
}
