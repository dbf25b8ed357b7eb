/*
 * Contract for a reusable inline expansion view in the Library. Callers fetch its view, bind it to
 * a recording and row owner with animation and waveform-trim flags, toggle whether its
 * presentation is attached, swap the environment, and close the presentation when done.
 */
package app.garravan.reverb.nativeui

import android.view.View

import app.garravan.reverb.InlinePlaybackRowOwner
import app.garravan.reverb.RecordingEntity

import garravan.ui.reverb.ReverbEnvironment

interface LibraryInlineExpansionLease {
    val view: View

    fun setPresentationAttached(attached: Boolean)

    fun bind(
        target: RecordingEntity,
        owner: InlinePlaybackRowOwner?,
        animate: Boolean,
        reduceMotion: Boolean,
        trimGrowingWaveform: Boolean,
    )

    /** Overload that ignores the last flag and forwards the rest. */
    fun bind(
        target: RecordingEntity,
        owner: InlinePlaybackRowOwner?,
        animate: Boolean,
        reduceMotion: Boolean,
        trimGrowingWaveform: Boolean,
        useClean: Boolean,
    ) = bind(target, owner, animate, reduceMotion, trimGrowingWaveform)

    fun closePresentation()

    fun setEnvironment(environment: ReverbEnvironment)
}
