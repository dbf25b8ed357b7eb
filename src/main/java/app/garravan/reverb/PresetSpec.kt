/*
 * A silence-sampler preset as SilenceSampleRequest.accept places it: the time of its impulse, in
 * seconds from the start of the sample.
 */
package app.garravan.reverb

internal data class PresetSpec(val impulseSeconds: Double)
