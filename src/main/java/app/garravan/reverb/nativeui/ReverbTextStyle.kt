package app.garravan.reverb.nativeui

import kotlin.math.abs
import kotlin.math.ceil

internal fun materialTextStyle(
    fontSizePx: Float,
    lineHeightPx: Float,
    fontWeight: Int = 400,
    letterSpacingEm: Float = 0f,
): ReverbTextStyle = ReverbTextStyle(fontSizePx, lineHeightPx, fontWeight, letterSpacingEm, 0)

/**
 * Spreads the extra line height around the baseline according to [alignment].
 * With [trimFirstLineTop] the outer edges keep the natural ascent and descent.
 */
internal fun reverbLineHeightMetrics(
    ascentPx: Int,
    descentPx: Int,
    lineHeightPx: Float,
    alignment: ReverbLineHeightAlignment,
    trimFirstLineTop: Boolean,
): ReverbLineHeightMetrics {
    // Ascent is negative and descent positive, so their difference is the glyph height; a zero or
    // negative height falls back to the font's own edges.
    val naturalHeight = descentPx - ascentPx
    if (naturalHeight <= 0) {
        return ReverbLineHeightMetrics(ascentPx, ascentPx, descentPx, descentPx)
    }

    val targetHeight = ceil(lineHeightPx).toInt()
    val extra = targetHeight - naturalHeight
    // When the line grows, the larger share goes below the baseline side's complement; when it
    // shrinks, the natural share is used. Example: ascent -30, descent 10, line 50 gives extra 10,
    // share 0.25, 3 px above, baseline at 13, top at -37.
    val aboveBaselineShare = when (alignment) {
        ReverbLineHeightAlignment.PROPORTIONAL -> abs(ascentPx).toFloat() / naturalHeight
        ReverbLineHeightAlignment.CENTER -> 0.5f
    }.let { centeredShare -> if (extra > 0) 1f - centeredShare else centeredShare }
    val aboveBaseline = ceil(extra * aboveBaselineShare).toInt()
    val endBaseline = descentPx + aboveBaseline
    val startTop = endBaseline - targetHeight
    // Java constructor: first-line ascent (layout top), ascent (start top), descent (end
    // baseline), last-line descent (layout bottom).
    return ReverbLineHeightMetrics(
        if (trimFirstLineTop) ascentPx else startTop,
        startTop,
        endBaseline,
        if (trimFirstLineTop) descentPx else endBaseline,
    )
}
