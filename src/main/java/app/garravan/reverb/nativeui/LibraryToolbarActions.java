/*
 * Immutable bundle of the seven no-argument callbacks the Library toolbar can invoke, with
 * equality, hashing and a readable string.
 */
package app.garravan.reverb.nativeui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class LibraryToolbarActions {
    public final Function0<Unit> back;
    public final Function0<Unit> brand;
    public final Function0<Unit> incidents;
    public final Function0<Unit> settings;
    public final Function0<Unit> clearSelection;
    public final Function0<Unit> shareSelection;
    public final Function0<Unit> deleteSelection;

    public LibraryToolbarActions(
            Function0<Unit> back,
            Function0<Unit> brand,
            Function0<Unit> incidents,
            Function0<Unit> settings,
            Function0<Unit> clearSelection,
            Function0<Unit> shareSelection,
            Function0<Unit> deleteSelection
    ) {
        this.back = back;
        this.brand = brand;
        this.incidents = incidents;
        this.settings = settings;
        this.clearSelection = clearSelection;
        this.shareSelection = shareSelection;
        this.deleteSelection = deleteSelection;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LibraryToolbarActions)) {
            return false;
        }
        LibraryToolbarActions actions = (LibraryToolbarActions) o;
        // The first four callbacks are compared by reference and the three selection callbacks by
        // equals, so two bundles built from the same lambda instances are equal, while distinct
        // but behaviourally identical back handlers are not.
        if (back != actions.back) {
            return false;
        }
        if (brand != actions.brand) {
            return false;
        }
        if (incidents != actions.incidents) {
            return false;
        }
        if (settings != actions.settings) {
            return false;
        }
        return clearSelection.equals(actions.clearSelection) && shareSelection.equals(actions.shareSelection)
                && deleteSelection.equals(actions.deleteSelection);
    }

    @Override
    public final int hashCode() {
        // Every field's hashCode is called, so a null callback throws NullPointerException here,
        // since the constructor does not check for null. Reference-equal objects share a hashCode,
        // so mixing identity and equals in equals stays consistent with this hash.
        int result = back.hashCode() * 31;
        result = (brand.hashCode() + result) * 31;
        result = (incidents.hashCode() + result) * 31;
        result = (settings.hashCode() + result) * 31;
        result = (clearSelection.hashCode() + result) * 31;
        result = (shareSelection.hashCode() + result) * 31;
        return deleteSelection.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "LibraryToolbarActions(back=" + back + ", brand=" + brand + ", incidents=" + incidents + ", settings="
                + settings + ", clearSelection=" + clearSelection + ", shareSelection=" + shareSelection
                + ", deleteSelection=" + deleteSelection + ")";
    }
}
