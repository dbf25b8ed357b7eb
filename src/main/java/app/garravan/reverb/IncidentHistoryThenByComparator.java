/*
 * Orders recording incidents by a supplied comparator and breaks its ties with the presentation
 * key from IncidentsScreenKt, so incidents the primary order treats as equal still receive a
 * secondary order.
 */
package app.garravan.reverb;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class IncidentHistoryThenByComparator implements Comparator<RecordingIncident> {
    public final Comparator<RecordingIncident> primaryComparator;

    public IncidentHistoryThenByComparator(Comparator<RecordingIncident> primaryComparator) {
        this.primaryComparator = primaryComparator;
    }

    @Override
    public final int compare(RecordingIncident a, RecordingIncident b) {
        int compare = primaryComparator.compare(a, b);
        if (compare != 0) {
            return compare;
        }
        // compareValues ranks a null key below any non-null key, and the cast needs the key to
        // implement Comparable.
        return ComparisonsKt.compareValues((Comparable) IncidentsScreenKt.recordingIncidentPresentationKey(a),
                (Comparable) IncidentsScreenKt.recordingIncidentPresentationKey(b));
    }
}
