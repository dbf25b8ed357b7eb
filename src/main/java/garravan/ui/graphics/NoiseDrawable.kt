/*
 * Paints an optional solid background and a seeded grain layer whose shader comes from
 * NoiseTexture, storing the grain strength as the noise paint's alpha. Construction registers a
 * weak reference in NoiseTexture's shared list and calls NoiseTexture.observe when grain will be
 * drawn. prepareGrain fetches a missing shader lazily at draw time. draw composites background and
 * grain, while the drawGrain overloads let other code paint only the grain into a rectangle,
 * rounded rectangle or path. Every setter for seed, intensity or background recomputes
 * textSurfaceRange, which getPaintedTextSurface exposes only while the drawable paints opaque and
 * unfiltered.
 */
package garravan.ui.graphics

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import java.lang.ref.WeakReference
import kotlin.math.roundToInt

/**
 * Drawable that fills its bounds with an optional background color and a seeded grain texture
 * from [NoiseTexture].
 */
class NoiseDrawable @JvmOverloads constructor(
    color: Int? = null,
    seed: Int? = 0,
    // Full-strength grain unless a caller asks for less.
    noiseIntensity: Float = 1f,
) : Drawable() {
    internal var seed = seed
    private val backgroundPaint: Paint
    internal val noisePaint: Paint
    private var drawsBackground: Boolean
    private var outputColorFilter: ColorFilter? = null
    /**
     * Alpha applied to the whole drawable through the layer in draw. It is kept apart from
     * noisePaint.alpha, which holds the grain intensity.
     */
    private var drawableAlpha: Int
    /**
     * Cached surfaceRange result for the current background, and 0 when there is no background.
     */
    private var textSurfaceRange: Long = 0L
    private var compositePaint: Paint? = null

    init {
        // Intensity maps to the noise alpha by rounding, so 0.5 becomes 128. A value of 0 means no
        // shader is requested.
        require(noiseIntensity in 0f..1f)
        backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.FILTER_BITMAP_FLAG)
        noisePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.FILTER_BITMAP_FLAG)
        noisePaint.color = android.graphics.Color.BLACK
        noisePaint.alpha = (noiseIntensity * 255f).roundToInt()
        noisePaint.shader = seed.takeIf { noisePaint.alpha != 0 }?.let { NoiseTexture.INSTANCE.shader(it) }
        drawsBackground = color != null
        drawableAlpha = 255
        textSurfaceRange = color?.let { surfaceRange(it, 255) } ?: 0L

        // The list is shared across instances, so it is edited under NoiseTexture's monitor.
        // Entries whose drawable was collected are pruned before this one is added, and
        // WeakReference keeps the list from holding drawables alive.
        synchronized(NoiseTexture.INSTANCE) {
            @Suppress("UNCHECKED_CAST")
            val drawables = NoiseTexture.drawables as ArrayList<WeakReference<NoiseDrawable>?>
            drawables.removeAll { it?.get() == null }
            drawables.add(WeakReference(this))
        }
        if (color != null) backgroundPaint.color = color
        // observe is called only when grain will actually be drawn. A shader that is still missing
        // is retried later in prepareGrain.
        if (this.seed != null && noisePaint.alpha != 0) {
            NoiseTexture.INSTANCE.`observe$native_ui`(this)
        }
    }

    override fun draw(canvas: Canvas) {
        if (bounds.isEmpty || drawableAlpha == 0) return
        // Saving first lets the finally block undo the translate and any layer with one
        // restoreToCount, even if a draw throws.
        val count = canvas.save()
        try {
            canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
            val width = bounds.width().toFloat()
            val height = bounds.height().toFloat()
            // The alpha and color filter are applied once to the combined background and grain
            // through a layer, not to each paint. The composite paint is created on first need and
            // then reused.
            if (drawableAlpha != 255 || outputColorFilter != null) {
                val paint = compositePaint ?: Paint(
                    Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.FILTER_BITMAP_FLAG,
                ).also { compositePaint = it }
                paint.alpha = drawableAlpha
                paint.colorFilter = outputColorFilter
                canvas.saveLayer(0f, 0f, width, height, paint)
            }
            if (drawsBackground) canvas.drawRect(0f, 0f, width, height, backgroundPaint)
            drawGrain(canvas, right = width, bottom = height)
        } finally {
            canvas.restoreToCount(count)
        }
    }

    /**
     * Draws the grain into the given rectangle with its alpha scaled by [alpha].
     * Returns false when nothing was drawn.
     */
    internal fun drawGrain(
        canvas: Canvas,
        left: Float = 0f,
        top: Float = 0f,
        right: Float,
        bottom: Float,
        cornerRadius: Float = 0f,
        alpha: Int = 255,
    ): Boolean {
        // Empty or inverted rectangles, and a grain that cannot be prepared, return false without
        // touching the canvas.
        if (right <= left || bottom <= top || !prepareGrain(alpha)) return false

        val paint = noisePaint
        val originalAlpha = paint.alpha
        // Scales the grain alpha by alpha with rounding: alpha 128 on a noise alpha of 255 gives
        // (32640 + 127) / 255 = 128. The original value is restored in finally, so later draws
        // keep the stored intensity.
        paint.alpha = (alpha * originalAlpha + 127) / 255
        try {
            if (cornerRadius > 0f) canvas.drawRoundRect(left, top, right, bottom, cornerRadius, cornerRadius, paint)
            else canvas.drawRect(left, top, right, bottom, paint)
        } finally {
            paint.alpha = originalAlpha
        }
        return true
    }

    /**
     * Path variant of drawGrain with the same alpha scaling. Unlike the rectangle variant, it does
     * not report whether anything was drawn.
     */
    internal fun drawGrain(canvas: Canvas, path: Path, alpha: Int) {
        if (!prepareGrain(alpha)) return

        val paint = noisePaint
        val originalAlpha = paint.alpha
        paint.alpha = (alpha * originalAlpha + 127) / 255
        try {
            canvas.drawPath(path, paint)
        } finally {
            paint.alpha = originalAlpha
        }
    }

    override fun setAlpha(alpha: Int) {
        // Out-of-range values are clamped, and an unchanged alpha skips invalidation.
        val next = alpha.coerceIn(0, 255)
        if (drawableAlpha == next) return
        drawableAlpha = next
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        if (outputColorFilter == colorFilter) return
        outputColorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun getAlpha(): Int = drawableAlpha

    override fun getColorFilter(): ColorFilter? = outputColorFilter

    fun setBackgroundColor(color: Int?) {
        // Returns early only when a background is already drawn in the same color.
        if (drawsBackground && backgroundPaint.color == color) return
        if (color == null) {
            drawsBackground = false
            textSurfaceRange = 0L
            invalidateSelf()
            return
        }
        drawsBackground = true
        backgroundPaint.color = color
        textSurfaceRange = surfaceRange(color, 255)
        invalidateSelf()
    }

    fun setGrainSeed(seed: Int?) {
        // A new shader is requested only while the intensity is nonzero, and observe is called
        // when NoiseTexture has none yet. The surface range is recomputed because it depends on
        // the seed.
        if (this.seed == seed) return
        this.seed = seed
        val activeSeed = seed.takeIf { noisePaint.alpha != 0 }
        noisePaint.shader = activeSeed?.let { NoiseTexture.INSTANCE.shader(it) }
        if (activeSeed != null && noisePaint.shader == null) NoiseTexture.INSTANCE.`observe$native_ui`(this)
        textSurfaceRange = if (drawsBackground) surfaceRange(backgroundPaint.color, 255) else 0L
        invalidateSelf()
    }

    fun setNoiseIntensity(noiseIntensity: Float) {
        require(noiseIntensity in 0f..1f)
        val nextAlpha = (noiseIntensity * 255f).roundToInt()
        if (noisePaint.alpha == nextAlpha) return
        noisePaint.alpha = nextAlpha
        // Dropping the intensity to 0 clears the shader. Raising it again from 0 leaves the shader
        // null until prepareGrain fetches it on the next grain draw.
        if (nextAlpha == 0) noisePaint.shader = null
        textSurfaceRange = if (drawsBackground) surfaceRange(backgroundPaint.color, 255) else 0L
        invalidateSelf()
    }

    /**
     * A layer alpha below 255 or a color filter changes what is painted, so 0 is returned in those
     * cases instead of the cached range.
     */
    fun getPaintedTextSurface(): Long =
        if (drawsBackground && drawableAlpha == 255 && outputColorFilter == null) textSurfaceRange else 0L

    /**
     * Returns false for zero intensity, a requested alpha of 0 or no seed. A missing shader is
     * looked up again; if it is still absent, this drawable calls observe and tries once more. Any
     * shader found stays on the paint for later draws.
     */
    private fun prepareGrain(alpha: Int): Boolean {
        val paint = noisePaint
        if (paint.alpha == 0 || alpha == 0) return false

        val localSeed = seed ?: return false
        if (paint.shader == null) {
            val shader = NoiseTexture.INSTANCE.shader(localSeed) ?: run {
                NoiseTexture.INSTANCE.`observe$native_ui`(this)
                NoiseTexture.INSTANCE.shader(localSeed)
            }
            paint.shader = shader
        }
        return paint.shader != null
    }

    /**
     * Passes Matrix.noiseSurfaceRange the grain alpha as it would be drawn: 0 without a seed,
     * otherwise the noise alpha scaled by alpha with drawGrain's rounding, so intensity 0.5 at
     * alpha 255 gives 128.
     */
    internal fun surfaceRange(color: Int, alpha: Int): Long =
        Matrix.noiseSurfaceRange(
            color,
            if (seed == null) 0 else (noisePaint.alpha * alpha + 127) / 255,
        )
}
