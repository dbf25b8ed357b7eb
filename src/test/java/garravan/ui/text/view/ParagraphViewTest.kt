/*
 * A paragraph in the app's default text style is measured to its line height and drawn in its
 * colour.
 */
package garravan.ui.text.view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View.MeasureSpec
import garravan.ui.text.NativeTypography
import garravan.ui.text.font.PlatformFontResolver
import garravan.ui.unit.DensityWithConverter
import garravan.ui.unit.LinearFontScaleConverter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics mode gives real text measurement and glyph pixels.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ParagraphViewTest {
    private val red = 0xFFFF0000.toInt()

    private fun paragraph(text: String) = ParagraphView(
        RuntimeEnvironment.getApplication(),
        NativeTypography.Default.defaultTextStyle,
        DensityWithConverter(1f, 1f, LinearFontScaleConverter(1f)),
        PlatformFontResolver(),
        red,
    ).apply { setText(text) }

    @Test
    fun measuresEachLineAtTheStyleLineHeightAndDrawsInItsColour() {
        val view = paragraph("Reverb")
        // Unspecified width and height let the paragraph take its natural single-line size.
        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        // The default style is 16 sp on a 24 sp line.
        assertEquals(24, view.measuredHeight)
        assertTrue(view.measuredWidth > 0)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        // Anti-aliased edges blend into the background, but at least one glyph pixel must carry
        // the exact colour.
        assertTrue(pixels.any { it == red })
    }

    @Test
    fun wrapsToTheWidthAndKeepsTheLineHeightPerLine() {
        val view = paragraph("Reverb keeps the last minutes of sound")
        // This is the width the whole text needs on one line.
        val oneLine = view.maxIntrinsicTextWidth()
        // Limiting the width to half that forces the text onto two lines or more.
        view.measure(MeasureSpec.makeMeasureSpec(oneLine / 2, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        assertTrue(view.measuredWidth <= oneLine / 2)
        // Every line is 24 px, so the height is a whole multiple of 24. At least 48 means at least
        // two lines.
        assertEquals(0, view.measuredHeight % 24)
        assertTrue(view.measuredHeight >= 48)
    }

    @Test
    fun oneLineLayoutStaysOneLineTall() {
        val view = paragraph("Reverb keeps the last minutes of sound")
        // maxLines = 1 caps the layout. Even at a third of the needed width the height stays one
        // line of 24.
        view.setTextLayout(maxLines = 1)
        view.measure(MeasureSpec.makeMeasureSpec(view.maxIntrinsicTextWidth() / 3, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        assertEquals(24, view.measuredHeight)
    }
}
