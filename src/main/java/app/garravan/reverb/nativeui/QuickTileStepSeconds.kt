/*
 * Defines a lambda that computes the next quick-tile duration in seconds from the current value, a
 * limit and a direction.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.quickTileRepresentableSeconds

// Steps a quick-tile duration up by one second below 999, by a whole minute
// below 59 940 and by a whole hour above; stepping down goes to the next
// representable value. The result stays within the representable limit.
internal val quickTileStepSeconds = { current: Int,
                                 limit: Int,
                                 increase: Boolean,
                                 ->
    val boundedCurrent = current.coerceIn(
        1,
        86_400,
    )
    val boundedLimit = limit.coerceIn(
        1,
        86_400,
    )
    val representable = quickTileRepresentableSeconds(boundedLimit)
    val next = when {
        increase && boundedCurrent < 999 -> boundedCurrent + 1
        // Rounds down to the minute, then adds one: 1 000 becomes 1 020, and 1 020 becomes 1 080.
        increase && boundedCurrent < 59_940 -> ((boundedCurrent / 60) + 1) * 60
        // Same rule in hours: 60 000 becomes 61 200, and 86 400 becomes 90 000 before the final
        // clamp pulls it back.
        increase -> ((boundedCurrent / 3_600) + 1) * 3_600
        else -> quickTileRepresentableSeconds(boundedCurrent - 1)
    }
    next.coerceIn(1, representable)
}
