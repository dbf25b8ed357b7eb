/*
 * Bundles the three incident card callbacks into one value with equality, hashing and a readable
 * string. The toggle and delete callbacks are compared with equals. The copy callback is compared
 * by reference, so two bundles are only equal when they share the same copy instance.
 */
package app.garravan.reverb.nativeui;

import androidx.annotation.NonNull;

import app.garravan.reverb.ReverbService$$ExternalSyntheticLambda118;

/** IncidentCardActions groups the callbacks a card needs to mutate incident state. */
public final class IncidentCardActions {
    @NonNull
    public final ReverbIncidentsContentViewKt$incidentContentActions$1 toggleAcknowledged;
    @NonNull
    public final ReverbIncidentsContentViewKt$incidentContentActions$2 delete;
    @NonNull
    public final ReverbService$$ExternalSyntheticLambda118 copy;

    public IncidentCardActions(@NonNull ReverbIncidentsContentViewKt$incidentContentActions$1 toggleAcknowledged, @NonNull ReverbIncidentsContentViewKt$incidentContentActions$2 delete, @NonNull ReverbService$$ExternalSyntheticLambda118 copy) {
        this.toggleAcknowledged = toggleAcknowledged;
        this.delete = delete;
        this.copy = copy;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof IncidentCardActions) {
            IncidentCardActions actions = (IncidentCardActions) other;
            if (this.toggleAcknowledged.equals(actions.toggleAcknowledged) && this.delete.equals(actions.delete)) {
                // Reference comparison, unlike the two equals checks above.
                return this.copy == actions.copy;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Combines the three hash codes with the usual multiplier of 31, toggle first, so
        // reordering the fields changes the result.
        int result = this.toggleAcknowledged.hashCode() * 31;
        result = (this.delete.hashCode() + result) * 31;
        return this.copy.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "IncidentCardActions(toggleAcknowledged=" + this.toggleAcknowledged + ", delete=" + this.delete + ", copy=" + this.copy + ")";
    }
}
