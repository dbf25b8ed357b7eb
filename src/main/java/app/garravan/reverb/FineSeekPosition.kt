/*
 * Moves a seek position by a step, clamped to bounds. It continues from the last precise value
 * while target, requested value and bounds stay unchanged, and otherwise restarts from the
 * requested value.
 */
package app.garravan.reverb

class FineSeekPosition {
    var precise = 0.0
    var target: Enum<*>? = null
    var applied = Double.NaN
    var lower = Double.NaN
    var upper = Double.NaN

    fun project(
        newTarget: Enum<*>,
        requested: Double,
        step: Double,
        newLower: Double,
        newUpper: Double
    ): Double {
        val base = if (
            target == newTarget &&
            applied == requested &&
            lower == newLower &&
            upper == newUpper
        ) {
            precise
        } else {
            requested
        }

        // A non-finite step adds nothing; base 9.5, step 1 and bounds 0..10 give 10.
        val result = (base + (step.takeIf(Double::isFinite) ?: 0.0)).coerceIn(newLower, newUpper)
        precise = result
        target = newTarget
        applied = requested
        lower = newLower
        upper = newUpper
        return result
    }

    fun reset() {
        target = null
        // NaN equals nothing, so the next projection starts from the requested value.
        applied = Double.NaN
    }
}
