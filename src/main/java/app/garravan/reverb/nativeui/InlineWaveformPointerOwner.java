/*
 * Holds the current waveform pointer state; cancel clears the pointer and the all-up wait, and
 * calls finish(false) on the handler binding only if a pointer was being tracked.
 */
package app.garravan.reverb.nativeui;

import garravan.ui.reverb.InlineWaveformPointerBinding;

public final class InlineWaveformPointerOwner {
    public InlineWaveformPointerBinding binding;
    public Long pointer;
    public boolean awaitAllUp;
    public InlineWaveformPointerBinding handlerBinding;

    public final void cancel() {
        boolean wasTracking = pointer != null;
        pointer = null;
        awaitAllUp = false;
        if (wasTracking && handlerBinding != null) handlerBinding.finish.invoke(false);
    }
}
