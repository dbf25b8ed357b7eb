/*
 * Clips a view group's children to a rounded rectangle through its outline. When filled, it also
 * paints the same rounded shape as a background, with an optional grain layer on top. The outline
 * and the painted fill both take their radius from paintedRadius, so their corners match.
 */
package garravan.ui.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Outline
import android.graphics.Paint
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import garravan.ui.graphics.Matrix
import garravan.ui.graphics.ViewGrain
import garravan.ui.reverb.PlayerGlyphOutline

/**
 * 圆角裁剪的控件容器；[filled] 时自绘圆角底色并可叠加颗粒层。
 *
 * [cornerRadiusDp] 为 null 时取短边一半（胶囊形）。
 */
abstract class NativeRoundedControlSurface(
    context: Context,
    var density: Float,
    var cornerRadiusDp: Float? = null,
    filled: Boolean = false,
) : ViewGroup(context) {
    private val fill: Paint? =
        if (filled) Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG) else null
    internal var grain: ViewGrain? = null

    init {
        clipChildren = false
        clipToPadding = false
        clipToOutline = true
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, paintedRadius())
            }
        }
        if (Build.VERSION.SDK_INT >= 29) PlayerGlyphOutline.configureViewGroup(this)
        // ViewGroups skip onDraw unless this flag is cleared, so only filled surfaces draw.
        if (filled) setWillNotDraw(false)
    }

    override fun onDraw(canvas: Canvas) {
        val pill = fill ?: return
        val radius = paintedRadius()
        canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), radius, radius, pill)
        grain?.draw(canvas, 0f, 0f, width.toFloat(), height.toFloat(), radius, pill.alpha)
    }

    /** 实际绘制的圆角半径，不超过短边一半。 */
    fun paintedRadius(): Float {
        // For example, a 100 × 40 view at density 3 with cornerRadiusDp 10 asks for 30 px but is
        // capped at 20.
        val capsule = minOf(width, height) / 2f
        val radius = cornerRadiusDp?.times(density) ?: capsule
        return minOf(radius, capsule)
    }

    fun setRoundedFillColor(value: Int) {
        // Has no effect on surfaces built without filled, and does not invalidate by itself.
        fill?.color = value
    }

    fun setRoundedSurfacePreset(preset: NativeSurfacePreset?) {
        if (fill == null) return
        // A null preset passes 0 grain to bindGrainLayer, and the returned layer replaces the
        // stored one.
        grain = Matrix.bindGrainLayer(this, grain, preset?.foregroundGrain ?: 0f)
    }
}
