/*
 * An immutable bundle of seven callbacks for waveform gestures, boundary selection and editing,
 * and trim cancel and save, which is compared, hashed and printed as one value.
 */
package garravan.ui.reverb;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class LibraryPlayerActions {
    public final Function2<Float, Float, Unit> waveformBegin;
    public final Function2<Float, Float, Unit> waveformMove;
    public final Function1<Boolean, Unit> waveformFinish;
    public final Function1<InlineFineSeekTarget, Unit> selectBoundary;
    public final Function2<InlineFineSeekTarget, Double, Boolean> editBoundary;
    public final Function0<Unit> cancelTrim;
    public final Function0<Unit> saveTrim;

    /**
     * Stores the references as given, with no copying and no null checks.
     */
    public LibraryPlayerActions(Function2<Float, Float, Unit> waveformBegin, Function2<Float, Float, Unit> waveformMove, Function1<Boolean, Unit> waveformFinish, Function1<InlineFineSeekTarget, Unit> selectBoundary, Function2<InlineFineSeekTarget, Double, Boolean> editBoundary, Function0<Unit> cancelTrim, Function0<Unit> saveTrim) {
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
