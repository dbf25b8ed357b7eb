/*
 * Provides text helpers for drawing an Android `Layout`, fitting a line to a target height, and
 * filling unset `TextStyle` fields. `draw` reuses one canvas wrapper per thread and only swaps its
 * target for each call. `nativeEditorLineHeightMetrics` is pure integer and float arithmetic.
 * `resolveDefaults` reads `defaultPlatformTextStyle` when no platform style is set.
 */
package garravan.ui.text

import android.graphics.Canvas
import android.os.Build
import android.text.Layout
import garravan.ui.graphics.Color
import garravan.ui.text.font.FontFamily
import garravan.ui.text.font.FontStyle
import garravan.ui.text.font.FontSynthesis
import garravan.ui.text.font.FontWeight
import garravan.ui.text.style.LineHeightStyle
import garravan.ui.text.style.TextDecoration
import garravan.ui.unit.LayoutDirection
import garravan.ui.unit.TextUnit
import garravan.ui.unit.sp
import kotlin.math.abs
import kotlin.math.ceil

/**
 * One shared instance, given by `resolveDefaults` to every style whose `platformStyle` is null.
 */
@JvmField
val defaultPlatformTextStyle = PlatformTextStyle()

/**
 * Draws [layout] onto [target] through a per-thread [ParagraphCanvas] picked by API level;
 * the canvas' previous target is restored afterwards.
 */
fun draw(layout: Layout, target: Canvas) {
    val threadCanvas = ParagraphCanvas.threadCanvas
    var canvas = threadCanvas.get()
    // The canvas is built once per thread, its subclass chosen by API level, and reused by every
    // later call on that thread.
    if (canvas == null) {
        canvas = when {
            Build.VERSION.SDK_INT >= 31 -> ParagraphCanvas.GlyphCanvas()
            Build.VERSION.SDK_INT >= 29 -> ParagraphCanvas.MeasuredTextCanvas()
            else -> ParagraphCanvas()
        }
        threadCanvas.set(canvas)
    }
    // Saving the prior target and restoring it in `finally` keeps it intact even if `layout.draw`
    // throws or draws again on this thread.
    val previousTarget = canvas.target
    canvas.target = target
    try {
        layout.draw(canvas)
    } finally {
        canvas.target = previousTarget
    }
}

/**
 * Fits the line spanning [start]..[end] into a box of ceil([lineHeight]) pixels, splitting the
 * extra (or missing) space between top and bottom according to [alignment]. When [trimTop] is
 * set, the outer bounds keep the original line's start and end.
 */
fun nativeEditorLineHeightMetrics(
    start: Int,
    end: Int,
    lineHeight: Float,
    alignment: NativeTypographyLineHeightAlignment,
    trimTop: Boolean,
): NativeEditorLineHeightMetrics {
    val heightInt = end - start
    // Empty or inverted spans are returned unchanged, which also avoids dividing by zero below.
    if (heightInt <= 0) return NativeEditorLineHeightMetrics(
        start,
        start,
        end,
        end,
    )
    val targetHeight = ceil(lineHeight).toInt()
    val extra = targetHeight - heightInt
    val ratio = when (alignment) {
        NativeTypographyLineHeightAlignment.CENTER -> 0.5f
        // `PROPORTIONAL` weights by how much of the span lies above zero; start -20 over a 25-pixel span
        // gives 0.8.
        NativeTypographyLineHeightAlignment.PROPORTIONAL -> abs(start.toFloat()) / heightInt
    }
    // The rounded-up leading is added below `end`, and the rest of `extra` goes above. With start
    // -20, end 5, height 30 and `Center`: extra 5, leading 2.5→3, top -22, bottom 8. With height
    // 20: extra -5, leading -2.5→-2, top -17, bottom 3.
    val leading = if (extra > 0) extra * (1f - ratio) else extra * ratio
    val top = end + ceil(leading).toInt() - targetHeight
    val bottom = top + targetHeight
    return NativeEditorLineHeightMetrics(
        if (trimTop) start else top,
        top,
        bottom,
        if (trimTop) end else bottom,
    )
}

fun TextStyle.resolveDefaults(
    direction: LayoutDirection
): TextStyle {
    // Already fully specified: nothing to fill in.
    if (color != Color.Unspecified &&
        fontSize != TextUnit.Unspecified &&
        fontWeight != null &&
        fontStyle != null &&
        fontSynthesis != null &&
        fontFamily != null &&
        letterSpacing != TextUnit.Unspecified &&
        platformStyle != null &&
        lineHeightStyle != null &&
        textDecoration != null &&
        layoutDirection != null
    ) {
        // Returning the same instance skips the copy when nothing is missing.
        return this
    }
    return copy(
        color = if (color == Color.Unspecified) Color.Black else color,
        fontSize = if (fontSize == TextUnit.Unspecified) 14.sp else fontSize,
        fontWeight = fontWeight ?: FontWeight.Normal,
        fontStyle = fontStyle ?: FontStyle.Normal,
        fontSynthesis = fontSynthesis ?: FontSynthesis.All,
        fontFamily = fontFamily ?: FontFamily.Default,
        letterSpacing = if (letterSpacing == TextUnit.Unspecified) 0.sp else letterSpacing,
        platformStyle = platformStyle ?: defaultPlatformTextStyle,
        lineHeightStyle = lineHeightStyle ?: LineHeightStyle.Default,
        textDecoration = TextDecoration(textDecoration?.mask ?: 0),
        layoutDirection = layoutDirection ?: direction
    )
}
