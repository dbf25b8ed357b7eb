/*
 * Immutable bundle of seven callbacks for the library player. Three handle waveform pointer begin,
 * move and finish, and four handle trim boundary selection, boundary editing, cancel and save.
 * Equality and hashing cover every callback, so two bundles compare equal only when their
 * callbacks match.
 */
package app.garravan.reverb.nativeui;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class LibraryPlayerActions {
    public final Function1 selectBoundary;
    public final Function0 cancelTrim;
    public final Function2 editBoundary;
    public final Function0 saveTrim;
    public final Function2 waveformBegin;
    public final Function2 waveformMove;
    public final Function1 waveformFinish;

    /**
     * The parameters list the waveform callbacks first and then the trim ones, which differs from
     * the field declaration order, so positional callers must follow this parameter order.
     */
    public LibraryPlayerActions(
            Function2 waveformBegin,
            Function2 waveformMove,
            Function1 waveformFinish,
            Function1 selectBoundary,
            Function2 editBoundary,
            Function0 cancelTrim,
            Function0 saveTrim) {
        this.waveformBegin = waveformBegin;
        this.waveformMove = waveformMove;
        this.waveformFinish = waveformFinish;
        this.selectBoundary = selectBoundary;
        this.editBoundary = editBoundary;
        this.cancelTrim = cancelTrim;
        this.saveTrim = saveTrim;
    }

    /**
     * Identity short-circuits; otherwise every callback pair must match.
     */
    @Override public final boolean equals(Object other) {
        return this == other || other instanceof LibraryPlayerActions that
                && waveformBegin.equals(that.waveformBegin)
                && waveformMove.equals(that.waveformMove) && waveformFinish.equals(that.waveformFinish)
                && selectBoundary == that.selectBoundary && editBoundary.equals(that.editBoundary)
                && cancelTrim == that.cancelTrim && saveTrim.equals(that.saveTrim);
    }

    /**
     * Hashes in constructor-parameter order with multiplier 31, over the same seven fields that
     * equals checks.
     */
    @Override public final int hashCode() {
        return 31 * (31 * (31 * (31 * (31 * (31 * waveformBegin.hashCode() + waveformMove.hashCode())
                + waveformFinish.hashCode()) + selectBoundary.hashCode()) + editBoundary.hashCode())
                + cancelTrim.hashCode()) + saveTrim.hashCode();
    }

    @Override public final String toString() {
        return "LibraryPlayerActions(waveformBegin=" + waveformBegin + ", waveformMove=" + waveformMove
                + ", waveformFinish=" + waveformFinish + ", selectBoundary=" + selectBoundary
                + ", editBoundary=" + editBoundary + ", cancelTrim=" + cancelTrim + ", saveTrim=" + saveTrim + ")";
    }
}
