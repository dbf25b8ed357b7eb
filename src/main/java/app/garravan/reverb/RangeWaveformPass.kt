/*
 * The two passes a progressive waveform is built in: a quick coarse pass, then the detail pass.
 */
package app.garravan.reverb

enum class RangeWaveformPass {
    COARSE,
    DETAIL,
}
