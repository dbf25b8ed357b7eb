/*
 * Bundles the four callbacks for incident actions (toggle acknowledged, delete, delete many, copy)
 * into one immutable holder that can be passed around as a single value. Equality, hashing and the
 * string form all cover every callback.
 */
package garravan.ui.reverb;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ReverbIncidentActions {
    public final Function1<Object, Unit> copy;
    public final Function1<Object, Unit> delete;
    public final Function1<Object, Unit> deleteMany;
    public final Function1<Object, Unit> toggleAcknowledged;

    public ReverbIncidentActions(Function1<Object, Unit> toggleAcknowledged, Function1<Object, Unit> delete, Function1<Object, Unit> deleteMany, Function1<Object, Unit> copy) {
        this.toggleAcknowledged = toggleAcknowledged;
        this.delete = delete;
        this.deleteMany = deleteMany;
        this.copy = copy;
    }

    /**
     * Compares the callbacks by reference, not with equals(). Two holders match only when they
     * hold the very same four callback instances.
     */
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ReverbIncidentActions)) {
            return false;
        }
        ReverbIncidentActions other = (ReverbIncidentActions) obj;
        if (this.toggleAcknowledged != other.toggleAcknowledged || this.delete != other.delete || this.deleteMany != other.deleteMany || this.copy != other.copy) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Folds the hashes in the order toggleAcknowledged, delete, deleteMany, copy with factor
        // 31. For hashes 1, 2, 3 and 4 that gives ((1*31+2)*31+3)*31+4 = 31810. A null callback
        // throws NullPointerException here.
        return this.copy.hashCode() + ((this.deleteMany.hashCode() + ((this.delete.hashCode() + (this.toggleAcknowledged.hashCode() * 31)) * 31)) * 31);
    }

    public final String toString() {
        return "ReverbIncidentActions(toggleAcknowledged=" + this.toggleAcknowledged + ", delete=" + this.delete + ", deleteMany=" + this.deleteMany + ", copy=" + this.copy + ")";
    }
}
