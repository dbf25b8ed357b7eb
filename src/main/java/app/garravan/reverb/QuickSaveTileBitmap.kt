/*
 * Draws the glyph of a quick-save tile option: its amount and unit symbol inside a ring (closed for
 * the looping buffer, open for the one-shot buffer), white on transparent so that a SRC_IN tint
 * colours it. Glyphs are cached, so equal options give back the same bitmap object.
 */
package app.garravan.reverb

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import garravan.ui.components.NativeQuickTilesRecipe

private val quickSaveTileBitmaps = HashMap<List<Any>, Bitmap>()

fun quickSaveTileBitmap(
    buffer: ReverbService.BufferSlot,
    amount: Int,
    unit: QuickSaveUnit,
    recipe: NativeQuickTilesRecipe = NativeQuickTilesRecipe.Default,
): Bitmap = synchronized(quickSaveTileBitmaps) {
    quickSaveTileBitmaps.getOrPut(listOf(buffer, amount, unit, recipe)) {
        // 32dp icon at 3x; the recipe's glyph stroke is 1.7dp.
        val size = 96
        val stroke = 1.7f * 3
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = -1
            style = Paint.Style.STROKE
            strokeWidth = stroke
            strokeCap = Paint.Cap.ROUND
        }
        val inset = stroke / 2
        val sweep = if (buffer == ReverbService.BufferSlot.LOOPING) 360f else 300f
        canvas.drawArc(inset, inset, size - inset, size - inset, -60f, sweep, false, paint)
        paint.style = Paint.Style.FILL
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = size * 0.34f
        val y = size / 2f - (paint.descent() + paint.ascent()) / 2
        canvas.drawText("$amount${unit.symbol}", size / 2f, y, paint)
        bitmap
    }
}
