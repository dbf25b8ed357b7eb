/*
 * Bundles the eight callbacks given to the inline player into one value object with value-style
 * equals, hashCode and toString. Callers can pass or compare the whole set at once, and two
 * bundles are equal only when every slot matches under the test equals applies to that slot.
 */
package app.garravan.reverb;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class NativeInlinePlayerCallbacks {
    public final Function0<Unit> onTrimRequestConsumed;
    public final Function1<RecordingEntity, Unit> onTrimSaved;
    public final Function0<Unit> onTrimStateUncertain;
    public final Function1<RecordingEntity, Unit> onWaveformCached;
    public final Function0<Unit> onCollapse;
    public final Function0<Unit> onPlaybackFailed;
    public final Function1<Boolean, Unit> onBusyChange;
    public final Function1<RecordingEntity, Unit> onExpandedPlaybackResumed;

    /**
     * Parameters are stored in the order given, and equals, hashCode and toString follow the same
     * order, so adding a callback means updating all four places.
     */
    public NativeInlinePlayerCallbacks(Function0<Unit> onTrimRequestConsumed, Function1<RecordingEntity, Unit> onTrimSaved, Function0<Unit> onTrimStateUncertain, Function1<RecordingEntity, Unit> onWaveformCached, Function0<Unit> onCollapse, Function0<Unit> onPlaybackFailed, Function1<Boolean, Unit> onBusyChange, Function1<RecordingEntity, Unit> onExpandedPlaybackResumed) {
        this.onTrimRequestConsumed = onTrimRequestConsumed;
        this.onTrimSaved = onTrimSaved;
        this.onTrimStateUncertain = onTrimStateUncertain;
        this.onWaveformCached = onWaveformCached;
        this.onCollapse = onCollapse;
        this.onPlaybackFailed = onPlaybackFailed;
        this.onBusyChange = onBusyChange;
        this.onExpandedPlaybackResumed = onExpandedPlaybackResumed;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NativeInlinePlayerCallbacks)) {
            return false;
        }
        NativeInlinePlayerCallbacks nativeInlinePlayerCallbacks = (NativeInlinePlayerCallbacks) obj;
        // Six slots compare by identity, so distinct listener objects that look alike make the
        // bundles unequal; only onWaveformCached and onCollapse compare with their own equals.
        return this.onTrimRequestConsumed == nativeInlinePlayerCallbacks.onTrimRequestConsumed && this.onTrimSaved == nativeInlinePlayerCallbacks.onTrimSaved && this.onTrimStateUncertain == nativeInlinePlayerCallbacks.onTrimStateUncertain && this.onWaveformCached.equals(nativeInlinePlayerCallbacks.onWaveformCached) && this.onCollapse.equals(nativeInlinePlayerCallbacks.onCollapse) && this.onPlaybackFailed == nativeInlinePlayerCallbacks.onPlaybackFailed && this.onBusyChange == nativeInlinePlayerCallbacks.onBusyChange && this.onExpandedPlaybackResumed == nativeInlinePlayerCallbacks.onExpandedPlaybackResumed;
    }

    public final int hashCode() {
        // A 31-multiplier chain in constructor order: each step multiplies the running total by 31
        // and adds the next field's hash, ending with onExpandedPlaybackResumed. Every field must be non-null,
        // because both this method and equals call methods on the fields.
        return this.onExpandedPlaybackResumed.hashCode() + 31 * (this.onBusyChange.hashCode() + ((this.onPlaybackFailed.hashCode() + ((this.onCollapse.hashCode() + ((this.onWaveformCached.hashCode() + ((this.onTrimStateUncertain.hashCode() + ((this.onTrimSaved.hashCode() + (this.onTrimRequestConsumed.hashCode() * 31)) * 31)) * 31)) * 31)) * 31)) * 31));
    }

    public final String toString() {
        return "NativeInlinePlayerCallbacks(onTrimRequestConsumed=" + this.onTrimRequestConsumed + ", onTrimSaved=" + this.onTrimSaved + ", onTrimStateUncertain=" + this.onTrimStateUncertain + ", onWaveformCached=" + this.onWaveformCached + ", onCollapse=" + this.onCollapse + ", onPlaybackFailed=" + this.onPlaybackFailed + ", onBusyChange=" + this.onBusyChange + ", onExpandedPlaybackResumed=" + this.onExpandedPlaybackResumed + ')';
    }
}
