package app.garravan.reverb

import android.view.View

/** Called with the waveform container after each layout pass, once the waveform has its bounds. */
typealias WaveformPositionedListener = (View) -> Unit
