/*
 * Holds the outcomes of a batch of recording deletions along with a flag for failed cleanup,
 * compared by value on both fields.
 */
package app.garravan.reverb;

import java.util.List;

public final class RecordingDeletionBatchResult {
    public final boolean cleanupFailed;
    public final List outcomes;

    public RecordingDeletionBatchResult(List outcomes, boolean cleanupFailed) {
        this.outcomes = outcomes;
        this.cleanupFailed = cleanupFailed;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RecordingDeletionBatchResult)) {
            return false;
        }
        RecordingDeletionBatchResult recordingDeletionBatchResult = (RecordingDeletionBatchResult) obj;
        // Outcomes are compared with List.equals, so the same outcomes in a different order make
        // the results unequal.
        return this.outcomes.equals(recordingDeletionBatchResult.outcomes) && this.cleanupFailed == recordingDeletionBatchResult.cleanupFailed;
    }

    public final int hashCode() {
        // The hash uses the same two fields that equals compares, so equal results hash equally.
        return (this.outcomes.hashCode() * 31) + Boolean.hashCode(this.cleanupFailed);
    }

    public final String toString() {
        return "RecordingDeletionBatchResult(outcomes=" + this.outcomes + ", cleanupFailed=" + this.cleanupFailed + ")";
    }
}
