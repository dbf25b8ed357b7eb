/*
 * Lays out measured text into a single Android Layout within width and height constraints, then
 * answers line-geometry queries and draws it. Construction builds the layout, rebuilds it at most
 * twice, and then fixes line count, overflow flags, top and bottom paddings and empty-last-line
 * metrics. The first rebuild replaces a start or middle ellipsis range with one ellipsis
 * character. The second lowers the line count of a multi-line end ellipsis until it fits the
 * maximum height. Every geometry query and paint add those paddings to the raw layout values.
 * Offsets in the original text are shifted to layout offsets whenever an ellipsis range was
 * replaced.
 */
package garravan.ui.text

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.text.LineBreaker
import android.os.Build
import android.text.BoringLayout
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.MetricAffectingSpan

import kotlin.Pair
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import garravan.ui.graphics.Color
import garravan.ui.graphics.toArgb
import garravan.ui.text.font.PlatformFontResolver
import garravan.ui.text.style.LineHeightStyle
import garravan.ui.text.style.TextOverflow
import garravan.ui.unit.Constraints
import garravan.ui.unit.DensityWithConverter

/**
 * Requires maxLines of at least 1 and zero minimum width and height. Everything is fixed during
 * construction except layout, which is a lateinit var, and cachedPositions.
 */
open class Paragraph(
    val paragraphIntrinsics: ParagraphIntrinsics,
    val constraints: Constraints,
    val maxLines: Int,
    overflow: TextOverflow,
) {
    /** The text paint used for rendering.  */
    val paint = paragraphIntrinsics.paint

    /** The measured text to lay out.  */
    val text: CharSequence

    /** The text ellipsize mode for this layout.  */
    val ellipsize: TextUtils.TruncateAt?

    /**
     * The layout used to lay out and render text.
     *
     * Below API 35, when a start or middle ellipsis is used together with
     * letter spacing, the ellipsized range of [text] is replaced by a single
     * ellipsis character in the layout text and [ellipsisOffsets] holds the
     * replaced range of the original text.
     */
    lateinit var layout: Layout

    /**
     * The range of [text] that was replaced by a single ellipsis character, if any.
     */
    val ellipsisOffsets: NativeEllipsisOffsets?
    val lineCount: Int

    /**
     * These are the optional paddings to adjust the top and bottom of the
     * paragraph.
     */
    val topPadding: Int
    val bottomPadding: Int

    /**
     * Metrics of an empty last line, measured separately so that its line
     * height is kept.
     */
    val lastLineMetrics: Paint.FontMetricsInt?
    val lastLineExtra: Int
    /** a reusable placeholder to avoid allocations when drawing  */
    val drawClip = Rect()

    /** a cache of a text positions  */
    var cachedPositions: NativeTextPositions? = null

    /** True if the layout hit maxLines and more text was left or an ellipsis was added  */
    val layoutExceedsMaxLines: Boolean

    /** True if maxLines were hit or Ellipsis was added  */
    val didExceedMaxLines: Boolean

    /**
     * Lays out ten capital H characters on one line with clipping, so the result depends only on
     * the style, converter and resolver, never on caller text.
     */
    constructor(
        style: TextStyle,
        converter: DensityWithConverter,
        resolver: PlatformFontResolver,
        constraints: Constraints,
    ) : this(
        paragraphIntrinsics = ParagraphIntrinsics(
            "H".repeat(10),
            style,
            converter,
            resolver,
        ),
        constraints = constraints,
        maxLines = 1,
        overflow = TextOverflow.Clip,
    )

    /**
     * Order matters here: text and ellipsize must be assigned before the first createLayout call,
     * because createLayout reads both.
     */
    init {
        require(maxLines >= 1)
        // A nonzero minimum width or height throws IllegalArgumentException before any layout
        // work.
        require(constraints.minWidth == 0 && constraints.minHeight == 0)

        // createLayout's boring fast path compares its argument to this reference by identity.
        text = paragraphIntrinsics.measuredText
        // Clip and any other overflow map to null, so the layout adds no ellipsis.
        ellipsize = when (overflow) {
            TextOverflow.Ellipsis -> TextUtils.TruncateAt.END
            TextOverflow.MiddleEllipsis -> TextUtils.TruncateAt.MIDDLE
            TextOverflow.StartEllipsis -> TextUtils.TruncateAt.START
            else -> null
        }

        // This local shadows the constructor value and may be lowered by the end-ellipsis fitting
        // below; later code reads the local.
        var maxLines = maxLines

        layout = createLayout(text, maxLines)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM &&
            paint.letterSpacing != 0f &&
            (overflow == TextOverflow.StartEllipsis || overflow == TextOverflow.MiddleEllipsis) &&
            layout.getEllipsisCount(0) > 0
        ) {
            // Replace the ellipsized range by a single ellipsis character
            val ellipsisStart = layout.getEllipsisStart(0)
            // The end is exclusive: an ellipsis starting at 3 with a count of 5 covers original
            // indices 3 through 7.
            val ellipsisEnd = ellipsisStart + layout.getEllipsisCount(0)
            ellipsisOffsets = NativeEllipsisOffsets(ellipsisStart, ellipsisEnd)
            // TextUtils.concat keeps the spans of spanned pieces, so styling outside the replaced
            // range survives.
            val modText = TextUtils.concat(
                text.subSequence(0, ellipsisStart),
                "\u2026",
                text.subSequence(ellipsisEnd, text.length),
            )

            // rebuild the layout with the new modText
            layout = createLayout(modText, maxLines)
        } else {
            // No replacement was made, so layoutOffset and getLineEnd pass offsets through
            // unchanged.
            ellipsisOffsets = null
        }

        // With an end ellipsis over several lines, reduce the number of lines
        // until the laid out lines fit into the max height.
        if (
            overflow == TextOverflow.Ellipsis &&
            maxLines > 1
        ) {
            // The layout may report fewer lines than maxLines, but never more are treated as
            // visible.
            val visibleLines = layout.getLineCount().coerceAtMost(maxLines)
            val lastLineHeightSpan: NativeLineHeightSpan? =
                findLineHeightSpan(layout)

            // Paddings are measured on the current layout so the fit test below uses the same
            // values the final queries will use.
            val (lineHeightDiffTop: Int, lineHeightDiffBottom: Int) =
                computeVerticalPadding(layout, visibleLines, lastLineHeightSpan)

            val lastLineMetrics: Paint.FontMetricsInt? =
                computeEmptyLastLineMetrics(layout, visibleLines, lastLineHeightSpan)

            // True when the last visible line sits at the limit and either shows an ellipsis or
            // stops before the end of the layout text.
            val didExceedMaxLines = visibleLines >= maxLines &&
                    (
                            layout.getEllipsisCount(visibleLines - 1) > 0 ||
                                    layout.getLineEnd(visibleLines - 1) != layout.text.length
                            )
            // lastLineMetric provides the original line metrics of the last line
            val lastLineMetricsHeight: Int = lastLineMetrics?.let {
                // Extra height an empty last line needs beyond its laid-out height plus paddings:
                // a bottom of 40, a bottom diff of 2, a line height of 30 and 2 lines give 40 - 32
                // = 8.
                it.bottom -
                        (
                                lineHeightDiffBottom +
                                        (layout.getLineBottom(visibleLines - 1) - layout.getLineTop(visibleLines - 1)) +
                                        if (visibleLines == 1) lineHeightDiffTop else 0
                                )
            } ?: 0
            // Height of the current layout including the paddings
            val givenEffectiveLinesHeight = lineHeightDiffTop +
                    (if (didExceedMaxLines) layout.getLineBottom(visibleLines - 1) else layout.height) +
                    lineHeightDiffBottom +
                    lastLineMetricsHeight

            // If we would be taller than maxHeight, then we'll need to compute the
            // right amount.
            if (givenEffectiveLinesHeight > constraints.maxHeight) {
                // Find the largest number of lines we can show which still fits in
                // maxHeight.
                var effectiveLines = 0
                // Counts lines from the top until one's bottom exceeds maxHeight. With line
                // bottoms of 40, 80 and 120, zero paddings and a maxHeight of 100, the count stops
                // at 2.
                while (effectiveLines < visibleLines) {
                    val effectiveLinesHeight =
                        if (effectiveLines == visibleLines - 1 && lastLineMetrics != null) {
                            // An empty last line uses its own metrics
                            layout.getLineBottom(effectiveLines - 1).toFloat() + lastLineMetrics.bottom
                        } else {
                            // Each candidate line adds the top padding, and only the last visible
                            // line also adds the bottom padding.
                            layout.getLineBottom(effectiveLines) +
                                    lineHeightDiffTop.toFloat() +
                                    if (effectiveLines == visibleLines - 1) lineHeightDiffBottom else 0
                        }
                    if (effectiveLinesHeight <= constraints.maxHeight) {
                        effectiveLines += 1
                    } else {
                        break
                    }
                }
                // With no line fitting, one line is still laid out and overflows the height.
                if (effectiveLines < 1) {
                    // We should avoid killing the layout: if we can't fit any lines
                    // then we should just show one line and overflow.
                    effectiveLines = 1
                }

                // The rebuild is skipped when the count already equals maxLines. Passing text
                // itself keeps the identity check in createLayout true.
                if (effectiveLines != maxLines) {
                    maxLines = effectiveLines
                    val modText = text

                    // rebuild the layout with the new modText
                    layout = createLayout(modText, maxLines)
                }
            }
        }

        // Uses the possibly lowered local maxLines, so lineCount never exceeds the fitted count.
        lineCount = layout.lineCount.coerceAtMost(maxLines)
        // Same test as the earlier local check, repeated on the final layout.
        layoutExceedsMaxLines = lineCount >= maxLines &&
                (
                        layout.getEllipsisCount(lineCount - 1) > 0 ||
                                layout.getLineEnd(lineCount - 1) != layout.text.length
                        )
        // Any start or middle substitution counts as exceeding, even when the line limit was not
        // reached.
        didExceedMaxLines = ellipsisOffsets != null || layoutExceedsMaxLines

        // Recomputed because the layout may have been rebuilt since the earlier measurement.
        val lineHeightSpan = findLineHeightSpan(layout)
        val (topPadding, bottomPadding) = computeVerticalPadding(
            layout,
            lineCount,
            lineHeightSpan,
        )
        // The destructured locals shadow the properties, so the explicit this is required.
        this.topPadding = topPadding
        this.bottomPadding = bottomPadding
        lastLineMetrics = computeEmptyLastLineMetrics(
            layout,
            lineCount,
            lineHeightSpan,
        )
        // Extra height an empty last line adds, which height adds to the bottom. A bottom of
        // 40, a line bottom of 100, a bottomPadding of 2, a line top of 70 and 3 lines give 40 -
        // (102 - 70) = 8.
        lastLineExtra = if (lastLineMetrics == null) {
            0
        } else {
            (
                    lastLineMetrics.bottom -
                            (
                                    (layout.getLineBottom(lineCount - 1) + bottomPadding) -
                                            layout.getLineTop(lineCount - 1) + if (lineCount == 1) topPadding else 0
                                    )
                    )
        }
    }

    /**
     * Creates a new layout for this paragraph.
     */
    fun createLayout(text: CharSequence, maxLines: Int): Layout {
        // The same width serves both as the layout width and as the ellipsized width.
        val width = constraints.maxWidth

        val metrics = paragraphIntrinsics.boringMetrics

        // fast path for the unmodified single line text that fits into the width
        return if (text === this.text && metrics != null && paragraphIntrinsics.maxIntrinsicWidth <= width) {
            val boringLayout: BoringLayout
            // The API 33 helper uses the BoringLayout constructor that turns on fallback line
            // spacing, matching the StaticLayout builder settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                boringLayout = ParagraphApiModelOutline3.boringLayout(
                    text,
                    paint,
                    width,
                    metrics,
                    ellipsize,
                    width,
                )
            } else {
                // includePad is false here, as in staticLayout, so both paths measure lines the
                // same way.
                boringLayout = BoringLayout(
                    text,
                    paint,
                    width,
                    Layout.Alignment.ALIGN_NORMAL,
                    /* spacingMult = */
                    1f,
                    /* spacingExtra = */
                    0f,
                    metrics,
                    false,
                    ellipsize,
                    width,
                )
            }

            boringLayout
        } else {
            // Used for multi-line, substituted or too-wide text.
            staticLayout(text, width, maxLines, ellipsize)
        }
    }

    /**
     * Retrieve the bottom of the [lineIndex], with extra line height applied.
     */
    fun getLineBottom(lineIndex: Int): Float {
        val layout = layout
        // An empty last line takes the previous line's bottom plus its separately measured bottom.
        // Any other line adds topPadding, and the last line also adds bottomPadding.
        return if (lineIndex == lineCount - 1 && lastLineMetrics != null) {
            layout.getLineBottom(lineIndex - 1).toFloat() + lastLineMetrics.bottom
        } else {
            (
                    layout.getLineBottom(lineIndex) +
                            topPadding +
                            (if (lineIndex == lineCount - 1) bottomPadding else 0)
                    ).toFloat()
        }
    }

    fun getLineTop(lineIndex: Int): Float {
        // Only lines after the first are shifted down by topPadding.
        return (layout.getLineTop(lineIndex) + (if (lineIndex == 0) 0 else topPadding)).toFloat()
    }

    /**
     * Returns the line index which the given [offset] belongs to. [offset]
     * value is inclusive on left bound / exclusive on right bound.
     */
    fun getLineForOffset(offset: Int): Int {
        // The original offset is mapped first, because the layout text may be shorter than the
        // original after substitution.
        return layout.getLineForOffset(layoutOffset(offset))
    }

    /**
     * Retrieve the baseline of the [lineIndex].
     */
    fun getLineBaseline(lineIndex: Int): Float {
        val layout = layout
        // topPadding is added to every baseline, including the empty-last-line case.
        return topPadding + when {
            // Ascent is negative, so subtracting it places the baseline below the line top by the
            // measured ascent.
            lineIndex == lineCount - 1 && lastLineMetrics != null -> {
                // adjust the baseline so that the original line height is preserved
                // we only want the "empty line" to visually show up as a changed line height
                getLineTop(lineIndex) - lastLineMetrics.ascent
            }

            else -> {
                layout.getLineBaseline(lineIndex).toFloat()
            }
        }
    }

    val height: Float get() {
        // lastLineExtra grows only the bottom, never the top.
        val finalBottomPadding = bottomPadding + lastLineExtra
        // When lines are cut off, the height stops at the last visible line instead of the full
        // layout height.
        return if (layoutExceedsMaxLines) {
            layout.getLineBottom(lineCount - 1) + topPadding + finalBottomPadding
        } else {
            layout.height + topPadding + finalBottomPadding
        }.toFloat()
    }

    /**
     * Converts a filtered/ellipsized position from the Layout into a raw index into the
     * unfiltered string
     */
    fun getLineEnd(lineNumber: Int): Int {
        // An end-ellipsized line reports the full layout text length, so its hidden tail counts as
        // part of that line.
        var lineEnd =
            if (layout.getEllipsisCount(lineNumber) > 0 && ellipsize === TextUtils.TruncateAt.END) {
                layout.text.length
            } else {
                layout.getLineEnd(lineNumber)
            }

        lineEnd += if (ellipsisOffsets == null) {
            0
        } else {
            // Ends past the ellipsis start are shifted back into original-text indices by the
            // removed amount.
            if (lineEnd > ellipsisOffsets.start) {
                ellipsisOffsets.removed
            } else {
                0
            }
        }

        return lineEnd
    }

    /**
     * Maps an original-text index to a layout index. Indices up to the ellipsis start are
     * unchanged, and later ones lose the removed amount.
     */
    fun layoutOffset(index: Int): Int {
        val offsets = ellipsisOffsets ?: return index
        if (index > offsets.start) {
            // With an ellipsis over 3 to 8, index 5 maps to 4, just after the single ellipsis
            // character.
            if (index < offsets.end) {
                // we're in the middle of the ellipsis, just take the ellipsis index
                return offsets.start + 1
            }
            return index - offsets.removed
        }
        return index
    }

    /**
     * Draws the paragraph with the provided [android.graphics.Canvas]. The
     * text is drawn with all the paragraph styles applied.
     *
     * @param canvas The canvas to render to. The paragraph is rendered at the top-left corner of
     * the canvas.
     */
    fun paint(canvas: Canvas, color: Color, decoration: Int) {
        // Avoid creating a new Rect on every draw call by pulling it out as a
        // state variable
        if (!canvas.getClipBounds(drawClip)) return
        // The shared paint is changed here and keeps these settings after drawing.
        val argbColor = color.toArgb()
        paint.color = argbColor
        // Bit 1 of decoration turns on underline and bit 2 turns on strike-through; both can be
        // set together.
        paint.isUnderlineText = decoration and 1 == 1
        paint.isStrikeThruText = decoration and 2 == 2
        // restoreToCount in the outer finally undoes the clip and the translation even if drawing
        // throws.
        val saveCount = canvas.save()
        try {
            // Clipping to maxWidth by height hides any line beyond the visible count.
            if (layoutExceedsMaxLines) {
                canvas.clipRect(0f, 0f, constraints.maxWidth.toFloat(), height)
            }
            // Only topPadding is applied here, since the layout itself draws from its own first
            // line top.
            canvas.translate(0f, topPadding.toFloat())
            // Draw through the per-thread paragraph canvas that forwards to the target
            val threadCanvas = ParagraphCanvas.threadCanvas
            // The per-thread instance is created on first use and cached for later draws on that
            // thread.
            var paragraphCanvas = threadCanvas.get()
            if (paragraphCanvas == null) {
                paragraphCanvas = ParagraphCanvas()
                threadCanvas.set(paragraphCanvas)
            }
            // The previous target is restored in the finally block, so a nested paint on the same
            // thread gets back its own target.
            val previousTarget = paragraphCanvas.target
            paragraphCanvas.target = canvas
            try {
                layout.draw(paragraphCanvas)
            } finally {
                paragraphCanvas.target = previousTarget
            }
        } finally {
            canvas.restoreToCount(saveCount)
        }
    }

    /**
     * Finds and returns the primary [NativeLineHeightSpan]
     */
    companion object {
        /**
         * Returns null for non-Spanned text or when there are no spans; otherwise returns the
         * first span that getSpans reports over the whole text.
         */
        @JvmStatic
        fun findLineHeightSpan(layout: Layout): NativeLineHeightSpan? {
            val spanned = layout.text as? Spanned
            val spans = spanned?.getSpans(
                0,
                layout.text.length,
                NativeLineHeightSpan::class.java,
            )
            return if (spans.isNullOrEmpty()) null else spans[0]
        }
    }

    /**
     * Measures the metrics of the last line if it is empty, so that the
     * [lineHeightSpan] is applied to it; returns null otherwise.
     *
     * @param layout the layout to measure
     * @param linesCount the number of visible lines
     * @param lineHeightSpan the [NativeLineHeightSpan] being applied to the text in this layout
     */
    fun computeEmptyLastLineMetrics(
        layout: Layout,
        linesCount: Int,
        lineHeightSpan: NativeLineHeightSpan?,
    ): Paint.FontMetricsInt? {
        // Only the last visible line is examined, not the layout's final line.
        val lineIndex = linesCount - 1

        // only an empty last line is measured separately
        if (lineHeightSpan != null && layout.getLineStart(lineIndex) == layout.getLineEnd(
                lineIndex,
            )
        ) {
            // A zero-width space gives a line that carries the span's metrics but has no visible
            // width.
            val bReplacementChar = "\u200B"
            val replacementChar = SpannableString(bReplacementChar)
            // Trimming is passed on only when the empty line is also the first line.
            val trimFirstAndLastAscent = (lineHeightSpan.trimLast) && (lineIndex == 0)
            val metricsSpan = NativeLineHeightSpan(
                lineHeightSpan.height,
                1,
                lineHeightSpan.style,
                trimFirstAndLastAscent,
            )
            replacementChar.setSpan(
                metricsSpan,
                0,
                bReplacementChar.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
            // The measurement uses unbounded width and line count and no ellipsis, so the single
            // line is never broken or cut.
            val measureLayout = staticLayout(replacementChar, Int.MAX_VALUE, Int.MAX_VALUE, null)
            // top and bottom hold the measured line's top and bottom positions, not font extents.
            return Paint.FontMetricsInt().apply {
                ascent = measureLayout.getLineAscent(0)
                descent = measureLayout.getLineDescent(0)
                top = measureLayout.getLineTop(0)
                bottom = measureLayout.getLineBottom(0)
            }
        }

        return null
    }

    /**
     * Calculates the required top and bottom padding to meet the requested
     * constraints for trimFirstLineTop and/or trimLastLineBottom
     *
     * @param lineHeightSpan The [NativeLineHeightSpan] to apply to the
     * [StaticLayout]
     * @return a [Pair] of the paddings to add to the top and bottom of the layout
     */
    fun computeVerticalPadding(
        layout: Layout,
        linesCount: Int,
        lineHeightSpan: NativeLineHeightSpan?,
    ): Pair<Int, Int> {
        var topPadding = 0
        var bottomPadding = 0

        // Applies only to the boring layout below API 33. It measures glyph bounds directly and
        // keeps the layout's own paddings when the glyphs stay within the ascent or descent.
        if (layout !is StaticLayout && Build.VERSION.SDK_INT < 33) {
            // No access to topPadding so measure it
            val bounds = Rect()
            textBounds(
                text = layout.text,
                start = layout.getLineStart(0),
                end = layout.getLineEnd(0),
                dest = bounds,
            )
            // Both values are relative to the baseline: an ascent of -20 and a bounds top of -24
            // give a topPadding of 4.
            if (bounds.top < layout.getLineAscent(0)) {
                topPadding = layout.getLineAscent(0) - bounds.top
            } else {
                topPadding = layout.topPadding
            }
            val lastLine = linesCount - 1
            if (lastLine != 0) {
                textBounds(
                    text = layout.text,
                    start = layout.getLineStart(lastLine),
                    end = layout.getLineEnd(
                        lastLine,
                    ),
                    dest = bounds,
                )
            }
            // A descent of 5 and a bounds bottom of 7 give a bottomPadding of 2.
            if (bounds.bottom > layout.getLineDescent(lastLine)) {
                bottomPadding = bounds.bottom - layout.getLineDescent(lastLine)
            } else {
                bottomPadding = layout.bottomPadding
            }
        }

        // In Tight mode, the trim flags zero out the glyph-based paddings measured above.
        val alwaysTrim = (lineHeightSpan?.style?.mode == LineHeightStyle.Mode.Tight) && lineHeightSpan != null

        if (alwaysTrim) {
            if (lineHeightSpan?.trimFirst == true) {
                topPadding = 0
            }
            if (lineHeightSpan?.trimLast == true) {
                bottomPadding = 0
            }
        }

        lineHeightSpan?.let { lhSpan ->
            val spanTopDistance = (lhSpan.firstAscentDiff).let {
                // Only a negative diff produces padding. For example, -6 gives a distance of 6.
                if (it < 0) abs(it) else 0
            }

            if (spanTopDistance != 0) {
                // The padding is only ever raised by the span, never lowered.
                topPadding = topPadding.coerceAtLeast(spanTopDistance)
            }

            val spanBottomDistance = (lhSpan.lastDescentDiff).let {
                if (it < 0) abs(it) else 0
            }

            if (spanBottomDistance != 0) {
                // The bottom padding is at least the larger of both distances: a top of 6 and a
                // bottom of 4 raise it to at least 6.
                bottomPadding = bottomPadding.coerceAtLeast(
                    spanBottomDistance.coerceAtLeast(spanTopDistance),
                )
            }
        }

        return Pair(topPadding, bottomPadding)
    }

    fun staticLayout(
        text: CharSequence,
        width: Int,
        lineMaxLines: Int,
        ellipsize: TextUtils.TruncateAt?,
    ): StaticLayout {
        // Built with no font padding, fallback line spacing, no extra spacing, simple breaking,
        // and no hyphenation or justification, so line metrics match the boring path.
        return StaticLayout
            .Builder
            .obtain(text, 0, text.length, paint, width)
            .setTextDirection(paragraphIntrinsics.direction)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setIncludePad(false)
            .setUseLineSpacingFromFallbacks(true)
            .setLineSpacing(0.0f, 1.0f)
            .setMaxLines(lineMaxLines)
            .setEllipsize(ellipsize)
            .setEllipsizedWidth(width)
            .setBreakStrategy(LineBreaker.BREAK_STRATEGY_SIMPLE)
            .setHyphenationFrequency(LineBreaker.HYPHENATION_FREQUENCY_NONE)
            .setJustificationMode(LineBreaker.JUSTIFICATION_MODE_NONE)
            .also {
                // On API 33 and later, the builder is also passed to the line-break configuration
                // helper.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ParagraphApi33.setLineBreakConfig(it)
                }
            }
            .also {
                // On API 35 and later, line width is measured by advances rather than glyph
                // bounds.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    ParagraphApiModelOutline1.disableBoundsForWidth(it)
                }
            }
            .also {
                // On API 35 and later, drawing is not shifted for glyphs that overhang the start.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    ParagraphApiModelOutline2.disableStartOverhangShift(it)
                }
            }
            .build()
    }

    /**
     * Measures the bounds of the range [start, end) of [text] into [dest],
     * applying the metric affecting spans of a spanned text.
     */
    fun textBounds(
        text: CharSequence,
        start: Int,
        end: Int,
        dest: Rect,
    ) {
        // Measure span by span when metric affecting spans change inside the range
        if (text is Spanned && text.nextSpanTransition(start - 1, end, MetricAffectingSpan::class.java) != end) {
            // Starting at start - 1 also detects a span boundary exactly at start. The empty dest
            // is then built up as a union, keeping the baseline at 0 inside it.
            dest.setEmpty()

            val workingRect = Rect()

            val workingPaint = TextPaint()

            var idx = start
            while (idx < end) {
                val nextTransition = text.nextSpanTransition(idx, end, MetricAffectingSpan::class.java)
                // The paint is reset on each run, so span changes from one run never leak into the
                // next.
                workingPaint.set(paint)
                val spans = text.getSpans(
                    idx,
                    nextTransition,
                    MetricAffectingSpan::class.java,
                )
                spans.forEach { workingSpan ->
                    if (text.getSpanStart(workingSpan) != text.getSpanEnd(workingSpan)) {
                        workingSpan.updateMeasureState(workingPaint)
                    }
                }

                // The CharSequence overload of getTextBounds exists only from API 29; older
                // versions measure a String copy.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    workingPaint.getTextBounds(text, idx, nextTransition, workingRect)
                } else {
                    workingPaint.getTextBounds(
                        text.toString(),
                        idx,
                        nextTransition,
                        workingRect,
                    )
                }

                // Widths are summed across runs. Vertically the union is taken, so run tops of -20
                // and -25 give -25.
                dest.right += workingRect.width()
                dest.top = min(dest.top, workingRect.top)
                dest.bottom = max(dest.bottom, workingRect.bottom)
                idx = nextTransition
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                paint.getTextBounds(
                    text,
                    start,
                    end,
                    dest,
                )
            } else {
                paint.getTextBounds(
                    // the CharSequence overload is not available before API 29
                    text.toString(),
                    start,
                    end,
                    dest,
                )
            }
        }
    }

}
