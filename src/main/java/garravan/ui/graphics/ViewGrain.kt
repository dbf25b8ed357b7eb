/*
 * Draws a NoiseDrawable grain onto a host view's canvas and forwards the drawable's invalidations
 * to that view, ignoring any scheduling requests.
 */
package garravan.ui.graphics

import android.graphics.Canvas
import android.graphics.Path
import android.graphics.drawable.Drawable
import android.view.View

class ViewGrain(val view: View) : Drawable.Callback {
    val grain = NoiseDrawable(null, 0, 1f)

    /**
     * Registering as the callback lets the drawable's invalidations reach the host view through
     * invalidateDrawable.
     */
    init { grain.setCallback(this) }

    fun draw(canvas: Canvas, left: Float, top: Float, width: Float, height: Float, radius: Float = 0f, alpha: Int = 255) = grain.drawGrain(canvas, left, top, width, height, radius, alpha)
    fun draw(canvas: Canvas, path: Path, alpha: Int) = grain.drawGrain(canvas, path, alpha)

    override fun invalidateDrawable(drawable: Drawable) = view.invalidate()
    override fun scheduleDrawable(drawable: Drawable, action: Runnable, whenMillis: Long) = Unit
    override fun unscheduleDrawable(drawable: Drawable, action: Runnable) = Unit

    /** The grain's alpha is scaled by the foreground's alpha (rounded), or zero while the grain has no seed. */
    fun surfaceRangeOver(foreground: Int, background: Long): Long {
        // ushr 24 takes the top byte of the ARGB foreground. Example: paint alpha 128 with
        // foreground alpha 128 gives (16384 + 127) / 255 = 64.
        val alpha = if (grain.seed == null) 0 else (grain.noisePaint.alpha * (foreground ushr 24) + 127) / 255
        return noiseSurfaceRangeOver(background, foreground, alpha)
    }
}
