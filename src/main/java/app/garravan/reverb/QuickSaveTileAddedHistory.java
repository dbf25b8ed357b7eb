/*
 * Holds the set of used tile slots and observations keyed by slot, and the constructor rejects
 * inconsistent data. Both collections are stored as given, not copied, so equality, hashing and
 * text follow their current contents.
 */
package app.garravan.reverb;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class QuickSaveTileAddedHistory {
    public final Map<Integer, QuickSaveTileAddedObservation> observations;
    public final Set<Integer> usedSlots;

    public QuickSaveTileAddedHistory(Map<Integer, QuickSaveTileAddedObservation> observations, Set<Integer> usedSlots) {
        this.observations = observations;
        this.usedSlots = usedSlots;
        // Each used slot must lie in 0..7; for example {0, 7} passes, while {8} or {-1} throws
        // IllegalArgumentException.
        if (!usedSlots.isEmpty()) {
            Iterator iterator = usedSlots.iterator();
            while (iterator.hasNext()) {
                // Elements are cast to Number, so a non-numeric element throws ClassCastException.
                int intValue = ((Number) iterator.next()).intValue();
                if (intValue < 0 || intValue >= 8) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
            }
        }
        // Every observation key must also be a used slot; an empty observations map always passes,
        // but a key of 3 with usedSlots {1} throws.
        if (!this.usedSlots.containsAll(this.observations.keySet())) {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }

    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof QuickSaveTileAddedHistory) {
                QuickSaveTileAddedHistory quickSaveTileAddedHistory = (QuickSaveTileAddedHistory) other;
                if (this.observations.equals(quickSaveTileAddedHistory.observations) && this.usedSlots.equals(quickSaveTileAddedHistory.usedSlots)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public final int hashCode() {
        return this.usedSlots.hashCode() + (this.observations.hashCode() * 31);
    }

    public final String toString() {
        return "QuickSaveTileAddedHistory(observations=" + this.observations + ", usedSlots=" + this.usedSlots + ")";
    }
}
