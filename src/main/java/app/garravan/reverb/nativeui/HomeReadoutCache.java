/*
 * Holds a cached home readout alongside the byte count, disabled flag, retention mode, disabled
 * label and seconds bits, with no behaviour of its own.
 */
package app.garravan.reverb.nativeui;

import androidx.annotation.Nullable;

import garravan.ui.reverb.home.ReverbHomeReadout;
import app.garravan.reverb.RetentionMode;

public final class HomeReadoutCache {
    @Nullable
    public ReverbHomeReadout cached;
    public long bytes;
    public boolean disabled;
    @Nullable
    public RetentionMode mode;
    @Nullable
    public String disabledLabel;
    public int secondsBits;
}
