/*
 * Contract for a reusable inline expansion view in the Library. Callers fetch its view, bind it to
 * a recording and row owner with animation and waveform-trim flags, toggle whether its
 * presentation is attached, swap the environment, and close the presentation when done.
 */
package app.garravan.reverb.nativeui;

import android.view.View;

import app.garravan.reverb.InlinePlaybackRowOwner;
import app.garravan.reverb.RecordingEntity;

import garravan.ui.reverb.ReverbEnvironment;

public interface LibraryInlineExpansionLease {
    View getView();
    void setPresentationAttached(boolean attached);
    void bind(
            RecordingEntity target,
            InlinePlaybackRowOwner owner,
            boolean animate,
            boolean reduceMotion,
            boolean trimGrowingWaveform
    );

    // Overload that ignores the last flag and forwards the rest.
    default void bind(
            RecordingEntity target,
            InlinePlaybackRowOwner owner,
            boolean animate,
            boolean reduceMotion,
            boolean trimGrowingWaveform,
            boolean useClean
    ) {
        // The useClean argument never reaches the implementation.
        bind(target, owner, animate, reduceMotion, trimGrowingWaveform);
    }
    void closePresentation();

    void setEnvironment(ReverbEnvironment environment);
}
