/*
 * An immutable bundle of seven callbacks for waveform gestures, boundary selection and editing,
 * and trim cancel and save, which is compared, hashed and printed as one value.
 */
package garravan.ui.reverb;

import app.garravan.reverb.BoundarySelectCallback;
import app.garravan.reverb.DispatchReference;
import app.garravan.reverb.RangeExportOwnerCallback;
import app.garravan.reverb.TrimCancelCallback;
import app.garravan.reverb.WaveformFinishCallback;

public final class LibraryPlayerActions {
    public final DispatchReference waveformBegin;
    public final DispatchReference waveformMove;
    public final WaveformFinishCallback waveformFinish;
    public final BoundarySelectCallback selectBoundary;
    public final DispatchReference editBoundary;
    public final TrimCancelCallback cancelTrim;
    public final RangeExportOwnerCallback saveTrim;

    /**
     * Stores the references as given, with no copying and no null checks.
     */
    public LibraryPlayerActions(DispatchReference waveformBegin, DispatchReference waveformMove, WaveformFinishCallback waveformFinish, BoundarySelectCallback selectBoundary, DispatchReference editBoundary, TrimCancelCallback cancelTrim, RangeExportOwnerCallback saveTrim) {
        this.waveformBegin = waveformBegin;
        this.waveformMove = waveformMove;
        this.waveformFinish = waveformFinish;
        this.selectBoundary = selectBoundary;
        this.editBoundary = editBoundary;
        this.cancelTrim = cancelTrim;
        this.saveTrim = saveTrim;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LibraryPlayerActions)) {
            return false;
        }
        LibraryPlayerActions libraryPlayerActions = (LibraryPlayerActions) other;
        // selectBoundary and cancelTrim are compared by reference and the rest with equals, so
        // bundles holding distinct but equal callbacks in those two slots are unequal.
        return this.waveformBegin.equals(libraryPlayerActions.waveformBegin) && this.waveformMove.equals(libraryPlayerActions.waveformMove) && this.waveformFinish.equals(libraryPlayerActions.waveformFinish) && this.selectBoundary == libraryPlayerActions.selectBoundary && this.editBoundary.equals(libraryPlayerActions.editBoundary) && this.cancelTrim == libraryPlayerActions.cancelTrim && this.saveTrim.equals(libraryPlayerActions.saveTrim);
    }

    @Override
    public final int hashCode() {
        // Every field feeds the hash, nested with a factor of 31 from waveformBegin outward; since
        // reference-equal objects share a hash code, bundles that are equal under equals always
        // hash alike, and a null field makes this throw.
        return this.saveTrim.hashCode() + ((this.cancelTrim.hashCode() + ((this.editBoundary.hashCode() + ((this.selectBoundary.hashCode() + ((this.waveformFinish.hashCode() + ((this.waveformMove.hashCode() + (this.waveformBegin.hashCode() * 31)) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        // Lists every field in declaration order, using each callback's own toString.
        return "LibraryPlayerActions(waveformBegin=" + this.waveformBegin + ", waveformMove=" + this.waveformMove + ", waveformFinish=" + this.waveformFinish + ", selectBoundary=" + this.selectBoundary + ", editBoundary=" + this.editBoundary + ", cancelTrim=" + this.cancelTrim + ", saveTrim=" + this.saveTrim + ")";
    }
}
