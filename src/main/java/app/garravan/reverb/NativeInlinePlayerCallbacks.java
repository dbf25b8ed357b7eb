/*
 * Bundles the seven callbacks given to the inline player into one value object with value-style
 * equals, hashCode and toString. Callers can pass or compare the whole set at once, and two
 * bundles are equal only when every slot matches under the test equals applies to that slot.
 */
package app.garravan.reverb;

import app.garravan.reverb.nativeui.FunctionReferenceAdapter;
import app.garravan.reverb.nativeui.NativeLibraryPlayerLeaseAction;
import app.garravan.reverb.nativeui.NativeLibraryPlayerLeaseListener;

import garravan.ui.common.SegmentedSelectorAction;

public final class NativeInlinePlayerCallbacks {
    public final NativeLibraryPlayerLeaseAction onTrimRequestConsumed;
    public final NativeLibraryPlayerLeaseListener onTrimSaved;
    public final NativeLibraryPlayerLeaseAction onTrimStateUncertain;
    public final StartupReadFunction onWaveformCached;
    public final FunctionReferenceAdapter onCollapse;
    public final SegmentedSelectorAction onPlaybackFailed;
    public final NativeLibraryPlayerLeaseListener onBusyChange;

    /**
     * Parameters are stored in the order given, and equals, hashCode and toString follow the same
     * order, so adding a callback means updating all four places.
     */
    public NativeInlinePlayerCallbacks(NativeLibraryPlayerLeaseAction onTrimRequestConsumed, NativeLibraryPlayerLeaseListener onTrimSaved, NativeLibraryPlayerLeaseAction onTrimStateUncertain, StartupReadFunction onWaveformCached, FunctionReferenceAdapter onCollapse, SegmentedSelectorAction onPlaybackFailed, NativeLibraryPlayerLeaseListener onBusyChange) {
        this.onTrimRequestConsumed = onTrimRequestConsumed;
        this.onTrimSaved = onTrimSaved;
        this.onTrimStateUncertain = onTrimStateUncertain;
        this.onWaveformCached = onWaveformCached;
        this.onCollapse = onCollapse;
        this.onPlaybackFailed = onPlaybackFailed;
        this.onBusyChange = onBusyChange;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NativeInlinePlayerCallbacks)) {
            return false;
        }
        NativeInlinePlayerCallbacks nativeInlinePlayerCallbacks = (NativeInlinePlayerCallbacks) obj;
        // Five slots compare by identity, so distinct listener objects that look alike make the
        // bundles unequal; only onWaveformCached and onCollapse compare with their own equals.
        return this.onTrimRequestConsumed == nativeInlinePlayerCallbacks.onTrimRequestConsumed && this.onTrimSaved == nativeInlinePlayerCallbacks.onTrimSaved && this.onTrimStateUncertain == nativeInlinePlayerCallbacks.onTrimStateUncertain && this.onWaveformCached.equals(nativeInlinePlayerCallbacks.onWaveformCached) && this.onCollapse.equals(nativeInlinePlayerCallbacks.onCollapse) && this.onPlaybackFailed == nativeInlinePlayerCallbacks.onPlaybackFailed && this.onBusyChange == nativeInlinePlayerCallbacks.onBusyChange;
    }

    public final int hashCode() {
        // A 31-multiplier chain in constructor order: each step multiplies the running total by 31
        // and adds the next field's hash, ending with onBusyChange. Every field must be non-null,
        // because both this method and equals call methods on the fields.
        return this.onBusyChange.hashCode() + ((this.onPlaybackFailed.hashCode() + ((this.onCollapse.hashCode() + ((this.onWaveformCached.hashCode() + ((this.onTrimStateUncertain.hashCode() + ((this.onTrimSaved.hashCode() + (this.onTrimRequestConsumed.hashCode() * 31)) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    public final String toString() {
        return "NativeInlinePlayerCallbacks(onTrimRequestConsumed=" + this.onTrimRequestConsumed + ", onTrimSaved=" + this.onTrimSaved + ", onTrimStateUncertain=" + this.onTrimStateUncertain + ", onWaveformCached=" + this.onWaveformCached + ", onCollapse=" + this.onCollapse + ", onPlaybackFailed=" + this.onPlaybackFailed + ", onBusyChange=" + this.onBusyChange + ')';
    }
}
