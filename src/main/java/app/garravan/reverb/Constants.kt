/*
 * Shared constants of the silence sampler. SILENCE_PEAK_STEP_SECONDS is the time step of one of
 * the sampler's 96 peak bins (96 steps cover the 4.8 s that a timed sample may run). Only
 * SilenceSampleRequest.accept reads it, and nothing calls accept at present.
 */
package app.garravan.reverb

internal object Constants {
    const val SILENCE_PEAK_STEP_SECONDS = 0.05
}
