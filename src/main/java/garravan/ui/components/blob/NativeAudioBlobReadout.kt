/*
 * Stacks an icon and up to two single-line text views as a centered readout over an
 * AudioReactiveBlobView, and gives that renderer the geometry and shade correction it uses behind
 * them. Callers set the state flags and texts, then call bindContent to pick ink, drawable,
 * description and visibility. Measure and layout follow, and every layout pass bumps
 * readoutLayoutRevision. updateMaterialGeometry then projects the laid-out children onto the
 * renderer's two gradient axes and caches the result until the layout, renderer size or center
 * changes. Each path ends in updateMaterialSupport, which sends a signed shade built from
 * materialSupportShade and contentOpacity.
 */
package garravan.ui.components.blob

import garravan.ui.components.blob.AudioBlobMaterialKt.audioBlobMaterialLuminance
import garravan.ui.components.blob.AudioBlobMaterialKt.blobBlend
import garravan.ui.components.blob.AudioBlobMaterialKt.`audioBlobSupportInLayer$meetsContrast` as audioBlobSupportInLayer
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import androidx.core.util.Pools
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt
import garravan.ui.reverb.home.HomeGlyph
import garravan.ui.text.view.ParagraphView
import garravan.ui.unit.DensityWithConverter

internal class NativeAudioBlobReadout(
    context: Context,
    val icons: NativeAudioBlobIcons,
    var descriptions: NativeAudioBlobDescriptions,
    var style: NativeAudioBlobStyle,
    var textDensity: DensityWithConverter,
    glyphPool: Pools.SimplePool<*>
) : ViewGroup(context) {
    val icon = HomeGlyph(context, icons)
    val primary = ParagraphView(context, style.primaryTextStyle, textDensity, glyphPool, style.focusInk)
    val secondary = ParagraphView(context, style.secondaryTextStyle, textDensity, glyphPool, style.focusInk)
    var active = false
    var filled = false
    var primaryText: String? = null
    var secondaryText: String? = null
    var primaryGap = 0
    var materialRenderer: AudioReactiveBlobView? = null
    var materialBackdrop = Color.BLACK
    var materialLayerOpacity = 1f
    var materialTransitioning = false
    var materialUsesDarkInk = false
    var materialNeedsSupport = true
    var dimmedReady = false
    /**
     * Fixed once from the style's readout background: black when audioBlobMaterialLuminance
     * reaches 0.179, otherwise white. bindContent uses it only for an inactive, unfilled readout
     * with dimmedReady set.
     */
    var dimmedReadyInk = if (audioBlobMaterialLuminance(style.readoutBackground) >= 0.179) Color.BLACK else Color.WHITE
    /**
     * Color.red takes the low-order red channel of 0xFF6D6D6D, so this starts at 109, the same
     * value updateMaterialSupportShade picks when neither dark ink nor transitioning is set.
     */
    var materialSupportShade = Color.red(0xFF6D6D6D.toInt())
    /**
     * Incremented on every onLayout. Zero means no layout has happened yet, and
     * updateMaterialGeometry then skips projection.
     */
    var readoutLayoutRevision = 0
    /**
     * Cache keys for the last projection. -1 forces the next updateMaterialGeometry to recompute.
     */
    var projectedLayoutRevision = -1
    var projectedWidth = 0
    var projectedHeight = 0
    var projectedCenterX = 0f
    var projectedCenterY = 0f
    var projectedRadius = 0f
    /**
     * Extents of the visible children along each gradient axis, each clamped to 0..1. The defaults
     * 0 and 1 cover the whole axis.
     */
    var agslGradientMin = 0f
    var agslGradientMax = 1f
    var fallbackGradientMin = 0f
    var fallbackGradientMax = 1f
    private var contentOpacity = 1f

    init {
        clipChildren = false
        clipToPadding = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        addView(icon)
        addView(primary)
        addView(secondary)
        primary.setTextLayout(maxLines = 1)
        secondary.setTextLayout(maxLines = 1)
    }

    fun bindContent() {
        // Transitioning overrides every other state. Filled beats inactive. Only an active,
        // unfilled readout falls through to the dark or light ink choice.
        val ink = when {
            materialTransitioning -> if (materialUsesDarkInk) Color.BLACK else Color.WHITE
            filled -> style.filledInk
            !active -> if (dimmedReady) dimmedReadyInk else style.idleInk
            materialUsesDarkInk -> Color.BLACK
            else -> Color.WHITE
        }
        val drawable = if (filled) icons.filled else if (active) icons.active else icons.ready
        val contentDescription = when {
            filled -> descriptions.filled
            active -> descriptions.active
            else -> descriptions.ready
        }
        var imageChanged = false
        // Drawable and tint are touched only when the drawable identity or the tint changed, so
        // repeated binds with the same state do not reset bounds or invalidate the icon.
        if (icon.drawable !== drawable || icon.tint != ink) {
            imageChanged = true
            icon.drawable = drawable
            icon.tint = ink
            icon.icon = drawable
            drawable.setTint(ink)
            (icon.icon as Drawable).setBounds(0, 0, icon.width, icon.height)
        }
        if (icon.contentDescription != contentDescription) icon.contentDescription = contentDescription
        if (imageChanged) icon.invalidate()
        val primaryValue = primaryText
        primary.visibility = if (primaryValue == null) GONE else VISIBLE
        primary.text = primaryValue ?: ""
        primary.setTextColor(ink)
        val secondaryValue = secondaryText
        // Secondary text shows only when it is non-null and the readout is active or filled. A
        // ready readout hides it even if text is set.
        secondary.visibility = if (secondaryValue == null || !active && !filled) GONE else VISIBLE
        secondary.text = secondaryValue ?: ""
        secondary.setTextColor(ink)
        invalidate()
    }

    /**
     * Measures top to bottom against the available height, clamping each step to what is left so
     * nothing goes negative. With density 2, height 100 and a 30px primary: 70 remains, gap 20, 50
     * remains, so the icon is cut from 76 to 50.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val availableWidth = MeasureSpec.getSize(widthMeasureSpec)
        val availableHeight = MeasureSpec.getSize(heightMeasureSpec)
        // AT_MOST lets the text views wrap their content up to the full width.
        val contentMeasure = MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST)
        var contentHeight = 0
        var contentWidth = 0
        val hasPrimary = primary.visibility != GONE
        if (hasPrimary) {
            primary.measure(contentMeasure, MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST))
            contentHeight += primary.measuredHeight
            contentWidth = primary.measuredWidth
        }
        val remainingAfterPrimary = (availableHeight - contentHeight).coerceAtLeast(0)
        primaryGap = if (hasPrimary) (10f * textDensity.density).roundToInt().coerceAtMost(remainingAfterPrimary) else 0
        contentHeight += primaryGap
        val remainingForIcon = (availableHeight - contentHeight).coerceAtLeast(0)
        val iconSize = (38f * textDensity.density).roundToInt().coerceAtMost(remainingForIcon)
        // The icon is forced square to iconSize unless the width is narrower, in which case only
        // its width shrinks.
        icon.measure(
            MeasureSpec.makeMeasureSpec(min(iconSize, availableWidth), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY)
        )
        contentHeight += icon.measuredHeight
        contentWidth = max(contentWidth, icon.measuredWidth)
        if (secondary.visibility != GONE) {
            val secondaryGap = (2f * textDensity.density).roundToInt().coerceAtMost((availableHeight - contentHeight).coerceAtLeast(0))
            contentHeight += secondaryGap
            val remainingHeight = (availableHeight - contentHeight).coerceAtLeast(0)
            secondary.measure(contentMeasure, MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.AT_MOST))
            contentHeight += secondary.measuredHeight
            contentWidth = max(contentWidth, secondary.measuredWidth)
        }
        setMeasuredDimension(resolveSize(contentWidth, widthMeasureSpec), resolveSize(contentHeight, heightMeasureSpec))
    }

    /**
     * Children are centered horizontally and stacked from y = 0. Gaps are clamped to the remaining
     * height, as in measure.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var y = 0
        val iconLeft = ((width - icon.measuredWidth) / 2f).roundToInt()
        icon.layout(iconLeft, y, iconLeft + icon.measuredWidth, y + icon.measuredHeight)
        y += icon.measuredHeight
        for (index in 0..1) {
            val glyph = if (index == 0) primary else secondary
            if (glyph.visibility == GONE) continue
            // The primary gap reuses the value onMeasure stored. The secondary gap is recomputed
            // at 2dp and is not clamped the way measure clamped it.
            val adjacent = if (index == 0) primaryGap else (2f * textDensity.density).roundToInt()
            y += adjacent.coerceAtMost((height - y).coerceAtLeast(0))
            val glyphLeft = ((width - glyph.measuredWidth) / 2f).roundToInt()
            glyph.layout(glyphLeft, y, glyphLeft + glyph.measuredWidth, y + glyph.measuredHeight)
            y += glyph.measuredHeight
        }
        readoutLayoutRevision += 1
    }

    /**
     * Ancestor visibility changes also arrive here, but only this view's own change is handled,
     * since updateMaterialSupport reads visibility itself.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (changedView === this) updateMaterialSupport()
    }

    /**
     * Clamps to 0..1 and returns early when the value is unchanged, so repeated calls cause no
     * extra invalidation or renderer update.
     */
    fun setContentOpacity(value: Float) {
        val clamped = value.coerceIn(0f, 1f)
        if (clamped == contentOpacity) return
        contentOpacity = clamped
        icon.alpha = clamped
        primary.alpha = clamped
        secondary.alpha = clamped
        updateMaterialSupport()
        invalidate()
    }

    internal fun updateMaterialGeometry(
        renderer: AudioReactiveBlobView,
        backdrop: Int,
        layerOpacity: Float
    ) {
        // The previous renderer's correction is reset to 0 before switching, so it does not keep a
        // stale shade.
        if (materialRenderer !== renderer) {
            materialRenderer?.readoutMaterialCorrection = 0
            materialRenderer = renderer
        }
        // The support shade is recomputed only when backdrop or layer opacity change. Changes to
        // materialUsesDarkInk or materialTransitioning are not noticed here.
        val shadeChanged = materialBackdrop != backdrop || materialLayerOpacity != layerOpacity
        materialBackdrop = backdrop
        materialLayerOpacity = layerOpacity
        if (shadeChanged) updateMaterialSupportShade()
        val rendererWidth = renderer.width
        val rendererHeight = renderer.height
        // Without a laid-out readout or renderer, the renderer gets a zero radius, full 0..1
        // ranges and a false flag. The cache key resets so the next valid call recomputes.
        if (readoutLayoutRevision == 0 || width <= 0 || height <= 0 || rendererWidth <= 0 || rendererHeight <= 0) {
            projectedRadius = 0f
            projectedLayoutRevision = -1
            renderer.updateReadoutGeometry(0f, backdrop, 0f, 1f, 0f, 1f, false, 1f)
            updateMaterialSupport()
            return
        }
        // Renderer center expressed relative to this view's left/top edges, the same space the
        // children's bounds use.
        val centerX = (renderer.left - left) + rendererWidth * 0.5f
        val centerY = (renderer.top - top) + rendererHeight * 0.5f
        if (
            projectedLayoutRevision != readoutLayoutRevision ||
            projectedWidth != rendererWidth ||
            projectedHeight != rendererHeight ||
            projectedCenterX != centerX ||
            projectedCenterY != centerY
        ) {
            val minimumDimension = min(rendererWidth, rendererHeight).toFloat()
            // Squared diagonal of the renderer. It normalizes the fallback axis so a point at
            // (w/2, h/2) from center maps to 1.0. For a 200x200 renderer:
            // (100·200+100·200)/80000+0.5 = 1.
            val denominator = rendererWidth.toFloat() * rendererWidth + rendererHeight.toFloat() * rendererHeight
            val feather = 2f * textDensity.density
            var agslMinimum = Float.POSITIVE_INFINITY
            var agslMaximum = Float.NEGATIVE_INFINITY
            var fallbackMinimum = Float.POSITIVE_INFINITY
            var fallbackMaximum = Float.NEGATIVE_INFINITY
            // Project the feathered bounds of each visible child onto the AGSL and fallback gradient axes.
            for (index in 0 until childCount) {
                val child = getChildAt(index)
                if (child.visibility == GONE || child.width == 0 || child.height == 0) continue
                val x0 = child.left - centerX - feather
                val x1 = child.right - centerX + feather
                val y0 = child.top - centerY - feather
                val y1 = child.bottom - centerY + feather
                // A linear function reaches its extremes at rectangle corners, so testing the four
                // feathered corners bounds the whole child.
                val agslExtremes = floatArrayOf(
                    x0 * 0.9f - y0 * 0.55f,
                    x0 * 0.9f - y1 * 0.55f,
                    x1 * 0.9f - y0 * 0.55f,
                    x1 * 0.9f - y1 * 0.55f
                )
                agslExtremes.forEach {
                    // AGSL axis: (0.9x − 0.55y) divided by the shorter renderer side, offset by
                    // 0.46.
                    val value = it / minimumDimension + 0.46f
                    agslMinimum = min(agslMinimum, value)
                    agslMaximum = max(agslMaximum, value)
                }
                val fallbackExtremes = floatArrayOf(
                    x0 * rendererWidth + y0 * rendererHeight,
                    x0 * rendererWidth + y1 * rendererHeight,
                    x1 * rendererWidth + y0 * rendererHeight,
                    x1 * rendererWidth + y1 * rendererHeight
                )
                fallbackExtremes.forEach {
                    val value = it / denominator + 0.5f
                    fallbackMinimum = min(fallbackMinimum, value)
                    fallbackMaximum = max(fallbackMaximum, value)
                }
            }
            // Infinite values mean no visible sized child, so each bound falls back to the full
            // range.
            agslGradientMin = if (agslMinimum.isFinite()) agslMinimum.coerceIn(0f, 1f) else 0f
            agslGradientMax = if (agslMaximum.isFinite()) agslMaximum.coerceIn(0f, 1f) else 1f
            fallbackGradientMin = if (fallbackMinimum.isFinite()) fallbackMinimum.coerceIn(0f, 1f) else 0f
            fallbackGradientMax = if (fallbackMaximum.isFinite()) fallbackMaximum.coerceIn(0f, 1f) else 1f
            var maximumRadiusSquared = 0f
            for (index in 0 until childCount) {
                val child = getChildAt(index)
                if (child.visibility == GONE || child.width == 0 || child.height == 0) continue
                // Farthest corner from the center, giving a radius that covers every visible
                // child. The feather is added once after the loop.
                val x = max(abs(child.left - centerX), abs(child.right - centerX))
                val y = max(abs(child.top - centerY), abs(child.bottom - centerY))
                maximumRadiusSquared = max(maximumRadiusSquared, x * x + y * y)
            }
            projectedRadius = sqrt(maximumRadiusSquared) + feather
            projectedLayoutRevision = readoutLayoutRevision
            projectedWidth = rendererWidth
            projectedHeight = rendererHeight
            projectedCenterX = centerX
            projectedCenterY = centerY
        }
        renderer.updateReadoutGeometry(
            projectedRadius,
            backdrop,
            agslGradientMin,
            agslGradientMax,
            fallbackGradientMin,
            fallbackGradientMax,
            true,
            materialLayerOpacity
        )
        updateMaterialSupport()
    }

    fun updateMaterialSupport() {
        val renderer = materialRenderer ?: return
        // Support is sent only when needed, transitioning or active-and-unfilled, geometry exists,
        // the view is visible and content is not fully transparent. Otherwise the correction is 0.
        val active = materialNeedsSupport &&
            (materialTransitioning || this.active && !filled) &&
            projectedRadius > 0f &&
            visibility == VISIBLE &&
            contentOpacity > 0f
        val shade = if (active) {
            val progress = (contentOpacity * 255f).roundToInt()
            // Rounded scaling by opacity. At opacity 0.5, progress is 128. Dark ink with shade 119
            // gives (128·119+127)/255 = 60. Light ink with shade 109 uses 146 and gives −73.
            val supportedInk = if (materialUsesDarkInk) materialSupportShade else 255 - materialSupportShade
            ((progress * supportedInk + 127) / 255).let { if (materialUsesDarkInk) it else -it }
        } else 0
        renderer.readoutMaterialCorrection = shade
    }

    fun updateMaterialSupportShade() {
        val darkInk = materialUsesDarkInk
        val editing = materialTransitioning
        // The three shades are stored as their low byte only: 119, 117 or 109.
        var requested = when {
            darkInk -> 0xFF777777.toInt()
            editing -> 0xFF757575.toInt()
            else -> 0xFF6D6D6D.toInt()
        } and 0xFF
        val layerOpacity = materialLayerOpacity
        // At full layer opacity the requested shade is used without a contrast check.
        if (layerOpacity < 1f) {
            val explicitLayerInk = if (darkInk) Color.BLACK else Color.WHITE
            val layer = blobBlend(layerOpacity, materialBackdrop, explicitLayerInk)
            val layerLuminance = audioBlobMaterialLuminance(layer)
            fun supported(shade: Int): Boolean {
                return audioBlobSupportInLayer(
                    layerLuminance,
                    layerOpacity,
                    materialBackdrop,
                    shade,
                    darkInk
                )
            }
            if (!supported(requested)) {
                // Binary search towards the ink extreme for the closest shade that still meets contrast.
                var low = requested
                var high = if (darkInk) 255 else 0
                while (kotlin.math.abs(low - high) > 1) {
                    val middle = (low + high) / 2
                    if (supported(middle)) high = middle else low = middle
                }
                requested = high
            }
        }
        materialSupportShade = requested
    }

}
