/*
 * Decodes a stored history of quick-save tile slot observations and reconciles observations with
 * the current tile options. Any rejected input makes the decoder throw IllegalArgumentException,
 * including NumberFormatException from a bad slot number and the failure of valueOf on an unknown
 * state. Lookup and reconcile both treat an observation as current only while its revision equals
 * the option's revision.
 */
package app.garravan.reverb

import kotlin.text.Regex

/**
 * Observation ids share the revision pattern, so a lifetime id set to a revision passes whenever
 * that revision passes.
 */
internal val quickSaveTileObservationIdPattern = quickSaveTileRevisionPattern

/** Decodes the versioned slot history; malformed input fails a requirement. */
internal fun decodeQuickSaveTileAddedStates(raw: String): QuickSaveTileAddedHistory {
    require(raw.length <= 1024) {
        "Quick-save tile observations exceed their limit"
    }
    val fields = raw.split('\n')
    // The first line must be the version "1", and at most eight entry lines may follow. Each entry
    // is either "slot|USED" or "slot|revision|lifetimeId|STATE".
    require(fields.first() == "1" && fields.size <= 9)
    val observations = mutableMapOf<Int, QuickSaveTileAddedObservation>()
    val usedSlots = mutableSetOf<Int>()
    fields.drop(1).forEach { entry ->
        val parts = entry.split('|')
        require(parts.size == 2 || parts.size == 4)
        val slot = parts[0].toInt()
        // usedSlots.add returns false for a repeated slot, so each slot from 0 to 7 appears at
        // most once. A USED entry marks its slot without creating an observation.
        require(slot in 0 until 8 && usedSlots.add(slot))
        if (parts.size == 2) {
            require(parts[1] == "USED")
        } else {
            observations[slot] = QuickSaveTileAddedObservation(
                revision = parts[1],
                lifetimeId = parts[2],
                state = QuickSaveTileAddedState.valueOf(parts[3]),
            )
        }
    }
    // Lifetime ids and, on the next line, revisions must be distinct across observations. USED
    // slots take no part in either check.
    require(observations.values.map(QuickSaveTileAddedObservation::lifetimeId).toSet().size == observations.size)
    require(observations.values.map(QuickSaveTileAddedObservation::revision).toSet().size == observations.size)
    return QuickSaveTileAddedHistory(observations, usedSlots)
}

/** A changed revision loses its prior result. */
internal fun quickSaveTileAddedState(
    option: QuickSaveTileOption,
    observations: Map<Int, QuickSaveTileAddedObservation>,
): QuickSaveTileAddedState =
    observations[option.slot]
        ?.takeIf { observation -> observation.revision == option.revision }
        ?.state
        ?: QuickSaveTileAddedState.UNKNOWN

/**
 * Keeps a stored observation whose revision still matches its option; otherwise starts an UNKNOWN
 * observation that reuses the lifetime id of a matching previous observation, or the revision itself.
 */
internal fun reconcileQuickSaveTileAddedStates(
    options: List<QuickSaveTileOption>,
    stored: Map<Int, QuickSaveTileAddedObservation>,
    previous: Map<Int, QuickSaveTileAddedObservation>,
): Map<Int, QuickSaveTileAddedObservation> =
    options.associate { option ->
        val observation = stored[option.slot]
            ?.takeIf { it.revision == option.revision }
            ?: previous[option.slot]
                ?.takeIf { it.revision == option.revision }
                ?.let { QuickSaveTileAddedObservation(option.revision, it.lifetimeId, QuickSaveTileAddedState.UNKNOWN) }
                ?: QuickSaveTileAddedObservation(
                    revision = option.revision,
                    lifetimeId = option.revision,
                    state = QuickSaveTileAddedState.UNKNOWN,
                )
        // Slots with no option are dropped; if two options share a slot, associate keeps the later
        // one.
        option.slot to observation
    }
