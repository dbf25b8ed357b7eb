package app.garravan.reverb

import kotlin.math.min

// Up to two page indices past the visible range in the scroll direction, limited to the three pages.
internal fun nativePagerBeyondBoundsIndices(
    start: Int,
    end: Int,
    forward: Boolean,
    enabled: Boolean
): List<Int> {
    // Pages are fixed at three (indices 0..2); an invalid or inverted range yields nothing.
    if (!enabled || start !in 0 until 3 || start > end || end !in 0 until 3) return emptyList()
    val source = if (forward) end else start
    val step = if (forward) 1 else -1
    // E.g. start 0, end 0, forward gives [1, 2]; backward from 0 gives [].
    return (1..min(2, 3))
        .map { source + step * it }
        .takeWhile { it in 0 until 3 }
}
