/*
 * Shows a tile glyph bitmap built once from the option's buffer, amount and unit, stretched to
 * fill the view and recolored with tint. The view is hidden from accessibility, so it serves only
 * as an image.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.view.View
import app.garravan.reverb.QuickSaveTileOption
import app.garravan.reverb.quickSaveTileBitmap

internal class QuickTileBitmapView(
    context: Context,
    private var option: QuickSaveTileOption,
    private var tint: Int
) : View(context) {
    private var bitmap = quickSaveTileBitmap(option.buffer, option.amount, option.unit)
    private val paint =
        Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            // SRC_IN keeps the bitmap's alpha shape and replaces its colors with tint.
            colorFilter = PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN)
        }
    private val destination = Rect()

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onDraw(canvas: Canvas) {
        val outputWidth = width
        val outputHeight = height
        // A null source rect draws the whole bitmap scaled into the view's full bounds, without
        // preserving aspect ratio.
        destination.set(0, 0, outputWidth, outputHeight)
        canvas.drawBitmap(bitmap, null, destination, paint)
    }
}
