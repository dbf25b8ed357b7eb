/*
 * A View that lays out and draws one plain-text paragraph in a TextStyle. The text, style, density
 * and font resolver sit in originalCache, which keeps the measured intrinsics and the last
 * Paragraph until a change drops them. While a platform translation is showing, substitutionCache
 * lays out the translated text instead; the accessibility text and bounds stay those of the
 * original. The text colour moves toward each new colour through a ViewColorTransition, and when a
 * painted surface sampler is bound a colour that reads too faintly on that surface is drawn in
 * black or white instead. bindPlainTextAccessibility exposes the text to screen readers with
 * cursor movement by character, word, line, paragraph and page.
 */
package garravan.ui.text.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.view.translation.ViewTranslationRequest
import android.view.translation.ViewTranslationResponse
import androidx.activity.ComponentActivityExternalSyntheticLambda11
import androidx.core.util.Pools
import garravan.ui.common.SlotHolder4
import app.garravan.reverb.RenameUiCallbackGate
import garravan.ui.animation.view.ViewColorTransition
import garravan.ui.components.NativeBufferSegmentInk
import garravan.ui.geometry.Rect
import garravan.ui.graphics.Color
import garravan.ui.reverb.ReverbTextSheetCloseCallback
import garravan.ui.text.Paragraph
import garravan.ui.text.ParagraphIntrinsics
import garravan.ui.text.TextStyle
import garravan.ui.text.resolveDefaults
import garravan.ui.text.style.TextOverflow
import garravan.ui.unit.Constraints
import garravan.ui.unit.DensityWithConverter
import garravan.ui.unit.LayoutDirection
import java.util.function.Consumer
import java.util.function.LongSupplier
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

class ParagraphView(
    context: Context,
    style: TextStyle,
    density: DensityWithConverter,
    fontResolver: Pools.SimplePool<*>?,
    color: Int,
) : View(context) {
    var textStyle: TextStyle = style
        private set
    var fontResolver: Pools.SimplePool<*>? = fontResolver
        private set
    var softWrap = true
        private set
    var maximumLines = Int.MAX_VALUE
        private set
    var overflow = TextOverflow.Ellipsis
        private set

    /** The original text and its layout. */
    val originalCache = ParagraphCache("", style, density, fontResolver, softWrap, maximumLines, overflow)

    /** The translated text and its layout, while a translation has been received. */
    var substitutionCache: ParagraphCache? = null

    val substitution = Substitution(
        "",
        ReverbTextSheetCloseCallback(0, this, ParagraphView::class.java, "refreshSubstitution", "refreshSubstitution()V", 0, 24),
    )

    /** Posted once per substitution change to tell accessibility the node changed. */
    var translationSemanticsPosted = false
    val translationSemanticsInvalidation: Runnable = ComponentActivityExternalSyntheticLambda11(this, context, 15)
    var reportedSubstitution: String? = null
    var reportedShowingSubstitution = false

    /** Whether the bound accessibility node is present; null while none is bound. */
    var accessibilityExposed: (() -> Boolean)? = null

    /** The plain-text node bound by bindPlainTextAccessibility; null while none is bound. */
    var textAccessibility: RenameUiCallbackGate? = null

    /** The intrinsics measured last, which a font load may make stale. */
    var observedIntrinsics: ParagraphIntrinsics? = null

    /** Samples the surface painted behind the text, for text contrast. */
    var paintedTextSurface: LongSupplier? = null

    private val ink = ViewColorTransition(this, intArrayOf(color), { invalidate() }, { ValueAnimator.getDurationScale() })
    private val contrast = NativeBufferSegmentInk()
    private var translation: TextTranslationApi31? = null

    val textColor: Color get() = Color(ink.color(0))

    var text: String
        get() = originalCache.text
        @JvmName("assignText") set(value) = setText(value)

    fun setText(text: String) {
        if (text == originalCache.text) return
        originalCache.text = text
        originalCache.invalidateMetrics()
        // A translation belongs to the text it was made for.
        substitution.canRefresh = text
        substitution.pending = null
        substitution.running = false
        substitutionCache = null
        requestLayout()
        invalidate()
    }

    fun setTypography(style: TextStyle, density: DensityWithConverter, fontResolver: Pools.SimplePool<*>?) {
        if (style == textStyle && density == originalCache.density && fontResolver === this.fontResolver) return
        textStyle = style
        this.fontResolver = fontResolver
        for (cache in listOfNotNull(originalCache, substitutionCache)) {
            cache.style = style
            cache.density = density
            cache.resolver = fontResolver
            cache.invalidateMetrics()
        }
        requestLayout()
        invalidate()
    }

    fun setTextLayout(maxLines: Int = Int.MAX_VALUE, softWrap: Boolean = true, overflow: TextOverflow = TextOverflow.Ellipsis) {
        this.maximumLines = maxLines
        this.softWrap = softWrap
        this.overflow = overflow
        for (cache in listOfNotNull(originalCache, substitutionCache)) {
            cache.maximumLines = maxLines
            cache.softWrap = softWrap
            cache.overflow = overflow
            cache.invalidateMetrics()
        }
        requestLayout()
        invalidate()
    }

    /** Moves the text colour to [color], animated while the view is shown. */
    fun animateTextColor(color: Int) {
        ink.retarget(color)
    }

    fun setTextColor(color: Int) {
        ink.snap(color)
        invalidate()
    }

    fun clearFontObservation() {
        observedIntrinsics = null
    }

    /** The cache that measuring and drawing use now: the translation while it shows. */
    fun cacheForMeasure(): ParagraphCache = displayedCache()

    fun maxIntrinsicTextWidth(): Int = ceil(displayedCache().measure(direction()).maxIntrinsicWidth).toInt()

    fun intrinsicTextHeight(width: Int): Int {
        val cache = displayedCache()
        val lines = if (cache.softWrap) cache.maximumLines else 1
        val paragraph = Paragraph(cache.measure(direction()), Constraints(maxWidth = max(0, width)), max(1, lines), cache.overflow)
        return ceil(paragraph.height).toInt()
    }

    /** Bounds of the original text within this view. */
    fun originalAccessibilityBoundsInView(): Rect {
        val paragraph = originalCache.paragraph ?: return Rect(0f, 0f, width.toFloat(), height.toFloat())
        val left = paddingLeft.toFloat()
        val top = paddingTop.toFloat()
        return Rect(left, top, left + paragraph.constraints.maxWidth, top + paragraph.height)
    }

    /**
     * Exposes the original text through [cursor]; [source] gives the node's bounds and visibility
     * and [ready] whether it is present. Closing the lease takes the delegate off again.
     */
    fun bindPlainTextAccessibility(
        cursor: PlainTextAccessibilityWindowScope,
        geometry: SlotHolder4,
        source: (() -> NativeSourceAccessibilityNode)?,
        ready: () -> Boolean,
    ): AutoCloseable {
        val semanticsLayout = ReverbTextSheetCloseCallback(
            0, this, ParagraphView::class.java, "semanticsLayout", "semanticsLayout()Lgarravan/ui/text/MultiParagraph;", 0, 23,
        )
        val node = RenameUiCallbackGate(
            this,
            cursor,
            { PlainTextAccessibilitySnapshot(originalCache.text, semanticsLayout, { null }) },
            ready,
            false,
        )
        val delegate = object : AccessibilityDelegate() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                source?.invoke()?.populate(info)
                node.populate(info)
            }

            override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean =
                node.performAction(action, args) ?: super.performAccessibilityAction(host, action, args)
        }
        accessibilityDelegate = delegate
        accessibilityExposed = ready
        textAccessibility = node
        return AutoCloseable {
            if (accessibilityDelegate === delegate) {
                accessibilityDelegate = null
                accessibilityExposed = null
                textAccessibility = null
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val horizontal = paddingLeft + paddingRight
        val vertical = paddingTop + paddingBottom
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val maxWidth = if (widthMode == MeasureSpec.UNSPECIFIED) {
            Constraints.Infinity
        } else {
            max(0, MeasureSpec.getSize(widthMeasureSpec) - horizontal)
        }
        val maxHeight = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            Constraints.Infinity
        } else {
            max(0, MeasureSpec.getSize(heightMeasureSpec) - vertical)
        }
        val direction = direction()
        val cache = displayedCache()
        val intrinsics = cache.measure(direction)
        observedIntrinsics = intrinsics
        // Wrapped text takes no more width than its longest line needs.
        val layoutWidth = if (widthMode == MeasureSpec.EXACTLY) maxWidth else min(ceil(intrinsics.maxIntrinsicWidth).toInt(), maxWidth)
        val paragraph = cache.paragraph(Constraints(maxWidth = layoutWidth, maxHeight = maxHeight), direction)
        if (cache !== originalCache) originalCache.paragraph(Constraints(maxWidth = layoutWidth, maxHeight = maxHeight), direction)
        setMeasuredDimension(
            resolveSize(layoutWidth + horizontal, widthMeasureSpec),
            resolveSize(ceil(paragraph.height).toInt() + vertical, heightMeasureSpec),
        )
    }

    override fun onDraw(canvas: Canvas) {
        val paragraph = displayedCache().paragraph ?: return
        val save = canvas.save()
        canvas.translate(paddingLeft.toFloat(), paddingTop.toFloat())
        paragraph.paint(canvas, Color(inkColor()), textStyle.textDecoration?.mask ?: 0)
        canvas.restoreToCount(save)
    }

    override fun onCreateViewTranslationRequest(
        supportedFormats: IntArray,
        requestsCollector: Consumer<ViewTranslationRequest>,
    ) {
        if (Build.VERSION.SDK_INT >= 31) translation().createRequest(requestsCollector)
    }

    override fun onViewTranslationResponse(response: ViewTranslationResponse) {
        super.onViewTranslationResponse(response)
        if (Build.VERSION.SDK_INT >= 31) translation().receiveResponse(response)
    }

    private fun translation(): TextTranslationApi31 =
        translation ?: TextTranslationApi31(this, substitution).also { translation = it }

    private fun direction(): LayoutDirection =
        if (layoutDirection == LAYOUT_DIRECTION_RTL) LayoutDirection.Rtl else LayoutDirection.Ltr

    private fun displayedCache(): ParagraphCache {
        val translated = substitutionCache
        return if (translated != null && substitution.running) translated else originalCache
    }

    // With a surface sampler bound, text that reads below 4.5:1 on an opaque surface turns black
    // or white at the same alpha, whichever reads better.
    private fun inkColor(): Int {
        var color = ink.color(0)
        val surface = paintedTextSurface?.asLong ?: return color
        if (surface ushr 56 == 255L && (surface ushr 24 and 0xffL) == 255L) {
            contrast.prepareBackground(surface)
            if (!(contrast.contrastBound(color) >= 4.5)) {
                val black = color and 0x00ffffff.inv()
                val white = black or 0x00ffffff
                color = if (contrast.contrastBound(black) >= contrast.contrastBound(white)) black else white
            }
        }
        return color
    }

    /**
     * One text with what it is laid out with, and its last measurement and layout. A change to any
     * input goes with invalidateMetrics.
     */
    class ParagraphCache(
        var text: String,
        var style: TextStyle,
        var density: DensityWithConverter,
        var resolver: Pools.SimplePool<*>?,
        var softWrap: Boolean,
        var maximumLines: Int,
        var overflow: TextOverflow,
    ) {
        var intrinsics: ParagraphIntrinsics? = null
        var paragraph: Paragraph? = null
        var previousDirection: LayoutDirection? = null
        var previousConstraints: Constraints? = null

        fun invalidateMetrics() {
            intrinsics = null
            paragraph = null
            previousConstraints = null
        }

        fun measure(direction: LayoutDirection): ParagraphIntrinsics {
            val measured = intrinsics
            if (measured != null && direction == previousDirection) return measured
            paragraph = null
            previousDirection = direction
            return ParagraphIntrinsics(text, style.resolveDefaults(direction), density, resolver).also { intrinsics = it }
        }

        fun paragraph(constraints: Constraints, direction: LayoutDirection): Paragraph {
            val intrinsics = measure(direction)
            paragraph?.let { if (constraints == previousConstraints) return it }
            // Unwrapped text stays on one line.
            val lines = if (softWrap) maximumLines else 1
            return Paragraph(intrinsics, constraints, max(1, lines), overflow).also {
                paragraph = it
                previousConstraints = constraints
            }
        }
    }

    companion object {
        @JvmStatic
        fun ensureIntrinsics(cache: ParagraphCache, direction: LayoutDirection): ParagraphIntrinsics = cache.measure(direction)
    }

    /**
     * The platform translation of the text: canRefresh holds the source text, pending the
     * translation received, running whether it is shown, and scope runs after every change.
     */
    class Substitution(
        @JvmField var canRefresh: String,
        @JvmField val scope: () -> Any?,
    ) {
        @JvmField var pending: String? = null
        @JvmField var running = false
    }
}
