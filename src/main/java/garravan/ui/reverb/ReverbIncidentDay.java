/*
 * Immutable value for one day of incidents: a day number, its display label, and the list of
 * groups for that day. The groups list is stored as passed in, so later changes made by the caller
 * show through here and change equals and hashCode.
 */
package garravan.ui.reverb;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

import java.util.ArrayList;

public final class ReverbIncidentDay {
    public final long epochDay;
    public final ArrayList<ReverbIncidentGroup> groups;
    public final String label;

    public ReverbIncidentDay(long epochDay, String label, ArrayList<ReverbIncidentGroup> groups) {
        this.epochDay = epochDay;
        this.label = label;
        this.groups = groups;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ReverbIncidentDay)) {
            return false;
        }
        ReverbIncidentDay other = (ReverbIncidentDay) obj;
        // The label comparison calls equals() on this label, so a null label here throws
        // NullPointerException. ArrayList equality is element by element and depends on order.
        if (this.epochDay != other.epochDay || !this.label.equals(other.label) || !this.groups.equals(other.groups)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Mixes the day hash and the label through the helper m, then adds the groups hash.
        return this.groups.hashCode() + FileProvider$$ExternalSyntheticOutline0.m(this.label, Long.hashCode(this.epochDay) * 31, 31);
    }

    public final String toString() {
        return "ReverbIncidentDay(epochDay=" + this.epochDay + ", label=" + this.label + ", groups=" + this.groups + ")";
    }
}
