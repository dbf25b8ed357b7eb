/*
 * The text cursor of the native editable fields: a vertical line of the stroke width in one
 * colour. While deferUntilAfterText is set, a draw from the text pass only records its bounds and
 * clip and sets requestedInTextDraw; the field then paints the line after the text, so the caret
 * is never covered by it.
 */
package garravan.ui.components

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import kotlin.math.ceil

class NativeEditableCursorDrawable(strokeWidth: Float, color: Int) : Drawable() {
    var stroke: Float = strokeWidth
        private set
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        this.strokeWidth = strokeWidth
    }
    var deferUntilAfterText = false
    var requestedInTextDraw = false
    val requestedBounds = Rect()
    val requestedClip = Rect()

    /** Applies a new width and colour; an unchanged pair does nothing. */
    fun bind(strokeWidth: Float, color: Int) {
        if (stroke == strokeWidth && paint.color == color) return
        stroke = strokeWidth
        paint.strokeWidth = strokeWidth
        paint.color = color
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        if (deferUntilAfterText) {
            requestedInTextDraw = true
            requestedBounds.set(bounds)
            canvas.getClipBounds(requestedClip)
            return
        }
        val x = bounds.left + stroke * 0.5f
        canvas.drawLine(x, bounds.top.toFloat(), x, bounds.bottom.toFloat(), paint)
    }

    /** Paints the line recorded during the text pass, offset by the text origin. */
    fun drawAfterText(canvas: Canvas, originX: Int, originY: Int) {
        if (!requestedInTextDraw) return
        val save = canvas.save()
        try {
            canvas.translate(originX.toFloat(), originY.toFloat())
            canvas.clipRect(requestedClip)
            val x = requestedBounds.left + stroke * 0.5f
            canvas.drawLine(x, requestedBounds.top.toFloat(), x, requestedBounds.bottom.toFloat(), paint)
        } finally {
            canvas.restoreToCount(save)
        }
    }

    override fun getIntrinsicWidth(): Int = ceil(stroke).toInt()

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
