/*
 * Rasterizes a 24-unit monochrome icon into a cached ALPHA_8 mask bitmap, then composites it onto
 * the target canvas with an optional tint filter, an alpha and RTL mirroring. onBoundsChange
 * recomputes the fit through fitCachedPathIcon. draw then grows the bitmap if the fit needs more
 * room, re-rasterizes the mask only when the drawn size has changed, and copies the cache region
 * to the fitted offset. Tint colours flow from setTint, setTintList and onStateChange through
 * updateTint into tintFilter, while setTintMode and setTintBlendMode only switch that filter on or
 * off. Hiding the drawable frees the mask, so the next draw rebuilds it.
 */
package garravan.ui.components

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BlendMode
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View

import kotlin.math.roundToInt

/**
 * Only one mask source is used: pathMask when present, otherwise drawMask, which must then be
 * non-null or draw fails its checkNotNull.
 */
internal open class CachedPathIconDrawable(
    private val density: Float,
    tint: Int,
    private val mirroredInRtl: Boolean,
    private val drawMask: (Canvas.(Paint) -> Unit)?,
    private val pathMask: (() -> NativePathIconMask)?,
) : Drawable() {
    /**
     * Icons measure 24 units, so at density 2.75 the intrinsic size is 24 × 2.75 = 66 px.
     */
    private val intrinsicSize = (24f * density).roundToInt()
    private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    private val compositePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    private val clearPaint = Paint().apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }
    private val sourceRect = Rect()
    private var maskBitmap: Bitmap? = null
    private var maskCanvas: Canvas? = null
    /**
     * Computed for zero bounds until onBoundsChange supplies real ones.
     */
    private var fit = fitCachedPathIcon(
        density = density,
        width = 0,
        height = 0,
    )
    /**
     * Size the mask was last rasterized at; zero forces a re-rasterize, which is why reallocation
     * and setVisible reset it.
     */
    private var renderedWidth = 0f
    private var renderedHeight = 0f
    private var tintColors: ColorStateList? = ColorStateList.valueOf(tint)
    /**
     * Last resolved colour, compared in updateTint so that an unchanged colour neither rebuilds
     * the filter nor invalidates.
     */
    private var currentTint: Int? = tint
    private var tintFilter: ColorFilter? = srcInFilter(tint)
    private var tintEnabled = true
    private var drawableAlpha = 255

    override fun draw(canvas: Canvas) {
        // For an empty fit or full transparency nothing is drawn and no bitmap is allocated.
        if (fit.cacheWidth <= 0 || fit.cacheHeight <= 0 || drawableAlpha == 0) return
        var bitmap = maskBitmap
        // The bitmap only ever grows: a smaller fit reuses the larger bitmap and uses just its
        // top-left cacheWidth × cacheHeight region.
        if (
            bitmap == null ||
            fit.cacheWidth > bitmap.width ||
            fit.cacheHeight > bitmap.height
        ) {
            bitmap = Bitmap.createBitmap(
                fit.cacheWidth,
                fit.cacheHeight,
                Bitmap.Config.ALPHA_8,
            )
            maskBitmap = bitmap
            maskCanvas = Canvas(bitmap)
            renderedWidth = 0f
            renderedHeight = 0f
        }
        // The alpha mask is only re-rasterized when the drawn size changes.
        if (renderedWidth != fit.drawWidth || renderedHeight != fit.drawHeight) {
            // Clears the cache region before redrawing, so pixels left from an earlier size inside
            // that region never show.
            val mask = checkNotNull(maskCanvas)
            mask.drawRect(
                0f,
                0f,
                fit.cacheWidth.toFloat(),
                fit.cacheHeight.toFloat(),
                clearPaint,
            )
            val maskSave = mask.save()
            try {
                // Maps the 24-unit icon space to the drawn size; a drawWidth of 48 px gives a
                // scale of 48 / 24 = 2.
                mask.scale(
                    fit.drawWidth / 24f,
                    fit.drawHeight / 24f,
                )
                pathMask?.let { pathMask() }?.draw(mask, maskPaint) ?: checkNotNull(drawMask)(mask, maskPaint)
            } finally {
                mask.restoreToCount(maskSave)
            }
            bitmap.prepareToDraw()
            renderedWidth = fit.drawWidth
            renderedHeight = fit.drawHeight
        }
        compositePaint.alpha = drawableAlpha
        // The filter applies only while tint is enabled; after setTintMode(null) or
        // setTintBlendMode(null) the mask is drawn without it.
        compositePaint.colorFilter = takeIf { tintEnabled }?.tintFilter
        sourceRect.set(0, 0, fit.cacheWidth, fit.cacheHeight)
        val shouldMirror = mirroredInRtl && layoutDirection == View.LAYOUT_DIRECTION_RTL
        val save = canvas.save()
        try {
            canvas.translate((bounds.left + fit.left).toFloat(), (bounds.top + fit.top).toFloat())
            if (shouldMirror) {
                // Flips horizontally about the centre of the drawn area, after the translate, so
                // the mirrored icon stays inside its fitted slot.
                canvas.scale(
                    -1f,
                    1f,
                    fit.drawWidth / 2f,
                    fit.drawHeight / 2f,
                )
            }
            // Source and destination are the same rectangle, so the mask is copied 1:1 with no
            // scaling at composite time.
            canvas.drawBitmap(bitmap, sourceRect, sourceRect, compositePaint)
        } finally {
            canvas.restoreToCount(save)
        }
    }

    override fun getAlpha(): Int = drawableAlpha

    override fun getColorFilter(): ColorFilter? = null

    override fun getIntrinsicHeight(): Int = intrinsicSize

    override fun getIntrinsicWidth(): Int = intrinsicSize

    @Suppress("DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun isAutoMirrored(): Boolean = mirroredInRtl

    override fun isStateful(): Boolean = tintColors?.isStateful == true

    override fun onBoundsChange(bounds: Rect) {
        fit = fitCachedPathIcon(
            density = density,
            width = bounds.width(),
            height = bounds.height(),
        )
    }

    override fun onLayoutDirectionChanged(layoutDirection: Int): Boolean {
        if (!mirroredInRtl) return false
        invalidateSelf()
        return true
    }

    override fun onStateChange(state: IntArray): Boolean {
        if (!updateTint()) return false
        invalidateSelf()
        return true
    }

    override fun setAlpha(alpha: Int) {
        val value = alpha.coerceIn(0, 255)
        if (drawableAlpha == value) return
        drawableAlpha = value
        invalidateSelf()
    }

    override fun setColorFilter(filter: ColorFilter?) {
        // A null filter is accepted and ignored; any other filter goes to
        // throwNativeSettingsError.
        if (filter == null) return
        throwNativeSettingsError(
            "Cached monochrome icons support SrcIn tint via setTint/setTintList only",
        )
    }

    override fun setTint(tint: Int) {
        setTintList(ColorStateList.valueOf(tint))
    }

    override fun setTintBlendMode(blendMode: BlendMode?) {
        if (blendMode != null && blendMode != BlendMode.SRC_IN) {
            throwNativeSettingsError("Cached icons use SrcIn tint only")
        }
        // Null disables tinting and SRC_IN enables it; the resolved colour and filter are kept, so
        // re-enabling needs no rebuild.
        val enabled = blendMode != null
        if (tintEnabled == enabled) return
        tintEnabled = enabled
        invalidateSelf()
    }

    override fun setTintList(tint: ColorStateList?) {
        if (tintColors === tint) return
        tintColors = tint
        if (!updateTint()) return
        invalidateSelf()
    }

    @Suppress("DEPRECATION")
    override fun setTintMode(tintMode: PorterDuff.Mode?) {
        if (tintMode != null && tintMode != PorterDuff.Mode.SRC_IN) {
            throwNativeSettingsError("Cached icons use SrcIn tint only")
        }
        val enabled = tintMode != null
        if (tintEnabled == enabled) return
        tintEnabled = enabled
        invalidateSelf()
    }

    override fun setVisible(visible: Boolean, restart: Boolean): Boolean {
        val changed = super.setVisible(visible, restart)
        // Hiding drops the mask bitmap and canvas and zeroes the rendered size, so the next draw
        // allocates and rasterizes afresh.
        if (!visible && maskBitmap != null) {
            maskBitmap = null
            maskCanvas = null
            renderedWidth = 0f
            renderedHeight = 0f
            invalidateSelf()
        }
        return changed
    }

    private fun updateTint(): Boolean {
        // Resolves the colour for the current drawable state, falling back to the list's default;
        // a null list yields a null tint and so no filter.
        val nextTint = tintColors?.getColorForState(state, tintColors?.defaultColor ?: 0)
        if (nextTint == currentTint) return false
        currentTint = nextTint
        tintFilter = nextTint?.let(::srcInFilter)
        return true
    }
}

/** A filter that paints the mask's coverage in color. */
private fun srcInFilter(color: Int): ColorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)

/** Rejects an operation these drawables do not support. */
private fun throwNativeSettingsError(message: String): Nothing = throw UnsupportedOperationException(message)
