/*
 * A custom Android view that plots a subclass's points (frequency in Hz against cutoff in dBFS) as
 * a filled, stroked curve over a grid running from 20 Hz to 20 kHz and from 0 to -96 dBFS.
 * Subclasses supply the data through pointCount, selected, frequencyHz and cutoffDb. onMeasure
 * sizes the view, onSizeChanged fixes the plot rectangle and plotGeometry, and onDraw reads both,
 * so drawing only works after layout. Text label geometry is cached across frames; a change in
 * selection only replaces the two header labels, while any size, density, text-size, typeface or
 * plot change rebuilds every label.
 */
package garravan.ui.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View

import app.garravan.reverb.silenceFrequencyFraction

import garravan.ui.animation.view.ViewColorTransition

import kotlin.math.roundToInt

abstract class NativeFrequencyCurveView(
    context: Context,
    private val recipe: NativeCalibrationRecipe,
) : View(context) {
    /**
     * Replaces the top byte of an ARGB color with opacity, which should stay within 0..255; for
     * example alpha(0xFF336699.toInt(), 38) gives 0x26336699.
     */
    protected fun alpha(color: Int, opacity: Int): Int = (opacity shl 24) or (color and 0x00FF_FFFF)

    private val density = context.resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * labelPaint is used only to measure text, while paint does all the drawing; both use the same
     * sans-serif family, so the measured widths match the drawn text.
     */
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.create("sans-serif", Typeface.NORMAL) }
    private val tickTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11f, context.resources.displayMetrics)
    private val valueTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, context.resources.displayMetrics)
    private val path = Path()
    private val plot = RectF()
    /**
     * Stays all zeros until the first onSizeChanged, and x and y map through it, so coordinates
     * computed before layout collapse to the origin.
     */
    var plotGeometry = NativeCurvePlot(0f, 0f, 0f, 0f)
        private set
    /**
     * dBFS values spread evenly across the plot width by index; when null, the background profile
     * fill is skipped.
     */
    protected var sampled: List<Float>? = null
    internal var maximumHz = 20000
    var accent = 0
    var muted = 0
    var ink = 0
    private var labelCache: LabelGeometryCache? = null

    /**
     * Holds the inputs the label layout depends on, together with the labels built from them;
     * labels[0] is the frequency header and labels[1] the cutoff header, and the rest are axis
     * ticks.
     */
    private class LabelGeometryCache(
        val width: Int,
        val height: Int,
        val density: Float,
        val tickSize: Float,
        val valueSize: Float,
        val typeface: Typeface?,
        var frequency: Int,
        var cutoff: Int,
        val plot: NativeCurvePlot,
        val labels: ArrayList<CurveTextLabel>,
    )

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        isFocusable = true
        isClickable = true
        paint.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    }

    protected abstract val pointCount: Int

    protected abstract val selected: Int

    protected abstract fun frequencyHz(index: Int): Int

    protected abstract fun cutoffDb(index: Int): Int

    /**
     * Both measuring helpers overwrite labelPaint.textSize, so each measurement must pass its own
     * size rather than rely on the paint's current state.
     */
    private fun textHeight(size: Float): Float {
        labelPaint.textSize = size
        return labelPaint.fontMetrics.let { it.bottom - it.top }
    }

    private fun textWidth(text: String, size: Float): Float {
        labelPaint.textSize = size
        return labelPaint.measureText(text)
    }

    /**
     * Checks whether the widest expected header pair fits side by side with a 12dp gap; if it does
     * not, the cutoff header wraps onto a second row.
     */
    private fun headerLines(width: Float): Int {
        val singleRow = textWidth("20000 Hz", valueTextSize) + textWidth("-96 dBFS", valueTextSize) + 12f * density
        return if (singleRow <= width) 1 else 2
    }

    /**
     * Takes a frequency in Hz and scales the fraction returned by silenceFrequencyFraction across
     * the plot width, offset by its left edge.
     */
    private fun x(index: Int): Float =
        (plotGeometry.right - plotGeometry.left) * silenceFrequencyFraction(index.toDouble()).toFloat() + plotGeometry.left

    // 0 dBFS sits at the top of the plot, -96 dBFS at the bottom.
    private fun y(db: Float): Float =
        (plotGeometry.bottom - plotGeometry.top) * (-db / 96f).coerceIn(0f, 1f) + plotGeometry.top

    /**
     * The baseline argument is really the top of the label; the stored baseline moves down by
     * -fontMetrics.top, so text whose top metric is -12 px drawn at 40 sits on baseline 52.
     */
    private fun label(text: String, left: Float, baseline: Float, size: Float): CurveTextLabel {
        labelPaint.textSize = size
        val metrics = labelPaint.fontMetrics
        return CurveTextLabel(
            text = text,
            bounds = RectF(left, baseline, left + labelPaint.measureText(text), baseline + metrics.bottom - metrics.top),
            baseline = baseline - metrics.top,
            textSize = size,
        )
    }

    /**
     * Right-aligns the cutoff header. On a one-row header it shares the top with the frequency
     * label; otherwise it drops one text height plus 4dp. Its left edge is clamped to 0 when the
     * text is wider than the view.
     */
    private fun cutoffLabel(db: Int): CurveTextLabel {
        val text = "$db dBFS"
        val exactRowFits = headerLines(width.toFloat()) == 1
        val baseline = if (exactRowFits) 0f else textHeight(valueTextSize) + 4f * density
        val left = (width - textWidth(text, valueTextSize)).takeIf { it >= 0f } ?: 0f
        return label(text, left, baseline, valueTextSize)
    }

    /**
     * Prefers a width of 280dp. The minimum height covers the margins, the header rows, a plot of
     * at least 160dp (or four tick rows with 8dp padding each, whichever is larger) and 1.5 tick
     * heights, with a floor of 245dp. At density 2 with a 30 px tick height, the intrinsic plot
     * height is (16+30)*4 = 184, so the 320 px floor wins.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val preferredWidth = (280f * density).roundToInt()
        val width = resolveSize(preferredWidth, widthMeasureSpec)
        val labelHeight = textHeight(tickTextSize)
        val intrinsicPlotHeight = (8f * density + labelHeight) * 4f
        val minimumPlotHeight = maxOf(160f * density, intrinsicPlotHeight)
        val headers = headerLines(width.toFloat())
        val headerHeight = headers * textHeight(valueTextSize) + (headers - 1) * 4f * density
        val minimumHeight = maxOf(245f * density, 16f * density + headerHeight + minimumPlotHeight + labelHeight * 1.5f)
        setMeasuredDimension(width, resolveSize(minimumHeight.roundToInt(), heightMeasureSpec))
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        val tick = tickTextSize
        val labelHeight = textHeight(tick)
        // The left margin fits the widest dB tick "-96" plus 8dp. The top sits half a tick height
        // below the header so the "0" label, centred on the top grid line, stays clear of it. The
        // bottom leaves room for the frequency labels.
        val leftAxis = textWidth("-96", tick) + 8f * density
        val headers = headerLines(width.toFloat())
        val headerHeight = headers * textHeight(valueTextSize) + (headers - 1) * 4f * density
        val top = 8f * density + headerHeight + labelHeight / 2f
        plot.set(leftAxis, top, width - 16f * density, height - labelHeight - 8f * density)
        plotGeometry = NativeCurvePlot(plot.left, plot.top, plot.right, plot.bottom)
    }

    /**
     * Scales with density, for example 64 px at density 2.
     */
    val pointHitRadiusPx: Float get() = 32f * density

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Nothing is drawn when there are no points or before layout gives the plot a positive
        // size.
        if (pointCount == 0 || plot.width() <= 0f || plot.height() <= 0f) return
        paint.style = Paint.Style.FILL
        paint.textAlign = Paint.Align.LEFT
        val selectedHz = frequencyHz(selected)
        val selectedCutoff = cutoffDb(selected)
        val cache = labelCache
        val liveValueSize = valueTextSize
        val liveDensity = density
        val liveTickSize = tickTextSize
        // The typeface is compared by reference, so a new Typeface instance forces a rebuild even
        // if it looks the same.
        val labels = if (
            cache == null || cache.width != width || cache.height != height ||
            cache.density != liveDensity || cache.tickSize != liveTickSize ||
            cache.valueSize != liveValueSize || cache.typeface !== labelPaint.typeface ||
            cache.plot != plotGeometry
        ) ArrayList<CurveTextLabel>().also { labels ->
            val value = frequencyHz(selected)
            val cutoff = cutoffDb(selected)
            labels += label("$value Hz", 0f, 0f, liveValueSize)
            labels += cutoffLabel(cutoff)
            // Each dB label ends 8dp left of the plot and is centred vertically on its grid line.
            for (db in gridDecibels) {
                val text = db.toString()
                val left = plot.left - 8f * liveDensity - textWidth(text, liveTickSize)
                labels += label(text, left, y(db.toFloat()) - textHeight(liveTickSize) / 2f, liveTickSize)
            }
            // The "20" and "20k" labels are always kept. Interior markers are tried from left to
            // right and kept only when they leave 6dp to the previously kept label and to "20k",
            // so on narrow plots crowded markers are dropped.
            val frequencyBaseline = plot.bottom + 8f * liveDensity
            val last = label("20k", plot.right - textWidth("20k", liveTickSize), frequencyBaseline, liveTickSize)
            val first = label("20", plot.left, frequencyBaseline, liveTickSize)
            labels += first
            var occupiedRight = first.bounds.right
            listOf(100 to "100", 1000 to "1k", 10000 to "10k").forEach { (hz, text) ->
                val markerLabel = label(text, x(hz) - textWidth(text, liveTickSize) / 2f, frequencyBaseline, liveTickSize)
                val bounds = markerLabel.bounds
                val minimumGap = 6f * liveDensity
                val fitsBetweenExpandedEndpoints = bounds.left >= occupiedRight + minimumGap && bounds.right <= last.bounds.left - minimumGap
                if (fitsBetweenExpandedEndpoints) {
                    labels += markerLabel
                    occupiedRight = bounds.right
                }
            }
            // "20k" is added after the markers so that the frequency labels stay in left-to-right
            // order in the list.
            labels += last
            labelCache = LabelGeometryCache(
                width,
                height,
                liveDensity,
                liveTickSize,
                liveValueSize,
                labelPaint.typeface,
                selectedHz,
                selectedCutoff,
                plotGeometry,
                labels,
            )
        } else {
            // Only the two header labels depend on the selection, so this path patches indices 0
            // and 1 in place instead of rebuilding the whole list.
            if (cache.frequency != selectedHz || cache.cutoff != selectedCutoff) {
                cache.labels[0] = label("$selectedHz Hz", 0f, 0f, liveValueSize)
                cache.labels[1] = cutoffLabel(selectedCutoff)
                cache.frequency = selectedHz
                cache.cutoff = selectedCutoff
            }
            cache.labels
        }
        labels.forEachIndexed { index, item ->
            paint.textSize = item.textSize
            // Headers are drawn in ink and tick labels in muted, which relies on the headers
            // always being the first two entries.
            paint.color = if (index < 2) ink else muted
            canvas.drawText(item.text, item.bounds.left, item.baseline, paint)
        }

        gridDecibels.forEach { db ->
            paint.color = alpha(muted, 38)
            paint.strokeWidth = density
            canvas.drawLine(plot.left, y(db.toFloat()), plot.right, y(db.toFloat()), paint)
        }
        gridFrequencies.forEach { hz ->
            val xx = x(hz)
            paint.color = alpha(muted, 32)
            canvas.drawLine(xx, plot.top, xx, plot.bottom, paint)
        }

        // The clip keeps the area fills and the maximum-frequency shading inside the plot. It is
        // restored before the line and dots are drawn, so dots near the edges are not cut off.
        canvas.save()
        canvas.clipRect(plot)
        path.reset()
        path.moveTo(plot.left, plot.bottom)
        sampled?.let { profile ->
            profile.forEachIndexed { index, db ->
                path.lineTo(plot.left + plot.width() * (index.toFloat() / (profile.size - 1)), y(db))
            }
            path.lineTo(plot.right, plot.bottom)
            path.close()
            paint.color = alpha(muted, 66)
            paint.style = Paint.Style.FILL
            canvas.drawPath(path, paint)
        }

        path.reset()
        for (index in 0 until pointCount) {
            val xx = x(frequencyHz(index))
            val yy = y(cutoffDb(index).toFloat())
            if (index == 0) path.moveTo(xx, yy) else path.lineTo(xx, yy)
        }
        // Closing down to the bottom-right and bottom-left corners turns the point polyline into a
        // region filled beneath the curve.
        path.lineTo(plot.right, plot.bottom)
        path.lineTo(plot.left, plot.bottom)
        path.close()
        paint.color = alpha(accent, 24)
        paint.style = Paint.Style.FILL
        canvas.drawPath(path, paint)
        // Shades everything to the right of maximumHz and marks its boundary with a line.
        if (maximumHz < 20000) {
            paint.color = alpha(muted, 35)
            canvas.drawRect(x(maximumHz), plot.top, plot.right, plot.bottom, paint)
            paint.color = alpha(muted, 100)
            paint.strokeWidth = density
            canvas.drawLine(x(maximumHz), plot.top, x(maximumHz), plot.bottom, paint)
        }
        canvas.restore()

        // Rebuilds the same polyline without the closing edges so that the stroke follows only the
        // curve.
        path.reset()
        for (index in 0 until pointCount) {
            val xx = x(frequencyHz(index))
            val yy = y(cutoffDb(index).toFloat())
            if (index == 0) path.moveTo(xx, yy) else path.lineTo(xx, yy)
        }
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f * density
        paint.color = accent
        paint.strokeJoin = Paint.Join.ROUND
        canvas.drawPath(path, paint)
        paint.style = Paint.Style.FILL
        for (index in 0 until pointCount) {
            val xx = x(frequencyHz(index))
            val yy = y(cutoffDb(index).toFloat())
            // The selected point gets a 14dp translucent halo and a 7dp dot; every other point
            // gets a 5dp dot.
            val active = index == selected
            if (active) {
                paint.color = alpha(accent, 55)
                canvas.drawCircle(xx, yy, 14f * density, paint)
            }
            paint.color = pointColor
            canvas.drawCircle(xx, yy, (if (active) 7f else 5f) * density, paint)
        }
    }

    var pointColor = 0
    internal var colorMotion: ViewColorTransition? = null

    companion object {
        /**
         * The dB grid steps by 24 and spans the full 0 to -96 range that y maps; both arrays feed
         * the grid lines, and gridDecibels also feeds the tick labels.
         */
        private val gridDecibels = intArrayOf(0, -24, -48, -72, -96)
        private val gridFrequencies = intArrayOf(20, 100, 1000, 10000, 20000)
    }
}
