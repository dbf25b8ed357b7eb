/*
 * Draws a layered mark: a round plate in the palette's background with an optional grain drawable
 * over it at plateGrainAlpha, then the art's open paths stroked once per layer, each layer shifted
 * right by its translationX (in art units) and drawn in the accent or main colour at its opacity.
 * The art is a MutatorMutex holding the paths (currentMutator) and the strokes (mutex), laid out in
 * a 512-unit square fitted into the bounds from nativeLayeredMarkBounds. The palette is read from
 * the brand colours of the current theme at each draw. The text, if any, is the description.
 */
package garravan.ui.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.Drawable
import android.view.View
import garravan.ui.foundation.MutatorMutex
import garravan.ui.reverb.readReverbBrandPalette
import kotlin.math.min
import kotlin.math.roundToInt

open class NativeLayeredMarkView(context: Context, text: String?, private val art: MutatorMutex) : View(context) {
    var plateGrainFactory: ((Context) -> Drawable)? = null
    var plateGrainAlpha = 255
    /** Drawn over the plate when set; its owner rebuilds it when the size or the width changes. */
    var plateOutline: MarkPlateOutline? = null
    /** The plate's corner radius in pixels: half the side of the round plate. */
    val cornerRadius: Float
        get() = nativeLayeredMarkBounds(resources.displayMetrics.density, width, height).let { min(it.drawWidth, it.drawHeight) / 2f }
    private var plateGrain: Drawable? = null
    private val plate = Paint(Paint.ANTI_ALIAS_FLAG)
    private val clip = Path()
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        strokeWidth = 40f
    }

    init {
        contentDescription = text
        importantForAccessibility = if (text == null) IMPORTANT_FOR_ACCESSIBILITY_NO else IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    /** The brand colours are read from the current theme at each draw, so a refresh only redraws. */
    fun refreshResourcePalette() = invalidate()

    @Suppress("UNCHECKED_CAST")
    override fun onDraw(canvas: Canvas) {
        val bounds = nativeLayeredMarkBounds(resources.displayMetrics.density, width, height)
        if (bounds.cacheWidth == 0 || bounds.cacheHeight == 0) return
        val palette = context.readReverbBrandPalette()
        val size = min(bounds.drawWidth, bounds.drawHeight)
        val centerX = bounds.left + bounds.drawWidth / 2f
        val centerY = bounds.top + bounds.drawHeight / 2f
        plate.color = palette.background
        canvas.drawCircle(centerX, centerY, size / 2f, plate)
        val grain = plateGrain ?: plateGrainFactory?.invoke(context)?.also { plateGrain = it }
        if (grain != null) {
            clip.rewind()
            clip.addCircle(centerX, centerY, size / 2f, Path.Direction.CW)
            val saved = canvas.save()
            canvas.clipPath(clip)
            grain.setBounds((centerX - size / 2f).roundToInt(), (centerY - size / 2f).roundToInt(), (centerX + size / 2f).roundToInt(), (centerY + size / 2f).roundToInt())
            grain.alpha = plateGrainAlpha
            grain.draw(canvas)
            canvas.restoreToCount(saved)
        }
        plateOutline?.let { outline -> canvas.drawRoundRect(outline.bounds, outline.radius, outline.radius, outline.paint) }
        val scale = size / 512f
        val saved = canvas.save()
        canvas.translate(centerX - 256f * scale, centerY - 256f * scale)
        canvas.scale(scale, scale)
        for (layer in art.mutex as List<NativeLayeredMarkStroke>) {
            stroke.color = if (layer.accent) palette.accent else palette.main
            stroke.alpha = (layer.opacity * 255f).roundToInt()
            canvas.save()
            canvas.translate(layer.translationX, 0f)
            for (path in art.currentMutator as List<Path>) canvas.drawPath(path, stroke)
            canvas.restore()
        }
        canvas.restoreToCount(saved)
    }
}
